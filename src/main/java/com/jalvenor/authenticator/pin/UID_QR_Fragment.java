/*
 * Registers an account from either a typed 16-digit UID plus label or a scanned QR code, and both
 * paths end in saveUidAndLoadDashboard. That method passes the account to AccountsDataHandler,
 * stores the UID in shared preferences and opens the dashboard. While the UID field holds exactly
 * 16 characters the proceed button is visible; its click handler also requires digits only and a
 * non-blank label. Scan results arrive in onActivityResult as text of the form "uid~label". The
 * preferences editor is created in onCreateView, so saving relies on the view having been built
 * first.
 */
package com.jalvenor.authenticator.pin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jalvenor.authenticator.ConfigUIDOuterActivity;
import com.jalvenor.authenticator.DashboardActivity;
import com.jalvenor.authenticator.MobileVisionActivity;
import com.jalvenor.authenticator.R;
import com.jalvenor.authenticator.utils.AccountsDataHandler;

public class UID_QR_Fragment extends Fragment {

    public static final String MY_PREFS_NAME = "MyPrefsFile";
    private static final String TAG = UID_QR_Fragment.class.getSimpleName();
    Button button;
    EditText editTxtUID, editTxtLabel;
    ImageButton proceedButton;
    /**
     * Editor for the "MyPrefsFile" preferences, assigned in onCreateView and committed in
     * saveUidAndLoadDashboard; it stays null until the view is created.
     */
    SharedPreferences.Editor prefs = null;

    public static UID_QR_Fragment newInstance() {
        UID_QR_Fragment fragment = new UID_QR_Fragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_uid_qr, container, false);
        prefs = getActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();

        editTxtUID = view.findViewById(R.id.editTxtUID);
        editTxtLabel = view.findViewById(R.id.editTxtLabel);
        proceedButton = view.findViewById(R.id.proceedButton);
        button = view.findViewById(R.id.btnQR);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadVisionActivity();
            }
        });

        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Reads the UID field directly rather than s, since only that field carries this
                // watcher. Visibility depends on length alone, so "12345678abcdefgh" shows the
                // button and is then rejected on click.
                String uid = editTxtUID.getText().toString();

                if (uid != null && uid.length() == 16) {
                    proceedButton.setVisibility(View.VISIBLE);
                } else {
                    proceedButton.setVisibility(View.GONE);
                }
            }
        };

        editTxtUID.addTextChangedListener(fieldValidatorTextWatcher);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String uid = editTxtUID.getText().toString();
                // matches needs the whole string to be one or more digits, so together with the
                // length check only exactly 16 ASCII digits pass.
                if (uid.length() != 16 || !uid.matches("[0-9]+")) {
                    Toast.makeText(getContext(), "Enter valid UID", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Trimmed before the check, so a label of only spaces is rejected; the trimmed
                // text is what gets saved.
                String label = editTxtLabel.getText().toString().trim();
                if (label.length() == 0) {
                    Toast.makeText(getContext(), "Enter valid label", Toast.LENGTH_SHORT).show();
                    return;
                }

                saveUidAndLoadDashboard(uid, label);
            }
        });

        return view;
    }

    private void loadVisionActivity() {
        startActivity(new Intent(getActivity(), MobileVisionActivity.class));
        // Compares the exact class, so the host is finished only when it is ConfigUIDOuterActivity
        // itself, not a subclass; in any other host this fragment's activity stays on the back
        // stack.
        if (getActivity() != null && getActivity().getClass() == ConfigUIDOuterActivity.class) {
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // parseActivityResult gives null for a request code that is not the scanner's, and that
        // case falls to the "Invalid QR Code" branch below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {

            if (result.getContents() == null) {
                Toast.makeText(getActivity(), "QR Code Not Found", Toast.LENGTH_LONG).show();
            } else {

                // A limit of 2 splits at the first tilde only, so "1234567890123456~Work~A" yields
                // label "Work~A"; text with no tilde gives one element and is rejected.
                String[] arr = result.getContents().split("~", 2);
                if (arr.length != 2) {
                    Toast.makeText(getActivity(), "Invalid QR Code", Toast.LENGTH_SHORT).show();
                    return;
                }
                String uid = arr[0];
                String accountLabel = arr[1];

                // The UID is shown before it is validated, so even a rejected scan fills the field
                // and triggers the proceed-button watcher. Unlike the typed label, the scanned
                // label is not trimmed.
                editTxtUID.setText(uid);
                Log.i(TAG, "UID scanned");

                if (uid.length() != 16 || !uid.matches("[0-9]+")) {
                    Toast.makeText(getActivity(), "Invalid QR Code", Toast.LENGTH_LONG).show();
                    return;
                }
                if (accountLabel.length() == 0) {
                    Toast.makeText(getActivity(), "Invalid Account Label", Toast.LENGTH_LONG).show();
                    return;
                }
                saveUidAndLoadDashboard(uid, accountLabel);
            }
        } else {
            Toast.makeText(getActivity(), "Invalid QR Code", Toast.LENGTH_LONG).show();
        }
    }

    private void saveUidAndLoadDashboard(String uid, String accountLabel) {

        Log.d(TAG, "Label: " + accountLabel);

        // The UID is written, then LAST_OTP and LAST_DATE are removed so no stored state from an
        // earlier UID carries over; apply writes the batch asynchronously.
        AccountsDataHandler.addNewAccount(uid, accountLabel, getActivity());
        prefs.putString("UID", uid);
        prefs.remove("LAST_OTP");
        prefs.remove("LAST_DATE");
        prefs.apply();

        Intent intent = new Intent(getActivity(), DashboardActivity.class);
        // CLEAR_TOP removes any activities above an existing DashboardActivity in the task instead
        // of stacking a second copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
