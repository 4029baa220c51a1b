/*
 * Shows a splash layout, may resend the FCM device ID to the server, and after one second picks
 * the next screen. launchInit runs first in onCreate and starts UpdateUserFcmId only when
 * FCM_TOKEN_REFRESHED is set; the delayed runnable then calls selectScreen and afterwards
 * resetDefaults. selectScreen goes to PIN entry when MPIN is stored, otherwise to
 * FingerPrintActivity when FPRINT is stored. Failing both, it goes to PIN setup, or straight to
 * the notification's target, copying the notification extras along each way. All state lives in
 * the MyPrefsFile shared preferences, which FingerprintHandler also writes to.
 */
package com.jalvenor.authenticator.pin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.jalvenor.authenticator.FcmMessagingService;
import com.jalvenor.authenticator.LoadUrlActivity;
import com.jalvenor.authenticator.NotifType;
import com.jalvenor.authenticator.R;
import com.jalvenor.authenticator.ReadNotifActivity;
import com.jalvenor.authenticator.SendResponseActivity;
import com.jalvenor.authenticator.network.UpdateUserFcmId;
import com.jalvenor.authenticator.utils.JalvenorConstants;
import com.jalvenor.authenticator.utils.MobilePINScreenType;

public class LaunchActivity extends AppCompatActivity {
    /**
     * Name of the shared preferences file; FingerprintHandler opens the same file through this
     * constant.
     */
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    SharedPreferences prefs = null;
    SharedPreferences.Editor prefsEditor = null;
    Intent notifIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash layout stays on screen until the delayed selectScreen starts another
        // activity.
        setContentView(R.layout.activity_splash);

        prefs = this.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // Separate editor over the same file; launchInit and resetDefaults commit their removals
        // through it with apply.
        prefsEditor = this.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();

        // Kept in a field so the delayed selectScreen can still read the notification extras after
        // onCreate has returned.
        notifIntent = getIntent();
        launchInit();

