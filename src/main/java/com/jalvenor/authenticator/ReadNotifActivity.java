/*
 * Displays the message text from the launching intent's "messageTitle" extra under a custom
 * toolbar. The back arrow and the OK button both close the screen. Opening it also cancels the
 * notification posted under FcmMessagingService.NOTIFICATION_ID.
 */
package com.jalvenor.authenticator;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class ReadNotifActivity extends AppCompatActivity {

    TextView messageTitleTextView;
    ImageButton okButton;
    ImageButton ibBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_notif);

        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the message removes its status bar notification.
        nMgr.cancel(FcmMessagingService.NOTIFICATION_ID);

        Toolbar lightActionBar = findViewById(R.id.toolbar_lightactionbar);
        // Must come before configToolbar, which reads getSupportActionBar and relies on this
        // toolbar being installed.
        setSupportActionBar(lightActionBar);

        ibBack = lightActionBar.findViewById(R.id.button_jalvenor_back);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        configToolbar();

        messageTitleTextView = findViewById(R.id.messageTitleTextView);
        okButton = findViewById(R.id.okButton);

        Intent callingIntent = getIntent();

        // No default is supplied, so an absent extra gives null and the text view shows nothing.
        String messageTitle = callingIntent.getStringExtra("messageTitle");

        messageTitleTextView.setText(messageTitle);

        messageTitleTextView.setMovementMethod(new ScrollingMovementMethod()); // Make the view scrollable

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    } // protected void onCreate(Bundle savedInstanceState) {

    private void configToolbar() {
        ActionBar ab = getSupportActionBar();

        // Disable the default and enable the custom
        ab.setTitle("");
        ab.setElevation(0); // Remove the shadow under toolbar

        // The title view is looked up inside the toolbar layout, so the app's own heading replaces
        // the blanked default title.
        TextView titleTextView = findViewById(R.id.toolbar_lightactionbar).findViewById(R.id.toolbar_title);
        titleTextView.setText("Jalvenor Notification");

    } // private void configToolbar() {

} // public class ReadNotifActivity extends AppCompatActivity {
