/*
 * Receives fingerprint reader callbacks for an activity and, once a finger is accepted, routes to
 * the screen the launching notification asks for. startAuth starts a scan with a fresh
 * CancellationSignal, and the error, failure and help callbacks only show toasts.
 * onAuthenticationSucceeded records FPRINT=TRUE in the shared prefs file and finishes the host
 * activity. It then starts ReadNotifActivity, SendResponseActivity, LoadUrlActivity or
 * DashboardActivity, based on the message type extra of the intent given to the constructor.
 */
package com.jalvenor.authenticator.pin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.jalvenor.authenticator.DashboardActivity;
import com.jalvenor.authenticator.FcmMessagingService;
import com.jalvenor.authenticator.LoadUrlActivity;
import com.jalvenor.authenticator.NotifType;
import com.jalvenor.authenticator.ReadNotifActivity;
import com.jalvenor.authenticator.SendResponseActivity;

/**
 * Needs API 23 because FingerprintManager first appears there; the context must be an Activity,
 * since the success callback casts it to one.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Replaced with a new signal on every startAuth call.
     */
    private CancellationSignal cancellationSignal;
    private Context context;
    /**
     * Intent that started the host screen; its extras carry the message type and the fields
     * forwarded after a successful scan.
     */
    private Intent sourceIntent;

    public FingerprintHandler(Context mContext, Intent mIntent) {
        context = mContext;
        sourceIntent = mIntent;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        // Without the USE_FINGERPRINT permission the method returns silently, so no callback ever
        // fires.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Called for unrecoverable errors, cancellation included; the scan is over once this
        // arrives.
        Toast.makeText(context, "Authentication error\n" + errString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger was read but not recognised; the scan keeps running, so the user can try again.
        Toast.makeText(context, "Authentication failed", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(context, "Authentication help\n" + helpString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Toast.makeText(context, "Successfully Scanned !!", Toast.LENGTH_SHORT).show();

        // Writes to the same prefs file LaunchActivity reads, so later launches route to the
        // fingerprint screen when no MPIN is stored.
        SharedPreferences.Editor edit = context.getSharedPreferences(LaunchActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
        edit.putString("FPRINT", "TRUE");
        edit.apply();
        // finish only schedules the activity to close, so the context is still usable for the
        // startActivity calls below.
        String msgType = sourceIntent.getStringExtra(FcmMessagingService.KEY_MSG_TYPE);
        ((Activity)context).finish();
        //Process notification
        if (msgType != null && msgType.startsWith(NotifType.TYPE_1.strVal)) {
            // Reached when the type starts with the TYPE_1 value; the branches are tested in
            // order, so a type matching several prefixes takes the first.
            String title = sourceIntent.getStringExtra("messageTitle");
            Intent askPinIntent = new Intent(context, ReadNotifActivity.class);
            askPinIntent.putExtra("messageTitle", title);
            context.startActivity(askPinIntent);
        }
        else if (msgType != null && msgType.startsWith(NotifType.TYPE_2.strVal)) {
            String messageTitle = sourceIntent.getStringExtra("messageTitle");
            String replyUrl = sourceIntent.getStringExtra("replyUrl");
            String strNotfId = sourceIntent.getStringExtra("notifId");
            Intent askPinIntent = new Intent(context, SendResponseActivity.class);
            askPinIntent.putExtra("messageTitle", messageTitle);
            askPinIntent.putExtra("replyUrl", replyUrl);
            askPinIntent.putExtra("notifId", strNotfId);
            askPinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(askPinIntent);
        }
        else if (msgType != null && msgType.startsWith(NotifType.TYPE_3.strVal)) {
            String mWeburl = sourceIntent.getStringExtra("weburl");
            Intent systemIntent = new Intent(context, LoadUrlActivity.class);
            systemIntent.putExtra("weburl", mWeburl);
            systemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(systemIntent);
        }
        else {
            // No type, or one matching no prefix, goes to the dashboard; CLEAR_TOP with NEW_TASK
            // removes anything stacked above an existing dashboard in its task.
            Intent systemIntent = new Intent(context, DashboardActivity.class);
            systemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(systemIntent);
        }
    }
}
