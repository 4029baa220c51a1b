/*
 * Binds an array of accounts to a RecyclerView, one row per element in array order. Each row shows
 * the cached one-time code, a label and the creation time. Delete clicks on a row go through a
 * static listener set by the constructor, which receives the holder's adapter position.
 * updateAccountsData swaps in a new array and redraws every row.
 */
package com.jalvenor.authenticator;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvenor.authenticator.models.JalvenorAccount;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountViewHolder> {

    public interface AccountsAdapterListener {
        void selectionOnClick (View v, int position);
        void deleteOnClick (View v, int position);
    }
    /**
     * Static, so every holder's delete button calls the listener of the adapter constructed most
     * recently.
     */
    public static AccountsAdapterListener mClickListener;
    private JalvenorAccount[] mAccounts;

    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        public TextView otpTextView;
        public TextView accLabelTextView;
        public TextView dateTimeTextView;
        public ImageButton buttonDelete;

        public AccountViewHolder(final View view) {
            super(view);
            this.otpTextView = view.findViewById(R.id.tv_otp);
            this.accLabelTextView = view.findViewById(R.id.tv_account_label);
            this.dateTimeTextView = view.findViewById(R.id.tv_added);
            this.buttonDelete = view.findViewById(R.id.button_delete);
            this.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not at bind time, so it indexes
                    // the current array. It is RecyclerView.NO_POSITION (-1) while a layout pass
                    // is pending.
                    mClickListener.deleteOnClick(v, getAdapterPosition());
                }
            });
        }
    }

    public AccountsAdapter(JalvenorAccount[] accounts, AccountsAdapterListener listener) {
        mAccounts = accounts;
        mClickListener = listener;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_revised_account, parent, false);
        return new AccountViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        JalvenorAccount jalvenorAccount = mAccounts[position];

        TextView otpTextView = holder.otpTextView;
        String otp = jalvenorAccount.getCachedOtp();
        // A null or empty cached code shows as a blank field.
        if ((otp == null)||(otp.length() <= 0)) {
            otp = "";
        }
        otpTextView.setText(otp);

        TextView accLabelTextView = holder.accLabelTextView;
        String label = jalvenorAccount.getLabel();
        // A null or empty label is replaced by a fixed display name.
        if ((label == null)||(label.length() <= 0)) {
            label = "PAM Production Spectra Server";
        }
        accLabelTextView.setText(label);

        Date date = jalvenorAccount.getCreated();
        // In this pattern the seconds use a single s. A time with 7 minutes and 3 seconds renders
        // its tail as ":07:3", not ":07:03".
        String dateStr = new SimpleDateFormat("dd MMM yyyy HH:mm:s").format(date);
        holder.dateTimeTextView.setText(dateStr);

        // Each bind sets the delete button visible, so a recycled row always shows it.
        holder.buttonDelete.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // The array must be non-null, because its length is the row count.
        return mAccounts.length;
    }

    /**
     * Replaces the whole array and redraws all rows without comparing old and new items.
     */
    public void updateAccountsData (JalvenorAccount[] accounts) {
        mAccounts = accounts;
        notifyDataSetChanged();
    }
}
