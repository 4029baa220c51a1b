/*
 * Fragment form of the accounts list that also refreshes one-time passwords on a 60-step cycle.
 * onViewCreated loads the accounts into an AccountsAdapter, tints the progress bar and posts a
 * Runnable that reschedules itself every second on timeHandler. Each tick advances the bar, and
 * each time the shared counter is at zero the accounts are reloaded through
 * resetOtpAndGetAccounts. Selection and deletion write through AccountsDataHandler and reload the
 * list. Deleting the last account is reported to the host activity through ManageAccountsListener,
 * and onDestroyView removes the pending tick so the cycle stops with the view.
 */
package com.jalvenor.authenticator;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jalvenor.authenticator.models.JalvenorAccount;
import com.jalvenor.authenticator.utils.AccountsDataHandler;

public class ManageAccountsFragment extends Fragment {

    /**
     * Position in the 60-step cycle, from 0 to 59. Because it is static, all instances share it
     * and it keeps its value when a new fragment is created, so a recreated view resumes mid-cycle
     * instead of starting over.
     */
    private static int PROGRESS_COUNT = 0;
    ProgressBar progressBar;

    AccountsAdapter accountsAdapter;

    private RecyclerView rvAccounts;
    private RecyclerView.LayoutManager layoutManager;
    JalvenorAccount[] mAccounts;
    ItemTouchHelper touchHelper;
    final Handler timeHandler = new Handler();
    Runnable updater;
    private ManageAccountsListener manageAccountsListener;

    public ManageAccountsFragment() {

    }

    public static ManageAccountsFragment newInstance() {
        ManageAccountsFragment fragment = new ManageAccountsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host activity does not implement
        // ManageAccountsListener.
        manageAccountsListener = (ManageAccountsListener) getActivity();

        // Each run advances the cycle once and reposts itself one second later. After the first
        // post in onViewCreated, the ticks continue until removeCallbacks in onDestroyView.
        updater = new Runnable() {
            @Override
            public void run() {
                updateProgressBar();
                timeHandler.postDelayed(updater, 1000);
            }
        };
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_accounts, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.rvAccounts = view.findViewById(R.id.rv_frag_accounts);

        this.rvAccounts.setHasFixedSize(true);
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(getActivity());

        this.rvAccounts.setLayoutManager(this.layoutManager);

        DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        this.rvAccounts.addItemDecoration(itemDecor);

        mAccounts = AccountsDataHandler.getAccounts(getActivity());

        accountsAdapter = new AccountsAdapter(mAccounts, new AccountsAdapter.AccountsAdapterListener() {

            @Override
            public void selectionOnClick(View v, int position) {
                selectIndex(v, position);
            }

            @Override
            public void deleteOnClick(View v, int position) {
                deleteIndex(v, position);
            }
        });

        this.rvAccounts.setAdapter(accountsAdapter);


        this.progressBar = view.findViewById(R.id.pb_counter);
        // mutate() gives this bar its own drawable state, so the colour filter does not tint other
        // widgets that share the same drawable.
        Drawable drawable = this.progressBar.getProgressDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.JalvenorNavyBlue), PorterDuff.Mode.SRC_IN);
        this.progressBar.setProgressDrawable(drawable);

        // The first tick runs right away; if the counter is 0, the accounts are reloaded with
        // fresh OTPs at once.
        timeHandler.post(updater);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, the runnable would keep reposting itself and calling setProgress on a bar
        // whose view has been destroyed.
        timeHandler.removeCallbacks(updater);
    }

    /**
     * Trace: at count 0 the accounts are reloaded, the bar shows 1 and the count becomes 1. At
     * count 59 the bar shows 60 and the count wraps to 0, so the next tick reloads again. That
     * gives one reload every 60 ticks, about once a minute, with progress values running from 1 to
     * 60.
     */
    private void updateProgressBar() {
        if (PROGRESS_COUNT == 0) {
            mAccounts = AccountsDataHandler.resetOtpAndGetAccounts(getActivity());
            accountsAdapter.updateAccountsData(mAccounts);
        }
        progressBar.setProgress(PROGRESS_COUNT + 1);
        PROGRESS_COUNT = (PROGRESS_COUNT + 1) % 60;
    }

    private void selectIndex(View v, int position) {
        // Ignores positions outside the array and taps on the account that is already selected.
        // Otherwise it persists the new selection and reloads the list only if the save succeeded.
        if (position >= 0 && position < mAccounts.length) {
            if (mAccounts[position].isSelected()) {
                return;
            }

            // if not currently selected, Mark current selected index
            if (AccountsDataHandler.setSelectedIndexAndSave(position, getActivity())) {
                mAccounts = AccountsDataHandler.getAccounts(getActivity());
                accountsAdapter.updateAccountsData(mAccounts);
            }
        }

    }

    private void deleteIndex(final View v, final int position) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Account");
        builder.setMessage("Are you sure you want to continue deleting the account?");
        // Not cancelable, so the dialog closes only through Yes, which deletes the account at the
        // captured position, or No.
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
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
        if (AccountsDataHandler.deleteAccountAtIndex(position, getActivity())) {
            mAccounts = AccountsDataHandler.getAccounts(getActivity());
            // An empty list after a successful delete calls onAllAccountsRemove on the host before
            // the adapter is refreshed. Nothing is reported when the delete fails.
            if (mAccounts.length == 0) {
                manageAccountsListener.onAllAccountsRemove();
            }
            accountsAdapter.updateAccountsData(mAccounts);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Implemented by the host activity, which onCreate casts to this type. It is called once the
     * last account has been deleted.
     */
    public interface ManageAccountsListener {
        void onAllAccountsRemove();
    }

}
