/*
 * Sends a PostNotifReply SOAP request with the session token, notification id and reply off the
 * main thread, then calls SendResponseActivity's success or failure callback on the main thread.
 * Unlike the login and query tasks, it takes a full URL and splits it into protocol and remainder
 * itself.
 */
package com.jalvenor.authenticator.network;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvenor.authenticator.SendResponseActivity;

import org.ksoap2.serialization.SoapObject;

/**
 * Sends the user's answer to a notification. Arguments: reply URL (protocol://host/path), session
 * token, notification id, reply ("1" yes, "0" no), "true" when an untrusted certificate is
 * accepted.
 */
public class PostNotifReply extends AsyncTask<String, Void, SoapObject> {

    private final SendResponseActivity sendResponseActivity;

    public PostNotifReply(SendResponseActivity sendResponseActivity) {
        this.sendResponseActivity = sendResponseActivity;
    }

    @Override
    protected SoapObject doInBackground(String... args) {
        String replyUrl = args[0];
        // Only the exact string "true" turns on the shared flag on UpdateUserFcmId.
        UpdateUserFcmId.isSslExceptionAllowed = "true".equals(args[4]);

        String methodName = "PostNotifReply";
        String namespace = "http://tempuri.org/";
        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("SessionToken", args[1]);
        request.addProperty("NotificationID", args[2]);
        request.addProperty("Reply", args[3]);

        try {
            int split = replyUrl.indexOf("://");
            return UpdateUserFcmId.getServiceResult(replyUrl.substring(0, split), replyUrl.substring(split + 3),
                    namespace + methodName, request);
        }
        catch (Exception e) {
            Log.e("PostNotifReply", e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(SoapObject result) {
        if (result != null)
            sendResponseActivity.SendResponseSuccessCallback(result);
        else
            sendResponseActivity.SendResponseFailureCallback("Error while sending response.");
    }
}
