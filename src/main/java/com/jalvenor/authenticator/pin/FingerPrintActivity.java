package com.jalvenor.authenticator.pin;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalvenor.authenticator.R;

/**
 * Asks for a finger and lets FingerprintHandler report the result and open the next screen.
 */
public class FingerPrintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_print);

        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        new FingerprintHandler(this, getIntent()).startAuth(fingerprintManager, null);
    }
}
