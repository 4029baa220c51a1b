/*
 * Hosts the account-adding screen. It sets up a light toolbar titled "Add Account" with a visible
 * back button that finishes the activity. It then places a new UID_QR_Fragment into the frame
 * layout.
 */
package com.jalvenor.authenticator;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvenor.authenticator.pin.UID_QR_Fragment;

public class ConfigUIDOuterActivity extends AppCompatActivity {

    ImageButton ibBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_outer);
        Toolbar toolbar = findViewById(R.id.toolbar_lightactionbar);
        toolbar.setTitle("");
        TextView tvTitle = toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText("Add Account");

        ibBack = toolbar.findViewById(R.id.button_jalvenor_back);
        ibBack.setVisibility(View.VISIBLE);

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() closes only this activity and returns to the screen that started it.
                finish();
            }
        });

        setSupportActionBar(toolbar);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        UID_QR_Fragment uid_qr_fragment = UID_QR_Fragment.newInstance();
        // The replace runs on every onCreate. After a recreation, the fragment restored by the
        // fragment manager is swapped for a new one.
        fragmentTransaction.replace(R.id.frame_layout, uid_qr_fragment);
        fragmentTransaction.commit();
    }
}
