/*
 * Robolectric tests of PIN set-up and entry on PinActivity, of the fingerprint screen and
 * FingerprintHandler, and of the screens opened from notification actions. The helpers build a
 * PinActivity with a screen type, type digits into its Pinview, press proceed and read what was
 * started. PIN checks read the toast text, the toolbar title and the MPIN key in "MyPrefsFile".
 * Fingerprint checks drive Robolectric's shadow FingerprintManager, whose fail and succeed calls
 * reach the activity's callback.
 */
package com.jalvenor.authenticator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.goodiebag.pinview.Pinview;
import com.jalvenor.authenticator.pin.FingerPrintActivity;
import com.jalvenor.authenticator.pin.FingerprintHandler;
import com.jalvenor.authenticator.pin.PinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

    /**
     * Writes no preferences: the ENTER_MPIN test saves MPIN itself before building the screen.
     */
    private static PinActivity pinScreen(String type) {
        return Robolectric.buildActivity(PinActivity.class,
                new Intent().putExtra("com.jalvenor.mobileapp.mpinScreenType", type)).setup().get();
    }

    private static void type(PinActivity pin, String digits) {
        ((Pinview) pin.findViewById(R.id.pinview)).setText(digits);
    }

    private static void proceed(PinActivity pin) {
        pin.findViewById(R.id.proceedButton).performClick();
        // Idling the main looper runs work the click handler posted, so titles, field contents and
        // toasts have settled before the asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Gives null when nothing was started, so a caller can compare the result with a class
        // name without a null check.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Job 2: a PIN typed twice is saved and opens the dashboard. */
    @Test
    public void setUpPin() {
        PinActivity pin = pinScreen("CONFIGURE_MPIN");
        type(pin, "1234");
        // The proceed button shows once four digits are in.
        assertTrue(pin.findViewById(R.id.proceedButton).isShown());
        proceed(pin);
        // The first valid entry moves to a confirm step: the title changes, the field is cleared
        // and proceed hides until digits are typed again.
        assertEquals(context.getString(R.string.TITLE_CONFIRM_PIN), title(pin));
        assertEquals("", ((Pinview) pin.findViewById(R.id.pinview)).getValue());
        assertEquals(View.GONE, pin.findViewById(R.id.proceedButton).getVisibility());

        type(pin, "1234");
        proceed(pin);
        // The PIN is saved only after the confirmation matches.
        assertEquals("1234", prefs.getString("MPIN", null));
        assertTrue(pin.isFinishing());
        assertEquals(DashboardActivity.class.getName(), started(pin));
    }

    @Test
    public void setUpPinErrorsAndBack() {
        PinActivity pin = pinScreen("CONFIGURE_MPIN");
        // Two digits are refused with a toast, and the screen stays on the first step.
        type(pin, "12");
        proceed(pin);
        assertEquals("Please enter a 4-digit PIN", ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.TITLE_CONFIG_PIN), title(pin));

        type(pin, "1234");
        proceed(pin);
        type(pin, "9999");
        proceed(pin);
        assertEquals("PINs don't match !!!", ShadowToast.getTextOfLatestToast());
        // A mismatched confirmation saves nothing.
        assertFalse(prefs.contains("MPIN"));

        // Back on the confirm step goes back to the first step with the first PIN, "1234",
        // restored, instead of closing the screen.
        pin.onBackPressed();
        assertEquals(context.getString(R.string.TITLE_CONFIG_PIN), title(pin));
        assertEquals("1234", ((Pinview) pin.findViewById(R.id.pinview)).getValue());
        assertTrue(pin.findViewById(R.id.proceedButton).isShown());
        assertFalse(pin.isFinishing());
    }

    /** Job 3: the saved PIN unlocks the dashboard; another is refused. */
    @Test
    public void unlockWithPin() {
        prefs.edit().putString("MPIN", "1234").commit();
        PinActivity pin = pinScreen("ENTER_MPIN");
        assertEquals(context.getString(R.string.TITLE_ENTER_PIN), title(pin));
        // A wrong PIN gives a toast and the screen stays open for another try.
        type(pin, "0000");
        proceed(pin);
        assertEquals("Wrong PIN !!!", ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());

        type(pin, "1234");
        proceed(pin);
        assertTrue(pin.isFinishing());
        // The right PIN closes the screen and opens the dashboard.
        assertEquals(DashboardActivity.class.getName(), started(pin));
    }

    /** Job 4: the touch-id button opens the fingerprint screen; the sensor's read decides. */
    @Test
    public void unlockWithFingerprint() {
        PinActivity pin = pinScreen("CONFIGURE_MPIN");
        pin.findViewById(R.id.touchIdBuutton).performClick();
        Intent next = shadowOf(pin).getNextStartedActivity();
        assertEquals(FingerPrintActivity.class.getName(), next.getComponent().getClassName());

        // The permission, detected hardware and one enrolled fingerprint are set before the
        // activity is built, so the sensor is ready when the screen starts.
        shadowOf(context).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        FingerPrintActivity finger = Robolectric.buildActivity(FingerPrintActivity.class, next).setup().get();

        sensor.authenticationFails();
        // The callback's toast is posted to the main looper, so it is idled before reading the
        // toast.
        shadowOf(getMainLooper()).idle();
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());
        assertFalse(finger.isFinishing());

        sensor.authenticationSucceeds();
        shadowOf(getMainLooper()).idle();
        assertEquals("Successfully Scanned !!", ShadowToast.getTextOfLatestToast());
        // A successful read saves FPRINT as "TRUE", the key LaunchTest relies on to route a launch
        // to this screen.
        assertEquals("TRUE", prefs.getString("FPRINT", null));
        assertTrue(finger.isFinishing());
        assertEquals(DashboardActivity.class.getName(), started(finger));
    }

    /** A successful read opens the screen of the notification it was started for. */
    @Test
    public void fingerprintRoutesByMessageType() {
        // Each row pairs a message type with the screen a successful read should open.
        String[][] routes = {{"1", ReadNotifActivity.class.getName()}, {"2", SendResponseActivity.class.getName()},
                {"3", LoadUrlActivity.class.getName()}};
        for (String[] route : routes) {
            // A plain Activity hosts the handler so its routing is tested apart from
            // FingerPrintActivity; a new one each round keeps started intents and finishing state
            // apart.
            Activity finger = Robolectric.buildActivity(Activity.class).setup().get();
            Intent source = new Intent().putExtra(FcmMessagingService.KEY_MSG_TYPE, route[0])
                    .putExtra("messageTitle", "Title").putExtra("notifId", "7").putExtra("weburl", "http://x/");
            // The authentication result is passed as null; the extras on the source intent pick
            // the screen.
            new FingerprintHandler(finger, source).onAuthenticationSucceeded(null);
            Intent next = shadowOf(finger).getNextStartedActivity();
            assertEquals(route[1], next.getComponent().getClassName());
            assertTrue(finger.isFinishing());
        }
        Activity finger = Robolectric.buildActivity(Activity.class).setup().get();
        // On an error the toast joins "Authentication error" and the error message with a newline,
        // and nothing is started.
        new FingerprintHandler(finger, new Intent()).onAuthenticationError(7, "Too many attempts");
        shadowOf(getMainLooper()).idle();
        assertEquals("Authentication error\nToo many attempts", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(finger).getNextStartedActivity());
    }

    /** Job 16: the notification action screens open and clear the notification. */
    @Test
    public void notificationActionScreens() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Class<? extends Activity> screen : new Class[]{Approve_Activity.class, Reject_Activity.class}) {
            // A notification is posted under FcmMessagingService.NOTIFICATION_ID before each
            // screen, so a count of zero shows the screen cancelled it.
            manager.notify(FcmMessagingService.NOTIFICATION_ID, new Notification());
            Activity a = Robolectric.buildActivity(screen).setup().get();
            assertEquals(0, shadowOf(manager).size());
            // A child under the content view shows the screen set a layout.
            assertTrue(((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
        }
        Activity reply = Robolectric.buildActivity(Reply_Activity.class).setup().get();
        assertTrue(((android.view.ViewGroup) reply.findViewById(android.R.id.content)).getChildCount() > 0);
    }
}
