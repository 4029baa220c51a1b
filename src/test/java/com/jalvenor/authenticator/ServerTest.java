/*
 * Robolectric tests of login, logout, the approval web page, notification replies and the
 * launch-time device id, run against an ApprovalServer on a free loopback port. Each test gets a
 * fresh server with the one user alice in domain CORP, stopped again after the test. The app's
 * network calls run as AsyncTasks, so after an action awaitTasks waits for the serial executor to
 * drain, then idles the main looper so the results reach the views. Session state is checked both
 * in "MyPrefsFile" (SESSION_TOKEN, IP_DNS, PROTOCOL, ALLOW_UNTRUSTED_SSL) and in the tokens,
 * device ids and replies the server records.
 */
package com.jalvenor.authenticator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvenor.authenticator.pin.LaunchActivity;
import com.jalvenor.authenticator.pin.LoginOuterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import approvalserver.ApprovalServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    /**
     * Replaced in the HTTPS test; stopServer stops whichever server is current.
     */
    private ApprovalServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApprovalServer();
        // CORP matches the domain that fillLogin always types.
        server.addUser("CORP", "alice", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the AsyncTasks queued so far, then runs what they post to the main thread. */
    private static void awaitTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in queue order, so the marker finishing means
        // every task queued before it has finished; get throws TimeoutException after 30 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(30, TimeUnit.SECONDS);
        // Runs what those tasks posted back, such as onPostExecute, which updates the views and
        // may queue further tasks.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The domain is always CORP; empty strings are passed to check the form's field errors.
     */
    private static void fillLogin(Activity a, String ip, String user, String password) {
        ((EditText) a.findViewById(R.id.input_IP)).setText(ip);
        ((EditText) a.findViewById(R.id.input_domain_name)).setText("CORP");
        ((EditText) a.findViewById(R.id.input_uname)).setText(user);
        ((EditText) a.findViewById(R.id.input_password)).setText(password);
    }

    private static void login(Activity a) throws Exception {
        a.findViewById(R.id.btn_login).performClick();
        // Awaited twice: the second wait covers a task queued while the first round's results ran,
        // such as the device id sent after a login.
        awaitTasks();
        awaitTasks();
    }

    private LoginOuterActivity loginScreen() {
        LoginOuterActivity a = Robolectric.buildActivity(LoginOuterActivity.class).setup().get();
        // Runs work the screen posted during setup before a test fills the form.
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /** Logs in through the app and returns the session token it saved. */
    private String loggedIn() throws Exception {
        LoginOuterActivity a = loginScreen();
        fillLogin(a, server.address(), "alice", "secret");
        login(a);
        // Null when the login did not succeed.
        return prefs.getString("SESSION_TOKEN", null);
    }

    /** Job 13: a good login saves the session, sends the device id and closes the screen. */
    @Test
    public void logIn() throws Exception {
        LoginOuterActivity a = loginScreen();
        assertEquals("Configure Server", text(a, R.id.toolbar_title));
        fillLogin(a, server.address(), "alice", "secret");
        login(a);

        assertEquals("Login Success !!!", ShadowToast.getTextOfLatestToast());
        String token = prefs.getString("SESSION_TOKEN", null);
        // The saved token is one the server issued.
        assertTrue(server.sessionTokens().contains(token));
        assertEquals(server.address(), prefs.getString("IP_DNS", null));
        assertEquals("http", prefs.getString("PROTOCOL", null));
        // The device id sent is empty here, but an entry under the new token shows the update call
        // was made with that session.
        assertEquals("", server.deviceIds.get(token));
        assertTrue(a.isFinishing());
        // The session token must not appear in any logged message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains(token));
    }

    @Test
    public void logInErrors() throws Exception {
        LoginOuterActivity a = loginScreen();
        // All fields empty: each field gets its own error.
        fillLogin(a, "", "", "");
        login(a);
        assertEquals("Enter User Name", ((EditText) a.findViewById(R.id.input_uname)).getError().toString());
        assertEquals("Enter Password", ((EditText) a.findViewById(R.id.input_password)).getError().toString());
        assertEquals("Enter IP/DNS", ((EditText) a.findViewById(R.id.input_IP)).getError().toString());

        fillLogin(a, server.address(), "alice", "wrong");
        login(a);
        // The server's LastErrorMessage is shown, no token is saved and the server opened no
        // session.
        assertEquals("Invalid domain, user name or password", text(a, R.id.errorText));
        assertNull(prefs.getString("SESSION_TOKEN", null));
        assertTrue(server.sessionTokens().isEmpty());

        // The address is taken before stopping, so the form points at a port that is no longer
        // served.
        String address = server.address();
        server.stop();
        fillLogin(a, address, "alice", "secret");
        login(a);
        // A failed connection shows a generic error and leaves the login screen open.
        assertEquals("Error while logging in.", text(a, R.id.errorText));
        assertFalse(a.isFinishing());
    }

    /** An untrusted certificate is refused until the user accepts it for this session. */
    @Test
    public void logInTrustingUntrustedCertificate() throws Exception {
        server.stop();
        // An HTTPS server with a self-signed certificate, which no client trusts, needs its user
        // added again.
        server = ApprovalServer.startHttps();
        server.addUser("CORP", "alice", "secret");
        LoginOuterActivity a = loginScreen();
        ((RadioButton) a.findViewById(R.id.radioHttps)).setChecked(true);
        fillLogin(a, server.address(), "alice", "secret");

        // The first attempt stops at a certificate dialog; declining it shows an error and saves
        // nothing.
        login(a);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SSL Certificate Error", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("SSL certificate authority not trusted", text(a, R.id.errorText));

        // Accepting the dialog lets the login go on, so its tasks are awaited after the click, as
        // in login.
        login(a);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        awaitTasks();
        awaitTasks();
        String token = prefs.getString("SESSION_TOKEN", null);
        assertTrue(server.sessionTokens().contains(token));
        // The trust is stored as the session token that accepted it, which ties it to that
        // session.
        assertEquals(token, prefs.getString("ALLOW_UNTRUSTED_SSL", null));
        assertEquals("https", prefs.getString("PROTOCOL", null));
        assertEquals("", server.deviceIds.get(token));
        assertTrue(a.isFinishing());

        // The trust ends with that session: the next login is asked again
        LoginOuterActivity b = loginScreen();
        ((RadioButton) b.findViewById(R.id.radioHttps)).setChecked(true);
        fillLogin(b, server.address(), "alice", "secret");
        // Only the certificate dialog is pending here, so the saved token is still the earlier
        // one.
        login(b);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(token, prefs.getString("SESSION_TOKEN", null));
    }

    /** Answers OK where the page's certificate error asks; true when the page then loads on. */
    private static boolean proceedsPastSslError(WebView page) {
        // An array, so the anonymous handler can set a value that the method reads afterwards.
        boolean[] proceeded = {false};
        // Only proceed is overridden, so the result shows whether the client let the page go on.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        // Gives the page's WebViewClient an untrusted-certificate error directly, with a
        // certificate built only to fill the SslError.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("CN=x", "CN=x", new Date(), new Date()), "https://127.0.0.1/page"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog, if shown, is accepted, so false means the page did not go on even after the
        // user agreed.
        if (dialog != null && dialog.isShowing())
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return proceeded[0];
    }

    /** The web pages block mixed content and pass a certificate error only for a session that trusted one. */
    @Test
    public void webPagesKeepCertificateChecks() {
        // The trusted token "old" differs from the session "token", so the earlier trust must not
        // apply.
        prefs.edit().putString("SESSION_TOKEN", "token").putString("ALLOW_UNTRUSTED_SSL", "old").commit();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.loadRaiseQueryFrag();
        shadowOf(getMainLooper()).idle();
        WebView query = dashboard.findViewById(R.id.webViewQuery);
        WebView url = Robolectric.buildActivity(LoadUrlActivity.class, new Intent().putExtra("weburl", "https://127.0.0.1/page"))
                .setup().get().findViewById(R.id.webView);
        for (WebView page : new WebView[]{query, url}) {
            // Both pages must refuse mixed content and stop at the certificate error.
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
            assertFalse(proceedsPastSslError(page));
        }
        // Once the trusted token equals the current session, both pages pass the error.
        prefs.edit().putString("ALLOW_UNTRUSTED_SSL", "token").commit();
        assertTrue(proceedsPastSslError(query));
        assertTrue(proceedsPastSslError(url));
    }

    /** Job 14: logging out clears the session once confirmed. */
    @Test
    public void logOut() {
        prefs.edit().putString("SESSION_TOKEN", "token").putString("ALLOW_UNTRUSTED_SSL", "token").commit();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        shadowOf(dashboard).clickMenuItem(R.id.logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to logout?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining the logout question keeps the session.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("token", prefs.getString("SESSION_TOKEN", null));

        shadowOf(dashboard).clickMenuItem(R.id.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming clears both the session token and the certificate trust tied to it.
        assertNull(prefs.getString("SESSION_TOKEN", null));
        assertNull(prefs.getString("ALLOW_UNTRUSTED_SSL", null));
    }

    /** Job 15: after a login asked for by the approval page, the page loads from the server. */
    @Test
    public void approvalPageAfterLogin() throws Exception {
        // CALLBACK "QUERY" tells the login in the dashboard to load the approval page once it
        // succeeds.
        prefs.edit().putString("CALLBACK", "QUERY").commit();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.loadLoginFrag();
        shadowOf(getMainLooper()).idle();
        fillLogin(dashboard, server.address(), "alice", "secret");
        login(dashboard);
        // A third wait, for the page lookup queued after the login and device-id calls.
        awaitTasks();

        WebView page = dashboard.findViewById(R.id.webViewQuery);
        // The loaded URL joins the saved protocol, the server address and the page path the server
        // returns for a valid session.
        assertEquals("http://" + server.address() + ApprovalServer.QUERY_PAGE, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void approvalPageErrors() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.loadRaiseQueryFrag();
        shadowOf(getMainLooper()).idle();
        // With no session saved, the error toast appears without waiting for any task.
        assertEquals("Sorry! Error loading Approval screen", ShadowToast.getTextOfLatestToast());

        // A token the server never issued makes it answer IsError "true", so the app shows an
        // error and loads no URL.
        prefs.edit().putString("SESSION_TOKEN", "unknown").putString("IP_DNS", server.address())
                .putString("PROTOCOL", "http").commit();
        dashboard.loadRaiseQueryFrag();
        shadowOf(getMainLooper()).idle();
        awaitTasks();
        assertEquals("Sorry! Error loading workflow tab", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) dashboard.findViewById(R.id.webViewQuery)).getLastLoadedUrl());
    }

    private SendResponseActivity replyScreen(String notifId) {
        Intent intent = new Intent().putExtra("messageTitle", "Approve leave?").putExtra("notifId", notifId)
                .putExtra("replyUrl", "http://" + server.address() + "/API/APP/APP003.asmx");
        return Robolectric.buildActivity(SendResponseActivity.class, intent).setup().get();
    }

    /** Job 12: Yes and No reach the server for that notification and session. */
    @Test
    public void replyToApproval() throws Exception {
        String token = loggedIn();
        // Each notification is registered to this session, so only its holder may answer.
        server.addNotification("41", token);
        server.addNotification("42", token);

        SendResponseActivity yes = replyScreen("41");
        yes.findViewById(R.id.yesButton).performClick();
        // The waiting status shows before the task has run.
        assertEquals("Waiting for server response ...", text(yes, R.id.networkRequestStatusTextView));
        awaitTasks();
        // Yes is sent as "1" and No as "0".
        assertEquals("1", server.replies.get("41"));
        assertEquals("Your response successfully recorded", text(yes, R.id.networkRequestStatusTextView));
        assertTrue(yes.isFinishing());

        SendResponseActivity no = replyScreen("42");
        no.findViewById(R.id.noButton).performClick();
        awaitTasks();
        assertEquals("0", server.replies.get("42"));
    }

    @Test
    public void replyErrors() throws Exception {
        SendResponseActivity notLoggedIn = replyScreen("41");
        // With no session saved, the status shows the error and both buttons are disabled.
        assertEquals("Error! User not logged in", text(notLoggedIn, R.id.networkRequestStatusTextView));
        assertFalse(notLoggedIn.findViewById(R.id.yesButton).isEnabled());
        assertFalse(notLoggedIn.findViewById(R.id.noButton).isEnabled());

        loggedIn();
        SendResponseActivity unknown = replyScreen("99");
        unknown.findViewById(R.id.yesButton).performClick();
        awaitTasks();
        TextView status = unknown.findViewById(R.id.networkRequestStatusTextView);
        // The server's message for an unregistered id is shown in red, the screen stays open and
        // no reply is recorded.
        assertEquals("Unknown notification 99", status.getText().toString());
        assertEquals(context.getColor(R.color.red), status.getCurrentTextColor());
        assertFalse(unknown.isFinishing());
        assertTrue(server.replies.isEmpty());
    }

    /** Job 1: a refreshed device id is sent to the saved server at launch. */
    @Test
    public void launchSendsRefreshedDeviceId() throws Exception {
        String token = loggedIn();
        // Device ids are cleared and the refresh flag is set, so only the launch can record one
        // again.
        server.deviceIds.clear();
        prefs.edit().putBoolean("FCM_TOKEN_REFRESHED", true).commit();

        Robolectric.buildActivity(LaunchActivity.class).setup();
        awaitTasks();
        assertEquals("", server.deviceIds.get(token));
        // The flag is removed once the id has been sent.
        assertFalse(prefs.contains("FCM_TOKEN_REFRESHED"));
        // Advances past the splash delay so its delayed start also runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
