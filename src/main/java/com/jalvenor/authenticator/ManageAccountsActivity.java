/*
 * Lists the saved accounts in a RecyclerView where the user can select one, delete one after
 * confirming, or reorder them by dragging. The accounts array is loaded through
 * AccountsDataHandler and handed to MyAdapter. Selection and delete clicks come back through the
 * adapter's listener into selectIndex and deleteIndex, which write to storage and then reload the
 * whole array into the adapter. Drags run through an ItemTouchHelper built on MyItemMoveCallback
 * and are started by requestDrag. The reordered array is persisted by saveAccountsDataReordered,
 * and the reorder toolbar button toggles the adapter's reorder mode.
 */
package com.jalvenor.authenticator;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvenor.authenticator.models.JalvenorAccount;
import com.jalvenor.authenticator.utils.AccountsDataHandler;

public class ManageAccountsActivity extends AppCompatActivity implements MyStartDragListener {

    ImageButton ibBack, ibReorder;
    private static final String TAG = ManageAccountsActivity.class.getName();

    private RecyclerView rvAccounts;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced by a fresh copy from AccountsDataHandler after each successful write, so its
     * indexes line up with the positions the adapter reports.
     */
    JalvenorAccount[] mAccounts;
    MyAdapter myAdapter;
    ItemTouchHelper touchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_accounts);

        Toolbar toolbar = findViewById(R.id.toolbar_lightactionbar);
        toolbar.setTitle("");

        TextView tvTitle = toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText("Manage Accounts");
        this.ibBack = toolbar.findViewById(R.id.button_jalvenor_back);
        this.ibBack.setVisibility(View.VISIBLE);
        this.ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageAccountsActivity.this.finish();
            }
        });

        this.ibReorder = toolbar.findViewById(R.id.button_reorder);
        this.ibReorder.setVisibility(View.VISIBLE);
        this.ibReorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageAccountsActivity.this.onClickReorder();
            }
        });

        setSupportActionBar(toolbar);

        this.rvAccounts = findViewById(R.id.rv_accounts);
        this.rvAccounts.setHasFixedSize(true);
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);

        this.rvAccounts.setLayoutManager(this.layoutManager);

        DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        this.rvAccounts.addItemDecoration(itemDecor);

        // Loaded before the adapter is built, because the adapter takes the array in its
        // constructor.
        mAccounts = AccountsDataHandler.getAccounts(ManageAccountsActivity.this);

        myAdapter = new MyAdapter(mAccounts, this, new MyAdapter.AccountsAdapterListener() {

            @Override
            public void selectionOnClick(View v, int position) {
                selectIndex(v, position);
            }

            @Override
            public void deleteOnClick(View v, int position) {
                deleteIndex(v, position);
            }
        });

        // The touch helper must exist before any row asks to be dragged, because requestDrag
        // starts drags on this same instance.
        ItemTouchHelper.Callback callback = new MyItemMoveCallback(myAdapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(rvAccounts);

        rvAccounts.setAdapter(myAdapter);

    }

    private void selectIndex(View v, int position) {
        Log.d(TAG, "Selection At Index: " + String.valueOf(position));

        // Out-of-range positions, such as -1 for a row no longer bound, are ignored. Tapping the
        // account that is already selected returns early, so nothing is written.
        if (position >= 0 && position < mAccounts.length) {
            if (mAccounts[position].isSelected()) {
                return;
            }

            // if not currently selected, Mark current selected index
            if (AccountsDataHandler.setSelectedIndexAndSave(position, this)) {
                mAccounts = AccountsDataHandler.getAccounts(ManageAccountsActivity.this);
                myAdapter.updateAccountsData(mAccounts);
            }
        }

    }

    private void deleteIndex(final View v, final int position) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ManageAccountsActivity.this);
        builder.setTitle("Delete Account");
        builder.setMessage("Are you sure you want to continue deleting the account?");
        // Not cancelable, so neither back nor an outside tap closes the dialog. Only Yes deletes,
        // and No just dismisses.
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Uses the position captured when the dialog was opened, not one read again at the
                // time of the click.
                deleteAccountAtIndexAndReoload(position);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    private void deleteAccountAtIndexAndReoload(final int position) {
        Log.d(TAG, "Deletion At Index: " + String.valueOf(position));
        // deleteAccountAtIndex reports whether the removal happened. Only then is the array
        // reloaded and the adapter refreshed, so a failed delete leaves the list unchanged.
        if (AccountsDataHandler.deleteAccountAtIndex(position, this)) {
            mAccounts = AccountsDataHandler.getAccounts(ManageAccountsActivity.this);
            myAdapter.updateAccountsData(mAccounts);
        }
    }

    private void onClickReorder() {
        Log.d(TAG, "On Click Reorder");
        myAdapter.toggleReorderMode();
    }

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        this.touchHelper.startDrag(viewHolder);
    }

    /**
     * Keeps the array in its new order as mAccounts, so later selection and delete positions refer
     * to the new order, and persists it.
     */
    public void saveAccountsDataReordered(JalvenorAccount[] updatedAccounts) {
        this.mAccounts = updatedAccounts;
        AccountsDataHandler.saveAccounts(updatedAccounts, this);
    }

}