        // After a one-second splash, selectScreen starts the next screen, and only then is
        // CALLBACK removed from prefs.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                selectScreen();
                resetDefaults();
            }
        }, 1000);
    }

    private void selectScreen() {
        // Null when the app was opened without a notification.
        String msgType = notifIntent.getStringExtra(FcmMessagingService.KEY_MSG_TYPE);
        // Without a stored session token the notification is ignored and the plain PIN flow runs;
        // the msgType null test also keeps the startsWith calls below from throwing.
        if (prefs.getString("SESSION_TOKEN", null) == null || msgType == null) {
            //scenarios without notification
            //PIN screen - configure / enter pin
            if (prefs.getString("MPIN", null) != null) {
                //proceed to enter PIN
                Intent askPinIntent = new Intent(LaunchActivity.this, PinActivity.class);
                // MPIN takes precedence over FPRINT when both are stored.
                askPinIntent.putExtra(JalvenorConstants.MPIN_SCREEN_TYPE_NAME, MobilePINScreenType.ENTER_MPIN.toString());
                askPinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(askPinIntent);
            }
            else if (prefs.getString("FPRINT", null) != null) {
                // No extras are passed here, since there is no notification to forward.
                Intent askPinIntent = new Intent(this, FingerPrintActivity.class);
                askPinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(askPinIntent);
            }
            else {
                Intent askPinIntent = new Intent(LaunchActivity.this, PinActivity.class);
                // With neither MPIN nor FPRINT stored, PinActivity opens in setup mode.
                askPinIntent.putExtra(JalvenorConstants.MPIN_SCREEN_TYPE_NAME, MobilePINScreenType.CONFIGURE_MPIN.toString());
                askPinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(askPinIntent);
            }
        }
        else if (msgType.startsWith(NotifType.TYPE_1.strVal)) {
            // Each notification branch repeats the MPIN, then FPRINT, then neither order; the
            // first two also pass msgType, so the next screen can route the way FingerprintHandler
            // does once the user is verified.
            String title = notifIntent.getStringExtra("messageTitle");
            //PIN screen - configure / enter pin
            if (prefs.getString("MPIN", null) != null) {
                //proceed to enter PIN
                Intent askPinIntent = new Intent(LaunchActivity.this, PinActivity.class);
                // ENTER_MPIN mode, with messageTitle and msgType copied so they reach PinActivity.
                askPinIntent.putExtra(JalvenorConstants.MPIN_SCREEN_TYPE_NAME, MobilePINScreenType.ENTER_MPIN.toString());
                askPinIntent.putExtra("messageTitle", title);
                askPinIntent.putExtra(FcmMessagingService.KEY_MSG_TYPE, msgType);
                askPinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(askPinIntent);
            }
            else if (prefs.getString("FPRINT", null) != null) {
                Intent askPinIntent = new Intent(this, FingerPrintActivity.class);
                askPinIntent.putExtra("messageTitle", title);
                askPinIntent.putExtra(FcmMessagingService.KEY_MSG_TYPE, msgType);
                askPinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(askPinIntent);
            }
            else {
                // With no PIN or fingerprint set up, the message opens directly with no
                // verification step.
                Intent askPinIntent = new Intent(this, ReadNotifActivity.class);
                askPinIntent.putExtra("messageTitle", title);
                askPinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(askPinIntent);
            }
        }
        else if (msgType.startsWith(NotifType.TYPE_2.strVal)) {
            String messageTitle = notifIntent.getStringExtra("messageTitle");
            String replyUrl = notifIntent.getStringExtra("replyUrl");
            // replyUrl and notifId are copied in every branch, so SendResponseActivity receives
            // them after any verification step.
            String strNotfId = notifIntent.getStringExtra("notifId");

            //PIN screen - configure / enter pin
            if (prefs.getString("MPIN", null) != null) {
                //proceed to enter PIN
                Intent askPinIntent = new Intent(LaunchActivity.this, PinActivity.class);
                askPinIntent.putExtra(JalvenorConstants.MPIN_SCREEN_TYPE_NAME, MobilePINScreenType.ENTER_MPIN.toString());
                askPinIntent.putExtra("messageTitle", messageTitle);
                askPinIntent.putExtra("replyUrl", replyUrl);
                askPinIntent.putExtra("notifId", strNotfId);
                askPinIntent.putExtra(FcmMessagingService.KEY_MSG_TYPE, msgType);
                askPinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(askPinIntent);
            }
            else if (prefs.getString("FPRINT", null) != null) {
                Intent askPinIntent = new Intent(this, FingerPrintActivity.class);
                askPinIntent.putExtra("messageTitle", messageTitle);
                askPinIntent.putExtra("replyUrl", replyUrl);
                askPinIntent.putExtra("notifId", strNotfId);
                askPinIntent.putExtra(FcmMessagingService.KEY_MSG_TYPE, msgType);
                askPinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(askPinIntent);
            }
            else {
                Intent askPinIntent = new Intent(this, SendResponseActivity.class);
                askPinIntent.putExtra("messageTitle", messageTitle);
                askPinIntent.putExtra("replyUrl", replyUrl);
                askPinIntent.putExtra("notifId", strNotfId);
                askPinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(askPinIntent);
            }
        }
        else if (msgType.startsWith(NotifType.TYPE_3.strVal)) {
            // TYPE_3 carries a web address for LoadUrlActivity; a type matching none of the three
            // prefixes starts no activity, which leaves the splash shown.
            String weburl = notifIntent.getStringExtra("weburl");
            //PIN screen - configure / enter pin
            if (prefs.getString("MPIN", null) != null) {
                //proceed to enter PIN
                Intent askPinIntent = new Intent(LaunchActivity.this, PinActivity.class);
                askPinIntent.putExtra(JalvenorConstants.MPIN_SCREEN_TYPE_NAME, MobilePINScreenType.ENTER_MPIN.toString());
                askPinIntent.putExtra("weburl", weburl);
                askPinIntent.putExtra(FcmMessagingService.KEY_MSG_TYPE, msgType);
                askPinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(askPinIntent);
            }
            else if (prefs.getString("FPRINT", null) != null) {
                Intent askPinIntent = new Intent(this, FingerPrintActivity.class);
                askPinIntent.putExtra("weburl", weburl);
                askPinIntent.putExtra(FcmMessagingService.KEY_MSG_TYPE, msgType);
                askPinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(askPinIntent);
            }
            else {
                Intent systemIntent = new Intent(this, LoadUrlActivity.class);
                systemIntent.putExtra("weburl", weburl);
                systemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(systemIntent);
            }
        }
    }

    private void resetDefaults() {
        // Runs on every launch; apply writes the removal asynchronously.
        prefsEditor.remove("CALLBACK");
        prefsEditor.apply();
    }

    private void launchInit() {
        //check if FCM token refreshed
        Boolean fcmTknRfshd = prefs.getBoolean("FCM_TOKEN_REFRESHED", false);
        // The flag is removed before the request starts, so a failed request is not retried on the
        // next launch.
        if (fcmTknRfshd) {
            prefsEditor.remove("FCM_TOKEN_REFRESHED").apply();
            String strToken = "";
            String protocl = prefs.getString("PROTOCOL", null);
            String ipdns = prefs.getString("IP_DNS", null);
            String sessionToken = prefs.getString("SESSION_TOKEN", null);
            // The flag becomes true only when the stored ALLOW_UNTRUSTED_SSL value equals the
            // current session token; a null stored value gives false.
            String allowUntrustedSSL = prefs.getString("ALLOW_UNTRUSTED_SSL", null);
            if(allowUntrustedSSL != null && allowUntrustedSSL.equals(sessionToken))
                allowUntrustedSSL = "true";
            else
                allowUntrustedSSL = "false";

            // Argument order must match UpdateUserFcmId.doInBackground: protocol, host, session
            // token, device ID, then the SSL flag string.
            new UpdateUserFcmId().execute(protocl, ipdns, sessionToken, strToken, allowUntrustedSSL);
        }
    }
}
