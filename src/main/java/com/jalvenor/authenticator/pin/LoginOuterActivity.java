/*
 * Hosts a LoginFragment for configuring the server, under a toolbar titled "Configure Server" with
 * a back button that finishes the activity. After a successful login the fragment closes this
 * activity itself, because it checks that its host is LoginOuterActivity.
 */
package com.jalvenor.authenticator.pin;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvenor.authenticator.DashboardActivity;
import com.jalvenor.authenticator.R;

public class LoginOuterActivity extends AppCompatActivity {

    ImageButton ibBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_outer);
        Toolbar toolbar = findViewById(R.id.toolbar_lightactionbar);
        setSupportActionBar(toolbar);

        // First Fragment Transaction
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // newInstance stores DashboardActivity.getInstance() in the fragment's static field, which
        // later login requests use. replace puts the fragment into frame_layout.
        LoginFragment fragment = LoginFragment.newInstance(DashboardActivity.getInstance());
        fragmentTransaction.replace(R.id.frame_layout, fragment);
        fragmentTransaction.commit();

        // Configure Actionbar
        configActivity();
    }


    /**
     * Must run after setSupportActionBar so that getSupportActionBar is set. The default title is
     * blanked, and the custom toolbar_title view carries the text instead.
     */
    private void configActivity() {
        // Remove app title
        getSupportActionBar().setTitle("");

        Toolbar toolbar = LoginOuterActivity.this.findViewById(R.id.toolbar_lightactionbar);
        // Configure Title text view
        TextView appTitleTextView = toolbar.findViewById(R.id.toolbar_title);
        String titleStr = "Configure Server";
        appTitleTextView.setText(titleStr);

        // Back button
        ibBack = toolbar.findViewById(R.id.button_jalvenor_back);

        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only finishes this activity; nothing is saved.
                LoginOuterActivity.this.finish();
            }
        });
    }
}
