/*
 * Signs in through the login screen's fields and button, checking the messages the button shows
 * for empty fields and wrong credentials. With right credentials, it checks that the tokens are
 * stored and that pairing opens and fetches the device list.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.selvitra.deeplog.activities.LoginActivity;
import com.selvitra.deeplog.activities.PairingActivity;
import com.selvitra.deeplog.host.Host;
import com.selvitra.deeplog.managers.DataManager;
import com.selvitra.deeplog.models.Authentication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Host host;
    private Activity login;

    @Before
    public void setUp() {
        host = new Host(false);
        // Location is granted up front, so pairing, reached after a right sign-in, does not stop
        // at the permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        login = host.launch(LoginActivity.class);
    }

    /**
     * Fills both fields, presses the button and waits up to 10 seconds until the screen finishes
     * or the button's text leaves the sign-in label, then returns that text; this covers field
     * errors and server answers alike.
     */
    private String signIn(String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        Button button = login.findViewById(R.id.login_button);
        button.performClick();
        String signInLabel = login.getString(R.string.sign_in);
        host.runUntil(() -> login.isFinishing() || !button.getText().toString().equals(signInLabel), Duration.ofSeconds(10));
        return button.getText().toString();
    }

    @Test
    public void anEmptyFieldShowsItsMessageOnTheButton() {
        assertEquals(login.getString(R.string.username_empty), signIn("", "deeplog"));
        assertEquals(login.getString(R.string.password_empty), signIn("demo", ""));
    }

    @Test
    public void wrongCredentialsShowTheWrongCredentialsMessage() {
        assertEquals(login.getString(R.string.username_or_password_wrong), signIn("demo", "not-the-password"));
        assertFalse(login.isFinishing());
        // the fields and the button with its message span the screen
        assertEquals(login.getWindow().getDecorView().getWidth(), login.findViewById(R.id.login_button).getWidth());
    }

    @Test
    public void rightCredentialsStoreTheTokensAndPairingFetchesTheDevices() {
        signIn("demo", "deeplog");

        assertTrue(host.runUntil(PairingActivity.class) instanceof PairingActivity);
        Authentication stored = StoredSignIn.read(host.app);
        assertEquals("demo", stored.username);
        // A right sign-in stores the user name, a non-empty token and an expiry after now.
        assertFalse(stored.token.isEmpty());
        assertTrue(stored.token_expire > StoredSignIn.now());
        // The device list comes from the backend using the stored token; "demo" has two devices.
        assertTrue(host.runUntil(() -> DataManager.getInstance(host.app).devices.size() == 2, Duration.ofSeconds(10)));
    }
}
