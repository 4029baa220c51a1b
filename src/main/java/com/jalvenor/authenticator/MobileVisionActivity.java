/*
 * Scans a QR code with the camera and, when the code holds a valid account, saves it and opens the
 * dashboard. The barcode fragment in the layout reports results to this activity through
 * BarcodeRetriever. onRetrieved passes the decoded text to processQRCode, which checks its format
 * and either saves it through saveUidAndLoadDashboard or shows an error and closes. Tapping the
 * code area leaves for ConfigUIDOuterActivity instead, and the remaining retriever callbacks only
 * log.
 */
package com.jalvenor.authenticator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic;
import com.google.android.gms.vision.barcode.Barcode;
import com.jalvenor.authenticator.utils.AccountsDataHandler;

import java.util.List;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

public class MobileVisionActivity extends AppCompatActivity implements BarcodeRetriever {

    ImageButton ibBack;
    ConstraintLayout clCode;
    /**
     * Editor for the MyPrefsFile preferences, created in onCreate. saveUidAndLoadDashboard writes
     * through it, so it must exist before any barcode is processed.
     */
    SharedPreferences.Editor prefs = null;

    private static final String TAG = MobileVisionActivity.class.getName();
    public static final String MY_PREFS_NAME = "MyPrefsFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_vision);

        this.prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();

        Toolbar toolbar = findViewById(R.id.toolbar_lightactionbar);
        toolbar.setTitle("");

        TextView tvTitle = toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText("Scan QR Code");
        this.ibBack = toolbar.findViewById(R.id.button_jalvenor_back);
        this.ibBack.setVisibility(View.VISIBLE);
        this.ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileVisionActivity.this.finish();
            }
        });

        setSupportActionBar(toolbar);

        this.clCode = findViewById(R.id.cl_code);
        this.clCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "clCode onClick");
                loadUIDScreen();
            }
        });

        BarcodeCapture barcodeCapture = (BarcodeCapture) getSupportFragmentManager().findFragmentById(R.id.frag_qr_scan);
        // Registering this activity as the retrieval target is what routes scan results to
        // onRetrieved and the other callbacks.
        barcodeCapture.setRetrieval(this);

    }

    private void loadUIDScreen() {
        Intent goToNextActivity = new Intent(MobileVisionActivity.this, ConfigUIDOuterActivity.class);
        // CLEAR_TOP removes any screens above an existing instance of the target. finish() then
        // closes the scanner so that back does not return to it.
        goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToNextActivity);
        finish();
    }

    @Override
    public void onRetrieved(final Barcode barcode) {
        final String code = barcode.displayValue;
        Log.d(TAG, "Barcode read: " + code);
        processQRCode(code);
    }

    @Override
    public void onRetrievedMultiple(Barcode closetToClick, List<BarcodeGraphic> barcode) {
        Log.d(TAG, "onRetrievedMultiple");
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
        Log.d(TAG, "onBitmapScanned");
    }

    @Override
    public void onRetrievedFailed(String reason) {
        Log.d(TAG, "onRetrievedFailed");
    }

    @Override
    public void onPermissionRequestDenied() {
        Log.d(TAG, "onPermissionRequestDenied");
    }

    private void processQRCode(final String barcode) {

        // The expected text is a 16-digit UID, a tilde, then a label. A limit of 2 splits only at
        // the first tilde, so "1234567890123456~Work~Home" gives the label "Work~Home". Text with
        // no tilde yields one part and is rejected.
        String[] parts = barcode.split("~", 2);


        if (parts.length != 2) {
            // no split
            processInvalidQrCode();
            return;
        }
        String uid = parts[0];
        String label = parts[1];

        // The UID must be exactly 16 characters, all digits. For example, "123456789012345a" fails
        // the regex, and a 15-digit string fails the length check.
        if (uid.length() != 16 || !uid.matches("[0-9]+")) {
            processInvalidQrCode();
            return;
        }

        // With a positive split limit, trailing empty strings are kept, so "1234567890123456~"
        // gives an empty label that is rejected here.
        if (label.length() == 0) {
            processInvalidQrCode();
            return;
        }

        saveUidAndLoadDashboard(uid, label);
    }

    private void processInvalidQrCode() {
        // runOnUiThread shows the toast on the UI thread, whichever thread delivered the scan; the
        // activity then closes without saving anything.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(),
                        "Invalid QR Code", Toast.LENGTH_SHORT).show();
            }
        });
        finish();
    }

    private void saveUidAndLoadDashboard(String uid, String label) {
        Log.d(TAG, "UID: " + uid + " Label: " + label);
        // The account is added to the stored list. The UID also goes into preferences with
        // LAST_OTP and LAST_DATE cleared, so no values kept for an earlier UID remain, and apply()
        // writes them asynchronously.
        AccountsDataHandler.addNewAccount(uid, label, this);

        prefs.putString("UID", uid);
        prefs.remove("LAST_OTP");
        prefs.remove("LAST_DATE");
        prefs.apply();

        Intent goToNextActivity = new Intent(this, DashboardActivity.class);
        goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToNextActivity);
        finish();
    }
}
