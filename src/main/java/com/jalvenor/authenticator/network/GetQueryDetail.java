/*
 * Builds a GetQueryDetail SOAP request that carries only the session token, sends it on a
 * background thread through UpdateUserFcmId.getServiceResult, and hands the reply to
 * RaiseQueryFragment on the main thread. A failed call becomes null, which the fragment receives
 * as a fixed error message instead of a response.
 */
package com.jalvenor.authenticator.network;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvenor.authenticator.DashboardActivity;
import com.jalvenor.authenticator.pin.RaiseQueryFragment;

import org.ksoap2.serialization.SoapObject;

/**
 * Asks the approval server for the page of the approval workflow. Arguments: session token,
 * IP/DNS, protocol, "true" when an untrusted certificate is accepted.
 */
public class GetQueryDetail extends AsyncTask<String, Void, SoapObject> {

    private final RaiseQueryFragment raiseQueryFragment;

    public GetQueryDetail(DashboardActivity dashboardActivity, RaiseQueryFragment raiseQueryFragment) {
        this.raiseQueryFragment = raiseQueryFragment;
    }

    @Override
    protected SoapObject doInBackground(String... args) {
        String ipdns = args[1] + "/API/APP/APP003.asmx?op=GetQueryDetail";
        String protocl = args[2];
        // This is a static field on UpdateUserFcmId, so it is shared with every other task that
        // sets it; anything but exactly "true", null included, gives false.
        UpdateUserFcmId.isSslExceptionAllowed = "true".equals(args[3]);

        String methodName = "GetQueryDetail";
        String namespace = "http://tempuri.org/";
        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("SessionToken", args[0]);

        try {
            return UpdateUserFcmId.getServiceResult(protocl, ipdns, namespace + methodName, request);
        }
        catch (Exception e) {
            Log.e("GetQueryDetail", e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(SoapObject result) {
        if (result != null)
            raiseQueryFragment.parseQueryResponse(result);
        else
            raiseQueryFragment.onError("Sorry! Error loading workflow tab");
    }
}
