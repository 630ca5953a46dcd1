/*
 * Checks that the connectivity problem screen returns to the splash once a network comes up, and
 * that only a single sign-in screen is left on the stack afterwards.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selvitra.deeplog.activities.ConnectivityProblemActivity;
import com.selvitra.deeplog.activities.LoginActivity;
import com.selvitra.deeplog.activities.SplashScreenActivity;
import com.selvitra.deeplog.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class ConnectivityProblemActivityTest {

    @Test
    public void onceThePingAnswersItGoesBackToTheSplash() {
        Host host = new Host(false);
        host.launch(ConnectivityProblemActivity.class);
        // as Android does for a callback registered while a network is up
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each registered network callback is told that the active network is available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }

        assertTrue(host.runUntil(SplashScreenActivity.class) instanceof SplashScreenActivity);
        // one splash, so one sign-in screen: back from it leaves the app
        assertTrue(host.runUntil(LoginActivity.class) instanceof LoginActivity);
        // Back from the sign-in screen ends with no current activity, so neither the problem
        // screen nor a second splash stayed beneath it.
        host.current().onBackPressed();
        host.run(Duration.ofSeconds(1));
        assertNull(host.current());
    }
}
