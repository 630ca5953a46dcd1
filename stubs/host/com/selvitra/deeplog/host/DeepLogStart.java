package com.selvitra.deeplog.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.selvitra.deeplog.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: runs the app as Android would, on Robolectric (see Host), from the launcher screen,
 * with the backend and a DeepLog device nearby (BackendStandIn, DeviceStandIn), and prints each
 * screen it reaches. Run it with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLogStart {

    @Test
    public void start() {
        Host host = new Host(true);
        // the user allows the location permission when asked
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceStandIn.start(host.app);
        host.launch(SplashScreenActivity.class);
        host.run(Duration.ofSeconds(5));
    }
}
