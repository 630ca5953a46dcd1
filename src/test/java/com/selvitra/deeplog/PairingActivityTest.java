/*
 * Runs pairing against the device and backend the host provides: a full pairing that reads the
 * configuration, a pairing key the backend does not know, leaving before the connection starts,
 * and a user whose list lacks the advertiser. Device traffic is checked through the ops the device
 * recorded.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitra.deeplog.activities.PairingActivity;
import com.selvitra.deeplog.managers.BleManager;
import com.selvitra.deeplog.managers.DataManager;
import com.selvitra.deeplog.models.device.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {

    @Test
    public void pairsWithTheListedDeviceThenOpensTheLiveReadings() throws Exception {
        PairedApp paired = new PairedApp();
        paired.pair();

        // The list records every op the device received, in order; op 1 is the authentication
        // request.
        assertEquals(java.util.Arrays.asList(1, 2, 4, 4), paired.device.requests);
        BleManager bleManager = paired.bleManager();
        assertEquals(BleManager.CONNECTION_STATE_CONNECTED, bleManager.connection_state);
        Configuration configuration = bleManager.device.configuration;
        assertEquals("1.4", configuration.fw_version);
        assertEquals(3, configuration.inputs_ain.size());
        // advanced configuration, read for firmware above 1.3
        assertEquals(8.5, configuration.inputs_ain.get(0).events.get(0).threshold, 0);
    }

    @Test
    public void aRefusedPairingKeyShowsTheProblemAndDisconnects() throws Exception {
        PairedApp paired = new PairedApp();
        // The device now presents a key other than the one the backend holds for it, so
        // authentication fails.
        paired.device.state.put("pairing_key", "not-the-key-the-backend-knows");
        Activity pairing = paired.startPairing();

        // Waits up to 20 seconds for the authentication request and the disconnect that follows
        // it.
        assertTrue(paired.host.runUntil(() -> paired.device.requests.contains(1)
                && paired.bleManager().connection_state == BleManager.CONNECTION_STATE_DISCONNECTED, Duration.ofSeconds(20)));
        paired.host.run(Duration.ofSeconds(1));
        TextView problem = pairing.findViewById(R.id.problem_text_view);
        // A translation of 0 means the problem text has reached its resting position.
        assertEquals(0f, problem.getTranslationY(), 0);
        // the message reads across the screen, beside a picture that shows
        assertEquals(pairing.getWindow().getDecorView().getWidth(), problem.getWidth());
        assertTrue(problem.getLineCount() <= 2);
        assertNotNull(((ImageView) pairing.findViewById(R.id.image)).getDrawable());
        // No op 2 follows the refused key, and the screen stays on pairing.
        assertFalse(paired.device.requests.contains(2));
        assertTrue(paired.host.current() instanceof PairingActivity);
    }

    @Test
    public void leavingBeforeTheConnectionStartsConnectsToNothing() throws Exception {
        PairedApp paired = new PairedApp();
        paired.startPairing();
        assertTrue(paired.host.runUntil(() -> DataManager.getInstance(paired.host.app).devices.size() == 2, Duration.ofSeconds(10)));
        // Leaving one second after the list arrives, then waiting six seconds, must neither send a
        // request nor leave a connection open.
        paired.host.run(Duration.ofSeconds(1));
        paired.host.leaveApp();
        paired.host.run(Duration.ofSeconds(6));

        assertTrue(paired.device.requests.isEmpty());
        assertEquals(BleManager.CONNECTION_STATE_DISCONNECTED, paired.bleManager().connection_state);
    }

    @Test
    public void anAdvertiserNotInTheUsersListIsIgnored() throws Exception {
        // The device list for "operator" lacks the advertising device, so ten seconds of pairing
        // connect to nothing.
        PairedApp paired = new PairedApp("operator");
        paired.startPairing();
        paired.host.run(Duration.ofSeconds(10));

        assertTrue(paired.device.requests.isEmpty());
        assertEquals(BleManager.CONNECTION_STATE_DISCONNECTED, paired.bleManager().connection_state);
    }
}
