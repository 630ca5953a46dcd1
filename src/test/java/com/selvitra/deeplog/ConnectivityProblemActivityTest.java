package com.selvitra.deeplog;

import static org.junit.Assert.assertTrue;

import com.selvitra.deeplog.activities.ConnectivityProblemActivity;
import com.selvitra.deeplog.activities.SplashScreenActivity;
import com.selvitra.deeplog.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ConnectivityProblemActivityTest {

    @Test
    public void onceThePingAnswersItGoesBackToTheSplash() {
        Host host = new Host(false);
        host.launch(ConnectivityProblemActivity.class);

        assertTrue(host.runUntil(SplashScreenActivity.class) instanceof SplashScreenActivity);
    }
}
