/*
 * Broadcast receiver whose onReceive is empty, so any delivered intent is ignored.
 */
package com.jalvenor.authenticator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
