package com.selvitra.deeplog.host;

import com.selvitra.deeplog.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: runs the app as Android would, on Robolectric (see Host), from the launcher screen,
 * and prints each screen it reaches. Run it with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLogStart {

    @Test
    public void start() {
        Host host = new Host(true);
        host.launch(SplashScreenActivity.class);
        host.run(Duration.ofSeconds(5));
    }
}
