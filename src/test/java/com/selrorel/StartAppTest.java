/*
 * Checks a cold start: setup of StartActivity starts UploadIntentService, and once the main looper
 * has run it opens WIFIMainActivity and finishes. The home screen then shows the device model as
 * the user name.
 */
package com.selrorel;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.selrorel.service.UploadIntentService;
import com.selrorel.sharing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: the launcher activity, then the home screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherOpensHomeWithDefaultUserName() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // getNextStartedService pops the application's queue of started services, so the first one
        // after setup must be the upload service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadIntentService.class.getName(), service.getComponent().getClassName());

        // no ad ever comes, so the splash goes on to the home screen
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(start).getNextStartedActivity();
        assertEquals(WIFIMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(start.isFinishing());

        WIFIMainActivity main = Robolectric.buildActivity(WIFIMainActivity.class, home).setup().get();
        // With no name saved, the name shown is Build.MODEL.
        assertEquals(Build.MODEL, ((TextView) main.findViewById(R.id.user_name)).getText().toString());
    }
}
