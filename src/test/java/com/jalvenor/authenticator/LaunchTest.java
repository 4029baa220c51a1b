/*
 * Robolectric tests of the route that LaunchActivity takes after its splash, chosen from keys
 * saved in the "MyPrefsFile" preferences and from notification extras on its start intent. Each
 * test writes keys such as MPIN, FPRINT and SESSION_TOKEN, runs the splash through afterSplash,
 * and reads the intent the splash started from the activity's shadow. Most checks then build that
 * next screen from the same intent, to show the extras reached it and drive its view. Keys written
 * within one test build up, so a later step sees every key an earlier step saved.
 */
package com.jalvenor.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.webkit.WebView;
import android.widget.TextView;

import com.goodiebag.pinview.Pinview;
import com.jalvenor.authenticator.pin.FingerPrintActivity;
import com.jalvenor.authenticator.pin.LaunchActivity;
import com.jalvenor.authenticator.pin.PinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads, so a key put here decides the route; Robolectric
     * gives each test a fresh application, so keys do not carry into the next test.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

    /** Runs the splash of LaunchActivity started with this intent; returns the screen it opens. */
    private static Intent afterSplash(Intent launch) {
        Activity splash = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // The splash does not start its next screen at once; advancing the paused main looper's
        // clock by one second runs its delayed work.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Returns and consumes the oldest started intent not yet read, so each afterSplash call
        // sees only the screen its own splash opened.
        return shadowOf(splash).getNextStartedActivity();
    }

    private static Intent notification(String type) {
        // Mirrors a pushed message: type picks the screen ("1" read, "2" respond, "3" URL, as
        // notificationOpensItsScreen shows) and the other extras are what those screens read.
        return new Intent().putExtra(FcmMessagingService.KEY_MSG_TYPE, type).putExtra("messageTitle", "Approve leave?")
                .putExtra("replyUrl", "http://127.0.0.1:1/API/APP/APP003.asmx").putExtra("notifId", "42")
                .putExtra("weburl", "http://127.0.0.1:1/page");
    }

    /** Job 1: the manifest's launcher shows the splash, then asks to set up a PIN. */
    @Test
    public void launcherOpensPinSetUpAfterSplash() throws Exception {
        // Saved so the test can check that the launch clears it.
        prefs.edit().putString("CALLBACK", "QUERY").commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolves the launcher named in the merged manifest instead of naming LaunchActivity, so
        // this fails if the launcher entry points elsewhere; asSubclass throws if that class is
        // not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        // Nothing has started before the looper is advanced: the splash is still showing.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
        // With neither MPIN nor FPRINT saved, the PIN screen opens in CONFIGURE_MPIN mode.
        assertEquals("CONFIGURE_MPIN", next.getStringExtra("com.jalvenor.mobileapp.mpinScreenType"));
        assertFalse(prefs.contains("CALLBACK"));

        PinActivity pin = Robolectric.buildActivity(PinActivity.class, next).setup().get();
        assertEquals(context.getString(R.string.TITLE_CONFIG_PIN),
                ((TextView) pin.findViewById(R.id.toolbar_title)).getText().toString());
        // The configure screen offers the fingerprint as an alternative; the ENTER_MPIN screen
        // hides it.
        assertTrue(pin.findViewById(R.id.touchIdBuutton).isShown());
        assertTrue(pin.findViewById(R.id.orTextView).isShown());
    }

    /** A saved PIN is asked for with its digits masked; a fingerprint alone opens its screen. */
    @Test
    public void launchRoutesToSavedLock() {
        prefs.edit().putString("FPRINT", "TRUE").commit();
        // With only FPRINT saved as "TRUE", the splash opens the fingerprint screen.
        assertEquals(FingerPrintActivity.class.getName(), afterSplash(new Intent()).getComponent().getClassName());

        // FPRINT is still "TRUE" here, so this step shows that a saved PIN wins when both locks
        // are saved.
        prefs.edit().putString("MPIN", "1234").commit();
        Intent next = afterSplash(new Intent());
        assertEquals("ENTER_MPIN", next.getStringExtra("com.jalvenor.mobileapp.mpinScreenType"));
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, next).setup().get();
        // A Pinview whose transformation is a PasswordTransformationMethod shows typed digits
        // masked.
        assertTrue(((Pinview) pin.findViewById(R.id.pinview)).getTransformationMethod() instanceof PasswordTransformationMethod);
        assertFalse(pin.findViewById(R.id.touchIdBuutton).isShown());
    }

    /** Job 11: logged in with no lock, a notification opens its screen directly. */
    @Test
    public void notificationOpensItsScreen() {
        // A session token with no MPIN or FPRINT lets a notification go straight to its screen.
        prefs.edit().putString("SESSION_TOKEN", "token").commit();

        Intent read = afterSplash(notification("1"));
        assertEquals(ReadNotifActivity.class.getName(), read.getComponent().getClassName());
        ReadNotifActivity readNotif = Robolectric.buildActivity(ReadNotifActivity.class, read).setup().get();
        assertEquals("Approve leave?", ((TextView) readNotif.findViewById(R.id.messageTitleTextView)).getText().toString());
        readNotif.findViewById(R.id.okButton).performClick();
        // OK closes the read screen.
        assertTrue(readNotif.isFinishing());

        Intent respond = afterSplash(notification("2"));
        assertEquals(SendResponseActivity.class.getName(), respond.getComponent().getClassName());
        // The notification id is carried onto the response screen.
        assertEquals("42", respond.getStringExtra("notifId"));
        SendResponseActivity send = Robolectric.buildActivity(SendResponseActivity.class, respond).setup().get();
        assertEquals("Approve leave?", ((TextView) send.findViewById(R.id.messageTitleTextView)).getText().toString());
        // Yes is enabled because a session token is saved; ServerTest shows it disabled without
        // one.
        assertTrue(send.findViewById(R.id.yesButton).isEnabled());

        Intent url = afterSplash(notification("3"));
        assertEquals(LoadUrlActivity.class.getName(), url.getComponent().getClassName());
        LoadUrlActivity load = Robolectric.buildActivity(LoadUrlActivity.class, url).setup().get();
        // The WebView shadow records the URL passed to loadUrl, so no page is fetched.
        assertEquals("http://127.0.0.1:1/page", shadowOf((WebView) load.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** A notification goes through the saved lock first, and is ignored when not logged in. */
    @Test
    public void notificationGoesThroughLock() {
        prefs.edit().putString("MPIN", "1234").commit();
        // A PIN is saved but no session token, so the PIN screen opens as on a plain launch.
        Intent pin = afterSplash(notification("2"));
        assertEquals(PinActivity.class.getName(), pin.getComponent().getClassName());
        // Without a session, the notification's extras are dropped rather than carried to the PIN
        // screen.
        assertNull(pin.getStringExtra(FcmMessagingService.KEY_MSG_TYPE));

        prefs.edit().putString("SESSION_TOKEN", "token").commit();
        pin = afterSplash(notification("2"));
        assertEquals("ENTER_MPIN", pin.getStringExtra("com.jalvenor.mobileapp.mpinScreenType"));
        // Once logged in, the notification extras ride along on the PIN screen's intent.
        assertEquals("2", pin.getStringExtra(FcmMessagingService.KEY_MSG_TYPE));
        assertEquals("http://127.0.0.1:1/API/APP/APP003.asmx", pin.getStringExtra("replyUrl"));

        PinActivity pinActivity = Robolectric.buildActivity(PinActivity.class, pin).setup().get();
        ((Pinview) pinActivity.findViewById(R.id.pinview)).setText("1234");
        // The right PIN forwards to the notification's own screen instead of the dashboard.
        pinActivity.findViewById(R.id.proceedButton).performClick();
        Intent send = shadowOf(pinActivity).getNextStartedActivity();
        assertEquals(SendResponseActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("42", send.getStringExtra("notifId"));

        // Swaps the PIN lock for the fingerprint lock; the fingerprint screen also receives the
        // notification extras.
        prefs.edit().remove("MPIN").putString("FPRINT", "TRUE").commit();
        Intent finger = afterSplash(notification("3"));
        assertEquals(FingerPrintActivity.class.getName(), finger.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/page", finger.getStringExtra("weburl"));
    }
}
