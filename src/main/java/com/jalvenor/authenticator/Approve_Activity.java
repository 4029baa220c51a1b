/*
 * Shows the approve/reject screen and, on creation, cancels any notification shown under the
 * shared FcmMessagingService.NOTIFICATION_ID so it leaves the tray.
 */
package com.jalvenor.authenticator;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Approve_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approve__reject);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(FcmMessagingService.NOTIFICATION_ID);
    }
}
