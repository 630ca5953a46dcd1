/*
 * Checks that a request answered 401 refreshes the access token and is sent again. The stored
 * sign-in holds an access token the backend does not know but a refresh token it issued.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.selvitra.deeplog.activities.PairingActivity;
import com.selvitra.deeplog.host.BackendStandIn;
import com.selvitra.deeplog.host.Host;
import com.selvitra.deeplog.managers.DataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    @Test
    public void aRequestAnswered401RefreshesTheTokenAndIsSentAgain() throws Exception {
        Host host = new Host(false);
        BackendStandIn backend = host.backend;
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject issued = backend.issueTokens("demo");
        // valid for the app, unknown to the backend
        StoredSignIn.store(host.app, "token-the-backend-forgot", issued.getString("refresh_token"), StoredSignIn.now() + 3600);

        // Pairing fetches the device list, so that request carries the unknown token and is
        // answered 401.
        host.launch(PairingActivity.class);

        // Two devices arrive only if the retried request succeeded; runUntil returns false after
        // 10 seconds otherwise.
        assertTrue(host.runUntil(() -> DataManager.getInstance(host.app).devices.size() == 2, Duration.ofSeconds(10)));
        // The refresh replaced the stored access token with a new one.
        assertNotEquals("token-the-backend-forgot", StoredSignIn.read(host.app).token);
        // pairing asks for the devices twice; neither refresh sends the user to sign-in
        host.run(Duration.ofSeconds(1));
        assertTrue(host.current() instanceof PairingActivity);
    }
}
