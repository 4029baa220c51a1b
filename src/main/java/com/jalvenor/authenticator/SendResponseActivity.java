/*
 * Shows a notification's message and lets the user answer yes or no, posting the answer to a reply
 * URL through PostNotifReply. The launching intent supplies the message, the reply URL and the
 * notification id, and the session token comes from SharedPreferences. Without a token, both
 * buttons are disabled. Two public callbacks take either a failure message or a SOAP response and
 * update the status line. Only a "Success" message closes the screen.
 */
package com.jalvenor.authenticator;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvenor.authenticator.network.PostNotifReply;

import org.ksoap2.serialization.SoapObject;

public class SendResponseActivity extends AppCompatActivity {

    TextView messageTitleTextView;
    TextView networkRequestStatusTextView;
    ImageButton yesButton;
    ImageButton noButton;
    ImageButton ibBack;

    String notifReplyUrl;
    String notifId;
    String sessionTokenStr;

    /**
     * Opened in onCreate and read again by both click listeners, which can only run after onCreate
     * has set it.
     */
    SharedPreferences prefs = null;
    public static final String MY_PREFS_NAME = "MyPrefsFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_response);

        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening this screen removes the notification posted under
        // FcmMessagingService.NOTIFICATION_ID.
        nMgr.cancel(FcmMessagingService.NOTIFICATION_ID);

        Toolbar lightActionBar = findViewById(R.id.toolbar_lightactionbar);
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

        networkRequestStatusTextView = findViewById(R.id.networkRequestStatusTextView);
        networkRequestStatusTextView.setText("");

        yesButton = findViewById(R.id.yesButton);
        noButton = findViewById(R.id.noButton);

        Intent callingIntent = getIntent();

        String messageTitle = callingIntent.getStringExtra("messageTitle");

        messageTitleTextView.setText(messageTitle);

        messageTitleTextView.setMovementMethod(new ScrollingMovementMethod()); // Make the view scrollable

        // Captured once, so every click sends the values the screen was opened with; either may be
        // null if the intent lacks it.
        notifReplyUrl = callingIntent.getStringExtra("replyUrl");
        notifId = callingIntent.getStringExtra("notifId");

        // Fetch session token from SharedPreferences
        prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        sessionTokenStr = prefs.getString("SESSION_TOKEN", null);
        // Without a stored token the screen stays open, shows the error in red and disables both
        // buttons, so neither click listener can fire.
        if(sessionTokenStr == null) {
            Log.w("SendResponseActivity", "User not logged in");
            networkRequestStatusTextView.setTextColor(getResources().getColor(R.color.red));
            networkRequestStatusTextView.setText("Error! User not logged in");
            yesButton.setEnabled(false);
            noButton.setEnabled(false);
        }

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkRequestStatusTextView.setTextColor(getResources().getColor(R.color.JalvenorRoyalBlue));
                networkRequestStatusTextView.setText("Waiting for server response ...");

                // Parameters for PostNotifReply.execute
                String allowUntrustedServers = "false";
                // The flag passed on is "true" only when the stored ALLOW_UNTRUSTED_SSL value
                // equals the current session token string. A missing or different value leaves it
                // "false".
                String allowUntrustedSslStr = prefs.getString("ALLOW_UNTRUSTED_SSL", null);
                if(allowUntrustedSslStr != null) {
                    if(allowUntrustedSslStr.equals(sessionTokenStr)) {
                        allowUntrustedServers = "true";
                    }
                }

                PostNotifReply postNotifReplyTask = new PostNotifReply(SendResponseActivity.this);
                // Arguments in order are the reply URL, session token, notification id, the answer
                // ("1" here, "0" from the no button) and the untrusted-server flag. A fresh task
                // is built on every click.
                postNotifReplyTask.execute(notifReplyUrl, sessionTokenStr, notifId, "1", allowUntrustedServers);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkRequestStatusTextView.setTextColor(getResources().getColor(R.color.JalvenorRoyalBlue));
                networkRequestStatusTextView.setText("Waiting for server response ...");

                // Parameters for PostNotifReply.execute
                String allowUntrustedServers = "false";
                String allowUntrustedSslStr = prefs.getString("ALLOW_UNTRUSTED_SSL", null);
                if(allowUntrustedSslStr != null) {
                    if(allowUntrustedSslStr.equals(sessionTokenStr)) {
                        allowUntrustedServers = "true";
                    }
                }

                PostNotifReply postNotifReplyTask = new PostNotifReply(SendResponseActivity.this);
                postNotifReplyTask.execute(notifReplyUrl, sessionTokenStr, notifId, "0", allowUntrustedServers);
            }
        });

    } // protected void onCreate(Bundle savedInstanceState) {

    /**
     * Shows the given message in red and leaves both buttons enabled, so the user can answer
     * again.
     */
    public void SendResponseFailureCallback(String errMsg) {
        Log.w("SendResponseActivity", "SendResponseFailureCallback");
        networkRequestStatusTextView.setTextColor(getResources().getColor(R.color.red));
        networkRequestStatusTextView.setText(errMsg);
    }

    public void SendResponseSuccessCallback(SoapObject responseSoapObj) {
        Log.w("SendResponseActivity", "SendResponseSuccessCallback");

        // Extract the Message string from the SoapObject
        String responseMessageStr = responseSoapObj.getPrimitivePropertyAsString("Message");

        Log.w("SendResponseActivity", responseMessageStr);

        // Handle different values of responseMessageStr
        if(responseMessageStr == null || !responseMessageStr.equalsIgnoreCase("Success")) {
            networkRequestStatusTextView.setTextColor(getResources().getColor(R.color.red));
            networkRequestStatusTextView.setText(responseMessageStr);
        } else {
            networkRequestStatusTextView.setTextColor(getResources().getColor(R.color.JalvenorRoyalBlue));
            networkRequestStatusTextView.setText("Your response successfully recorded");

            // Both buttons are disabled before finish so no second answer can be started while the
            // activity closes.
            yesButton.setEnabled(false);
            noButton.setEnabled(false);

            finish();
        }
    }

    private void configToolbar() {
        // Relies on setSupportActionBar having run in onCreate. The default title is blanked so
        // the custom toolbar_title view carries the heading.
        ActionBar ab = getSupportActionBar();

        // Disable the default and enable the custom
        ab.setTitle("");
        ab.setElevation(0); // Remove the shadow under toolbar

        TextView titleTextView = findViewById(R.id.toolbar_lightactionbar).findViewById(R.id.toolbar_title);
        titleTextView.setText("Jalvenor Notification");

    } // private void configToolbar() {

} // public class SendResponseActivity extends AppCompatActivity {
