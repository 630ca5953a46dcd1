/*
 * Launches the splash screen with no sign-in stored and checks that it ends on the sign-in screen,
 * with the username and password fields shown and the sign-in label as the first visible text that
 * Host.visibleTexts finds in the login button.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selvitra.deeplog.activities.LoginActivity;
import com.selvitra.deeplog.activities.SplashScreenActivity;
import com.selvitra.deeplog.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashWithoutStoredSignInOpensTheSignInScreen() {
        Host host = new Host(false);
        host.launch(SplashScreenActivity.class);
        Activity login = host.runUntil(LoginActivity.class);

        assertTrue(login instanceof LoginActivity);
        assertTrue(login.findViewById(R.id.username).isShown());
        assertTrue(login.findViewById(R.id.password).isShown());
        assertEquals(login.getString(R.string.sign_in), Host.visibleTexts(login.findViewById(R.id.login_button)).get(0));
    }
}
