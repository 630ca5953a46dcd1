/*
 * Checks where the splash screen routes the user, depending on the network and on the sign-in
 * stored in the app's table: no network, a valid token, an expired token the backend refreshes,
 * and a refresh the backend refuses. Each test gets its own Host and reaches the backend through
 * it, and routeFromSplash launches the splash and waits for the activity the test expects.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.selvitra.deeplog.activities.ConnectivityProblemActivity;
import com.selvitra.deeplog.activities.LoginActivity;
import com.selvitra.deeplog.activities.PairingActivity;
import com.selvitra.deeplog.activities.SplashScreenActivity;
import com.selvitra.deeplog.host.BackendStandIn;
import com.selvitra.deeplog.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private BackendStandIn backend;
    private Host host;

    @Before
    public void setUp() {
        host = new Host(false);
        backend = host.backend;
    }

    /**
     * Returns whatever runUntil yields, so each test checks its type to learn which route was
     * taken.
     */
    private Activity routeFromSplash(Class<? extends Activity> expected) {
        host.launch(SplashScreenActivity.class);
        return host.runUntil(expected);
    }

    @Test
    public void withoutNetworkShowsTheConnectivityScreen() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network set through Robolectric's shadow makes the app see no connection
        // at all.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertTrue(routeFromSplash(ConnectivityProblemActivity.class) instanceof ConnectivityProblemActivity);
    }

    @Test
    public void withAValidTokenOpensPairing() throws Exception {
        JSONObject issued = backend.issueTokens("demo");
        // Stored with the expiry the backend issued, which lies in the future, so no refresh is
        // needed.
        StoredSignIn.store(host.app, issued, issued.getLong("token_expire"));

        assertTrue(routeFromSplash(PairingActivity.class) instanceof PairingActivity);
    }

    @Test
    public void withAnExpiredTokenRefreshesItThenOpensPairing() throws Exception {
        JSONObject issued = backend.issueTokens("demo");
        // The expiry is 10 seconds in the past, so the splash must refresh; the new token must
        // differ from the issued one and expire later than now.
        StoredSignIn.store(host.app, issued, StoredSignIn.now() - 10);

        assertTrue(routeFromSplash(PairingActivity.class) instanceof PairingActivity);
        assertNotEquals(issued.getString("token"), StoredSignIn.read(host.app).token);
        assertTrue(StoredSignIn.read(host.app).token_expire > StoredSignIn.now());
    }

    @Test
    public void aRefusedRefreshOpensSignIn() {
        // A refresh token the backend never issued, on an expired sign-in, so the refresh is
        // refused and only the sign-in screen is left.
        StoredSignIn.store(host.app, "old-token", "refresh-token-never-issued", StoredSignIn.now() - 10);

        assertTrue(routeFromSplash(LoginActivity.class) instanceof LoginActivity);
    }
}
