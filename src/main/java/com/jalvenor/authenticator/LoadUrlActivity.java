/*
 * Opens the page named by the "weburl" intent extra in a WebView that keeps every link inside
 * itself. Back steps through the WebView's history before closing the screen. Certificate errors
 * are cancelled unless the stored SESSION_TOKEN equals the stored ALLOW_UNTRUSTED_SSL value; only
 * then is the user asked whether to proceed. Opening the screen also cancels the notification
 * under the shared notification id.
 */
package com.jalvenor.authenticator;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

public class LoadUrlActivity extends AppCompatActivity {

    WebView webView;
    ImageButton ibBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_url);
        // Set-up our WebView
        webView = findViewById(R.id.webView);
        // The custom client is set before loading, so both link navigation and certificate errors
        // go through it.
        webView.setWebViewClient(new JalvenorWebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stops plain-HTTP subresources from loading into an HTTPS page. The setting exists
            // only from Lollipop (API 21), hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);

        //region Clear Notification

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(FcmMessagingService.NOTIFICATION_ID);

        //endregion Clear Notification

        Toolbar toolbar = findViewById(R.id.toolbar_lightactionbar);
        setSupportActionBar(toolbar);

        ibBack = toolbar.findViewById(R.id.button_jalvenor_back);
        ibBack.setVisibility(View.VISIBLE);

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        configToolbar();
        Intent intent = getIntent();
        String url = intent.getStringExtra("weburl");
        // getStringExtra returns null when the "weburl" extra is absent.
        webView.loadUrl(url);
    }

    private void configToolbar() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle("");
        actionbar.setElevation(0);

        Toolbar myToolbar = findViewById(R.id.toolbar_lightactionbar);
        TextView textView = myToolbar.findViewById(R.id.toolbar_title);
        textView.setText("Acmecorp");
    }

    private class JalvenorWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the address in this same view and returning true keeps navigation inside the
            // activity instead of handing links to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Only a session that accepted an untrusted certificate may go past the error
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            // Opens the same file as DashboardActivity.MY_PREFS_NAME, using its literal name.
            String sessionToken = prefs.getString("SESSION_TOKEN", null);
            // For example, a token "abc" with ALLOW_UNTRUSTED_SSL also "abc" reaches the dialog. A
            // null token, a missing flag or a flag holding a different token cancels at once.
            // Since logout removes both keys, a logged-out session always cancels.
            if (sessionToken == null || !sessionToken.equals(prefs.getString("ALLOW_UNTRUSTED_SSL", null))) {
                // cancel() stops this load without showing a dialog.
                handler.cancel();
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(LoadUrlActivity.this);
            // The dialog is created empty and filled through its own setTitle, setMessage and
            // setButton calls.
            final AlertDialog dialog = builder.create();
            String message = "SSL Certificate error.";
            // Only the primary error picks the text. Any other code keeps the default "SSL
            // Certificate error." message.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            // For an expired certificate the message reads "The certificate has expired. Do you
            // want to continue anyway?"
            message += " Do you want to continue anyway?";

            dialog.setTitle("SSL Certificate Error");
            dialog.setMessage(message);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // proceed() lets this load continue past the certificate error.
                    handler.proceed();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel() stops this load.
                    handler.cancel();
                }
            });
            dialog.show();
        }

    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history. Only when there is no earlier page, or no
        // WebView, does it close the activity.
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
