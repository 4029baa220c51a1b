/*
 * Displays an array of JalvenorAccount rows in a RecyclerView and passes user actions outward. Row
 * and delete clicks go to the listener given to the constructor. Pressing a row's reorder handle
 * asks ManageAccountsActivity to start a drag. MyItemMoveCallback then reports each drag step to
 * onRowMoved, which rearranges the array in place and hands it back to that activity for saving.
 * toggleReorderMode flips one flag and rebinds every row.
 */
package com.jalvenor.authenticator;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvenor.authenticator.models.JalvenorAccount;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> implements MyItemMoveCallback.ItemTouchHelperContract {
    /**
     * Click listeners are wired once per inflated view, so a recycled holder keeps them and
     * reports whatever adapter position it holds at click time.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView uidTextView;
        public TextView addedOnTextView;
        public ImageButton buttonSelection;
        public ImageButton buttonDelete;
        public ImageButton buttonReorder; // buttonReorder is shown when we enable reorder mode

        public MyViewHolder(final View view) {
            super(view);

            uidTextView = view.findViewById(R.id.tv_uid);
            addedOnTextView = view.findViewById(R.id.tv_added);
            buttonSelection = view.findViewById(R.id.button_selection);

            // handle row click - for item selection
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The static mClickListener is the only route to the listener, because this
                    // static nested class has no outer adapter instance.
                    mClickListener.selectionOnClick(v, getAdapterPosition());
                }
            });

            // handle delete button click
            buttonDelete = view.findViewById(R.id.button_delete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickListener.deleteOnClick(v, getAdapterPosition());
                }
            });

            // buttonReorder is shown when we enable reorder mode
            buttonReorder = view.findViewById(R.id.button_reorder);

        } // public MyViewHolder(final View view) {

    } // end of sub-class MyViewHolder

    public static interface AccountsAdapterListener {
        void selectionOnClick(View view, int position);
        void deleteOnClick(View view, int position);
    }

    /**
     * Replaced wholesale by updateAccountsData and reordered in place by onRowMoved; that same
     * array object is what gets passed on for saving.
     */
    private JalvenorAccount[] mAccounts;

    private boolean isReorderMode = false;

    // For supporting item reorder
    private ManageAccountsActivity mAccountsActivity;
    private final MyStartDragListener mStartDragListener;
    /**
     * Static so MyViewHolder can reach it; each new adapter overwrites it, so all holders report
     * to the most recently constructed adapter's listener.
     */
    public static AccountsAdapterListener mClickListener;

    /**
     * The one activity argument fills both drag fields, so ManageAccountsActivity must implement
     * MyStartDragListener for this assignment to compile.
     */
    public MyAdapter(JalvenorAccount[] accounts, ManageAccountsActivity startDragListener, AccountsAdapterListener clickListener) {
        mAccounts = accounts;
        mStartDragListener = startDragListener;
        mAccountsActivity = startDragListener;
        mClickListener = clickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        JalvenorAccount account = mAccounts[position];

        holder.uidTextView.setText(account.getUid());

        Date dateCreated = account.getCreated();
        // The pattern gives short weekday, two-digit day, short month name, four-digit year and
        // 24-hour time, in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy, HH:mm:ss");

        String dateString = sdf.format(dateCreated) + " ";
        holder.addedOnTextView.setText(dateString);

        ImageButton buttonSelection = holder.buttonSelection;

        // configure selection button
        if(account.isSelected()) {
            buttonSelection.setImageResource(R.drawable.ic_correct_padded);
        } else {
            buttonSelection.setImageResource(R.drawable.ic_circle_outline_padded);
        }

        // For supporting item reorder: start dragging when the reorder handle is pressed
        holder.buttonReorder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press starts a drag. Returning false leaves the touch
                // unconsumed. Re-setting the listener on each bind keeps it pointing at the
                // current holder.
                if (event.getAction() ==
                        MotionEvent.ACTION_DOWN) {
                    mStartDragListener.requestDrag(holder);
                }
                return false;
            }
        });

        // Show the reorder button only in reorder mode
        if(isReorderMode) {
            // INVISIBLE keeps the selection button's space in the layout while GONE removes the
            // delete button; both branches set all three views because holders are recycled.
            holder.buttonSelection.setVisibility(View.INVISIBLE);
            holder.buttonDelete.setVisibility(View.GONE);
            holder.buttonReorder.setVisibility(View.VISIBLE);
        } else {
            holder.buttonSelection.setVisibility(View.VISIBLE);
            holder.buttonDelete.setVisibility(View.VISIBLE);
            holder.buttonReorder.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mAccounts.length;
    }

    public void updateAccountsData(JalvenorAccount[] accounts) {
        mAccounts = accounts;
        notifyDataSetChanged();
    }

    public void toggleReorderMode() {
        isReorderMode = !isReorderMode;
        notifyDataSetChanged();
    }

    // For supporting item reorder
    @Override
    public void onRowMoved(int fromPosition, int toPosition) {

        Log.d("onRowMoved", "from position: " + String.valueOf(fromPosition) + " to position: " + String.valueOf(toPosition));

        // Rotates the slice between the two positions. Moving from 1 to 3 on [A,B,C,D] shifts C
        // and D down and puts B last, giving [A,C,D,B]. Moving from 3 to 1 gives [A,D,B,C]. Equal
        // positions leave the array unchanged.
        if (fromPosition < toPosition) {
            // Move the accounts forward
            JalvenorAccount movingAccount = mAccounts[fromPosition];
            for (int i = fromPosition; i < toPosition; i++) {
                mAccounts[i] = mAccounts[i+1];
            }
            mAccounts[toPosition] = movingAccount;
        } else {
            // Move the accounts backward
            JalvenorAccount movingAccount = mAccounts[fromPosition];
            for (int i = fromPosition; i > toPosition; i--) {
                mAccounts[i] = mAccounts[i-1];
            }
            mAccounts[toPosition] = movingAccount;
        }

        // The array already holds the new order here, so later binds read the moved rows
        // correctly.
        notifyItemMoved(fromPosition, toPosition);

        // mAccounts has been updated, so save it
        mAccountsActivity.saveAccountsDataReordered(mAccounts);
    }

    @Override
    public void onRowSelected(MyViewHolder myViewHolder) {

    }

    @Override
    public void onRowClear(MyViewHolder myViewHolder) {

    }
}
