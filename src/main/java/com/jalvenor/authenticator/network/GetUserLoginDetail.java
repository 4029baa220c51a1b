/*
 * Sends domain, user name and password as a GetUserLoginDetail SOAP request off the main thread
 * and reports the outcome to LoginFragment. On success it may first record the session token as
 * the one for which an untrusted certificate was accepted. On failure it separates an SSL failure
 * that happened without that permission from any other error, so the fragment can ask about the
 * certificate.
 */
package com.jalvenor.authenticator.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvenor.authenticator.DashboardActivity;
import com.jalvenor.authenticator.pin.LoginFragment;

import org.ksoap2.serialization.SoapObject;

import javax.net.ssl.SSLException;

/**
 * Logs the user in to the approval server. Arguments: protocol, IP/DNS, domain, user name,
 * password, "true" when an untrusted certificate is accepted.
 */
public class GetUserLoginDetail extends AsyncTask<String, Void, SoapObject> {

    private final LoginFragment loginFragment;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes those writes visible on the
     * main thread.
     */
    private boolean isSslExceptionAllowed;
    /**
     * Stays null when the call returned without throwing.
     */
    private Exception exception;

    public GetUserLoginDetail(DashboardActivity dashboardActivity, LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    @Override
    protected SoapObject doInBackground(String... args) {
        String protocl = args[0];
        String ipdns = args[1] + "/API/APP/APP003.asmx?op=GetUserLoginDetail";
        isSslExceptionAllowed = "true".equals(args[5]);
        UpdateUserFcmId.isSslExceptionAllowed = isSslExceptionAllowed;

        String methodName = "GetUserLoginDetail";
        String namespace = "http://tempuri.org/";
        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("DomainName", args[2]);
        request.addProperty("UserName", args[3]);
        request.addProperty("Password", args[4]);

        try {
            return UpdateUserFcmId.getServiceResult(protocl, ipdns, namespace + methodName, request);
        }
        catch (Exception e) {
            Log.e("GetUserLoginDetail", e.toString());
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(SoapObject result) {
        if (result != null) {
            // The certificate was accepted for this login: tie that choice to the new session
            String sessionToken = result.getPrimitivePropertyAsString("SessionToken");
            // The token is stored only when the server answered with an empty LastErrorMessage,
            // under the key "ALLOW_UNTRUSTED_SSL" in the fragment's preferences.
            if (isSslExceptionAllowed && result.getPrimitivePropertyAsString("LastErrorMessage").isEmpty()) {
                loginFragment.getActivity().getSharedPreferences(LoginFragment.MY_PREFS_NAME, Context.MODE_PRIVATE)
                        .edit().putString("ALLOW_UNTRUSTED_SSL", sessionToken).apply();
            }
            loginFragment.parseLoginResponse(result);
        }
        else if (exception instanceof SSLException && !isSslExceptionAllowed) {
            loginFragment.onErrorSSLUnverified();
        }
        else {
            // String.valueOf turns a null exception into the text "null" instead of throwing.
            loginFragment.onError(String.valueOf(exception));
        }
    }
}
