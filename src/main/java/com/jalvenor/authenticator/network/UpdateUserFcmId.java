/*
 * Sends a device ID update to a server as a SOAP call and logs how the reply turned out. The
 * protocol, host, session token and SSL flag all come in as task arguments. doInBackground reads
 * five strings, sets the shared static SSL flag from the fifth, builds the request and hands it to
 * getXMLResult. getXMLResult calls getServiceResult and turns any checked exception into a null
 * result. For https, getServiceResult first calls allowAllSSL, which swaps the process-wide
 * HttpsURLConnection defaults based on that flag and installs an instance of this class as the
 * X509TrustManager; onPostExecute then reads the reply's Message property on the main thread.
 */
package com.jalvenor.authenticator.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateUserFcmId extends AsyncTask<String, Void, SoapObject> implements X509TrustManager
{
    /**
     * Set by each doInBackground run from its fifth argument and read by allowAllSSL and by the
     * host name verifier it installs; being static, it is shared by every task in the process, so
     * the latest run wins.
     */
    static boolean isSslExceptionAllowed;
    /**
     * Empty array handed out by getAcceptedIssuers; it is never filled.
     */
    private final static X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};
    /**
     * Created lazily by allowAllSSL on first use and reused after that; it holds one instance of
     * this class as its only trust manager.
     */
    private static TrustManager[] trustManagers;
    /**
     * Captured when the class initialises, before allowAllSSL can change anything, so the else
     * branch of allowAllSSL can put the platform defaults back.
     */
    private final static HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    private final static SSLSocketFactory defaultSslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    /**
     * Returns true as soon as Wi-Fi, then mobile data, then whichever network is reported active
     * is connected, and false when none is; a null NetworkInfo just moves on to the next check.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
            return true;
        activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
            return true;
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Empty body: returns without throwing for any chain and auth type, so every server
     * certificate chain is accepted while this class is the installed trust manager.
     */
    public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {}

    public void checkClientTrusted(final X509Certificate[] chain, String authType) throws CertificateException
    {}

    public X509Certificate[] getAcceptedIssuers() {

        return _AcceptedIssuers;
    }

    /**
     * Returns true for any certificate array, as does isServerTrusted below.
     */
    public boolean isClientTrusted(X509Certificate[] cert)
    {
        return true;
    }

    public boolean isServerTrusted(X509Certificate[] cert)
    {
        return true;
    }

    // When untrusted SSL is allowed, accepts every host name and certificate for HTTPS connections;
    // otherwise puts back the default checks
    public static void allowAllSSL()
    {
        // The flag is read again inside verify at connection time, so an installed verifier starts
        // rejecting every host once a later task clears the flag, even before this method runs
        // again.
        if(isSslExceptionAllowed) {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session)
                {
                    Log.d("ContentValues", "Hostname: " + hostname);
                    return isSslExceptionAllowed;
                }
            });
            // Built once and kept in the static field, so repeated https calls reuse the same
            // trust manager array.
            if(trustManagers == null)
                trustManagers = new TrustManager[] {new UpdateUserFcmId()};

            SSLContext context = null;

            try {
                context = SSLContext.getInstance("TLS");
                // Initialised with this class as the only trust manager; null for key managers
                // lets the provider choose its default.
                context.init(null, trustManagers, new SecureRandom());
            }
            catch (NoSuchAlgorithmException e)
            {
                Log.e("allowAllSSL", e.toString());
            }
            catch (KeyManagementException e)
            {
                Log.e("allowAllSSL", e.toString());
            }
            // Replaces the default socket factory for every HttpsURLConnection opened afterwards
            // in the process, not only for this request.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
        else {
            // Restores the values captured at class initialisation, undoing any earlier switch
            // made by the if branch.
            HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslSocketFactory);
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.w("ContentValues", "UpdateUserFcmId - onPreExecute");
    }

    @Override
    protected void onPostExecute(SoapObject s) {
        super.onPostExecute(s);
        // A null result means getXMLResult caught one of the checked exceptions thrown by
        // getServiceResult.
        if (s == null) {
            Log.w("UpdateUserFCMID", "Bad Request (Null Response) - 400");
        }
        else {
            Log.w("UpdateUserFCMID", "Request Success, Expected data received");
            // The reply's Message property decides the outcome; the comparison ignores case, so
            // SUCCESS also counts.
            String responseStr = s.getPrimitivePropertyAsString("Message");
            if (responseStr.equalsIgnoreCase("Success")) {
                Log.w("UpdateUserFCMID", "Response received - Success");
            }
            else {
                Log.w("UpdateUserFCMID", "Response received - Not successful");
            }
        }
    }

    @Override
    protected SoapObject doInBackground(String... args) {
        // Arguments by position are protocol, host or address, session token, device ID and the
        // SSL flag string; fewer than five throws ArrayIndexOutOfBoundsException.
        String protocl = args[0];
        String ipdns = args[1];
        // The service path and op query are appended to the host, so a host h becomes
        // h/API/APP/APP003.asmx?op=UpdateUserDeviceID before getServiceResult adds the scheme.
        ipdns = ipdns + "/API/APP/APP003.asmx?op=UpdateUserDeviceID";
        String sessionToken = args[2];
        String userDeviceId = args[3];
        // Only the exact lowercase string true sets the flag; True, null or any other value clears
        // it, and null is allowed because equals is called on the literal.
        if("true".equals(args[4]))
            isSslExceptionAllowed = true;
        else
            isSslExceptionAllowed = false;

        String methodName = "UpdateUserDeviceID";
        String namespace = "http://tempuri.org/";
        // SOAPAction is the namespace followed by the method name.
        String action = namespace + methodName;
        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("SessionToken", sessionToken);
        request.addProperty("UserDeviceID", userDeviceId);

        return getXMLResult(protocl, ipdns, action, request);
    }


    /**
     * Wraps getServiceResult so the four checked exceptions never leave the task: each one is
     * printed and null is returned, which onPostExecute reports as a failed request.
     */
    protected SoapObject getXMLResult(String protocol, String ipOrDns, String action, SoapObject request) {
        SoapObject result = null;
        try {
            result = getServiceResult(protocol, ipOrDns, action, request);
        }
        catch (SoapFault e) {
            e.printStackTrace();
        }
        catch (HttpResponseException e) {
            e.printStackTrace();
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    public static SoapObject getServiceResult(String protocl, String ipdns, String action, SoapObject request)
            throws XmlPullParserException, IOException {

        SoapObject result = null;
        // A SOAP 1.1 envelope with dotNet set, which switches ksoap2 to the encoding style .NET
        // web services read.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        String finalURL;

        // Any scheme other than https, in any letter case, falls through to plain http, and a null
        // protocol throws NullPointerException here.
        if (protocl.equalsIgnoreCase("https")) {
            finalURL = "https://" + ipdns;
            // Runs before the transport opens its connection, because it sets the defaults that
            // connection picks up; it runs on every https call so that a changed flag takes
            // effect.
            allowAllSSL();
        }
        else {
            finalURL = "http://" + ipdns;
        }

        HttpTransportSE aht = new HttpTransportSE(finalURL);

        try {
            aht.call(action, envelope);

            // getResponse gives the first body element, and the cast expects a complex reply
            // rather than a primitive.
            result = (SoapObject) envelope.getResponse();
            Log.d("ContentValues", "Response received: " + result.getName());
        }
        catch (SoapFault e) {
            // Each handler logs the exception type and rethrows the same exception, leaving
            // getXMLResult to handle it.
            Log.e("ContentValues", "SoapFaultException");
            throw e;
        }
        catch (HttpResponseException e) {
            Log.e("ContentValues", "HttpResponseException");
            throw e;
        }
        catch (XmlPullParserException e) {
            Log.e("ContentValues", "XmlPullParserException");
            throw e;
        }
        catch (IOException e) {
            Log.e("ContentValues", "IOException");
            throw e;
        }
        return result;
    }

}
