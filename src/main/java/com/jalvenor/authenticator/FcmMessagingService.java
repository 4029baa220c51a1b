/*
 * Holds constants used by other screens. NOTIFICATION_ID is fixed once per process, at class load,
 * from the clock value truncated to int, and the activities here cancel notifications by that id.
 */
package com.jalvenor.authenticator;

import android.app.NotificationManager;

public class FcmMessagingService {

    private NotificationManager notificationManager;
    private static final String ADMIN_CHANNEL_ID ="admin_channel";
    public static final String KEY_NOTIFICATION_REPLY = "KEY_NOTIFICATION_REPLY";
    public static int NOTIFICATION_ID = (int) System.currentTimeMillis();
    public static String KEY_MSG_TYPE = "KEY_MSG_TYPE";
    String type="";
}
