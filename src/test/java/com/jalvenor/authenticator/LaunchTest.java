package com.jalvenor.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.jalvenor.authenticator.pin.PinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Job 1: the manifest's launcher shows the splash, then asks to set up a PIN. */
    @Test
    public void launcherOpensPinSetUpAfterSplash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CONFIGURE_MPIN", next.getStringExtra("com.jalvenor.mobileapp.mpinScreenType"));

        PinActivity pin = Robolectric.buildActivity(PinActivity.class, next).setup().get();
        assertEquals(context.getString(R.string.TITLE_CONFIG_PIN),
                ((TextView) pin.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
