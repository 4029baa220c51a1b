/*
 * Shows a server page in a WebView, using the session token, address and protocol that
 * LoginFragment saved. onCreateView clears CALLBACK and starts GetQueryDetail with those values;
 * parseQueryResponse then builds the page URL from the returned Message and loads it. The inner
 * WebViewClient keeps each link inside the view. On certificate errors it offers to continue only
 * when the stored ALLOW_UNTRUSTED_SSL value equals the session token.
 */
package com.jalvenor.authenticator.pin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalvenor.authenticator.DashboardActivity;
import com.jalvenor.authenticator.R;
import com.jalvenor.authenticator.network.GetQueryDetail;

import org.ksoap2.serialization.SoapObject;

public class RaiseQueryFragment extends Fragment {

    WebView mywebview;

    SharedPreferences prefs = null;
    SharedPreferences.Editor prefsEditor = null;
    public static final String MY_PREFS_NAME = "MyPrefsFile";


    /**
     * Static and shared by every instance; set only by newInstance and passed to GetQueryDetail.
     */
    static DashboardActivity dashboardActivity;

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public RaiseQueryFragment(){    }

    public static RaiseQueryFragment newInstance(DashboardActivity mainActivity){
        RaiseQueryFragment fragment = new RaiseQueryFragment();
        dashboardActivity = mainActivity;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_raise_query, container, false);

        mywebview = rootView.findViewById(R.id.webViewQuery);

        // With this client set, link navigation stays in this WebView instead of going to another
        // app.
        mywebview.setWebViewClient(new JalvenorWebViewClient());
        mywebview.getSettings().setDomStorageEnabled(true);

        WebSettings webSettings = mywebview.getSettings();
        webSettings.setDomStorageEnabled(true);
        // setMixedContentMode exists only from API 21, hence the version check. NEVER_ALLOW blocks
        // plain HTTP resources on an HTTPS page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mywebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mywebview.getSettings().setLoadsImagesAutomatically(true);
        mywebview.getSettings().setBuiltInZoomControls(true);

        // Session Token
        prefs = getActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        prefsEditor = getActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Clears CALLBACK, so a later successful login in LoginFragment does not switch to this
        // screen again.
        prefsEditor.putString("CALLBACK", null).apply();



        String sessionTocken = prefs.getString("SESSION_TOKEN", null);
        String ip_dns = prefs.getString("IP_DNS", null);
        String protocol = prefs.getString("PROTOCOL", null);

        // Without both a token and an address, no request is made and a toast appears. The
        // protocol may be null and is still passed.
        if(sessionTocken!=null && ip_dns!=null) {
            String allowUntrustedSSLToken = prefs.getString("ALLOW_UNTRUSTED_SSL", null);
            String acceptUntrustedSSL = "false";
            // Same rule as in LoginFragment: "true" only when the stored value exactly equals the
            // session token.
            if(allowUntrustedSSLToken!=null && allowUntrustedSSLToken.equals(sessionTocken)){
                acceptUntrustedSSL = "true";
            }
            // Argument order here is token, address, protocol, flag, unlike the protocol-first
            // order in LoginFragment.
            new GetQueryDetail(dashboardActivity, RaiseQueryFragment.this).execute(sessionTocken, ip_dns, protocol, acceptUntrustedSSL);
        }
        else
        {
            Toast.makeText(getActivity(), "Sorry! Error loading Approval screen", Toast.LENGTH_SHORT).show();
        }


        return rootView;
    }

    public void parseQueryResponse(SoapObject response)
    {

        String isError=response.getPrimitivePropertyAsString("IsError");
        String message=response.getPrimitivePropertyAsString("Message");
        String sessionToken=prefs.getString("SESSION_TOKEN",null);

        if(sessionToken!=null && isError.equalsIgnoreCase("false")) {

            String ip_dns = prefs.getString("IP_DNS", "");
            String myUrlStr = ip_dns + message;

            String protocol = prefs.getString("PROTOCOL", "");

            if(protocol.length() > 0){
                myUrlStr = protocol + "://" + myUrlStr;
            }

            mywebview.loadUrl(myUrlStr);
            Toast.makeText(getActivity(), myUrlStr, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(getActivity(), "Sorry! Error loading workflow tab", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Shows the given message as a toast.
     */
    public void onError(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

        /**
         * Reads prefs from the enclosing fragment, so it works only after onCreateView has set
         * them.
         */
        private class JalvenorWebViewClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link itself and returns true, so the WebView does not pass the link
                // elsewhere.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Only a session that accepted an untrusted certificate may go past the error
                String sessionToken = prefs.getString("SESSION_TOKEN", null);
                // Cancels without a dialog when no token is stored or ALLOW_UNTRUSTED_SSL differs
                // from it; otherwise the user decides.
                if (sessionToken == null || !sessionToken.equals(prefs.getString("ALLOW_UNTRUSTED_SSL", null))) {
                    handler.cancel();
                    return;
                }
                final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();

                int sslErrorCode = error.getPrimaryError();
                String errMessage;
                String titleStr = "SSL Certificate Error";
                // Maps getPrimaryError to a message, and any code not listed gets the generic
                // text.
                switch (sslErrorCode){
                    case SslError.SSL_NOTYETVALID:
                        errMessage = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        errMessage = "The certificate has expired.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        errMessage = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errMessage = "The certificate Hostname mismatch.";
                        break;
                    default:
                        errMessage = "SSL Certificate error.";
                }

                errMessage += " Do you want to continue anyway?";

                alertDialog.setTitle(titleStr);
                alertDialog.setMessage(errMessage);

                // OK calls proceed and Cancel calls cancel. The handler is final so these
                // listeners can reach it.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }

                });
                alertDialog.show();

            }
        }


    }
