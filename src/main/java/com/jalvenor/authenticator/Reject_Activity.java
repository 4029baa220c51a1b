/*
 * Shows its layout and, on creation, cancels the notification posted under
 * FcmMessagingService.NOTIFICATION_ID, so the alert goes away once this screen opens.
 */
package com.jalvenor.authenticator;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Reject_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reject_);

        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(FcmMessagingService.NOTIFICATION_ID);
    }
}
