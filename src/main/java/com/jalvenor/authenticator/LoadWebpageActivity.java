/*
 * Shows one of the bundled HTML pages from the app's assets in a WebView under a toolbar with a
 * back button. onCreate reads a page key and a title from the launching Intent and sets up the
 * toolbar. It then enables DOM storage, JavaScript, zoom and automatic image loading, maps the key
 * to an asset path and loads it. LocalWebViewClient is the client installed on the view, while
 * JalvenorWebViewClient defines in-view navigation and a prompt for certificate errors.
 */
package com.jalvenor.authenticator;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

public class LoadWebpageActivity extends AppCompatActivity {

    ImageButton ibBack;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_webpage);

        Toolbar toolbar = findViewById(R.id.toolbar_lightactionbar);
        toolbar.setTitle("");

        // Both extras come from the Intent that started this screen. The key must be non-null,
        // because the switch below throws NullPointerException on a null String.
        String key = getIntent().getStringExtra("EXTRA_WEBPAGE_KEY");
        String title = getIntent().getStringExtra("EXTRA_WEBPAGE_TITLE");

        TextView tvTitle = toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText(title);

        this.ibBack = toolbar.findViewById(R.id.button_jalvenor_back);
        this.ibBack.setVisibility(View.VISIBLE);
        // Back just finishes this activity, returning to the screen that launched it.
        this.ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadWebpageActivity.this.finish();
            }
        });

        setSupportActionBar(toolbar);

        this.webView = findViewById(R.id.wv_url);

        this.webView.getSettings().setDomStorageEnabled(true);

        // setMixedContentMode exists only from API 21 (Lollipop), so older devices skip this call.
        // ALWAYS_ALLOW lets a secure page load insecure subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        this.webView.getSettings().setLoadsImagesAutomatically(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The WebView uses this client, which leaves every link to the default WebViewClient
        // decision.
        this.webView.setWebViewClient(new LocalWebViewClient());

        String asset = "file:///android_asset/";
        String host = "info-help/index.htm";

        switch (key) {
            case "thirdParty" :
                host = "info-third-party/index.html";
                break;

            case "help" :
                host = "info-help/index.html";
                break;

            case "about" :
                host = "info-about/index.html";
                break;
        }

        this.webView.loadUrl(asset + host);
    }

    /**
     * Passes every navigation request to the base WebViewClient, so links are handled as the
     * default behaviour decides.
     */
    private class LocalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * Keeps navigation inside the WebView and asks the user what to do about certificate errors.
     */
    private class JalvenorWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // Builds a message from the primary SSL error and keeps a generic text for codes not
            // listed, then shows a dialog. OK calls handler.proceed() to continue loading, and
            // Cancel calls handler.cancel() to stop it.
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(LoadWebpageActivity.this);
            String message = "SSL Certificate error.";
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
            message += " Do you want to continue anyway?";

            final android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.setTitle("SSL Certificate Error");
            dialog.setMessage(message);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            dialog.show();
        }

    }
}
