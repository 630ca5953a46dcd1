/*
 * Checks the live-readings screen after a full pairing. It covers one row per input, showing names
 * before the first reading and values after each op 6 request, the disconnect and logout menu
 * items, and back pressed on a device that leaves op 11 unanswered.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.selvitra.deeplog.activities.LoginActivity;
import com.selvitra.deeplog.activities.PairingActivity;
import com.selvitra.deeplog.activities.RealTimeMeasurementsActivity;
import com.selvitra.deeplog.activities.SplashScreenActivity;
import com.selvitra.deeplog.host.Host;
import com.selvitra.deeplog.managers.BleManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RealTimeMeasurementsActivityTest {

    /**
     * Rows are found by these bases OR'd with the input's index, so analog rows start at 0x10000
     * and digital rows at 0x10100; indices must stay below 0x100, or the two ranges meet.
     */
    private static final int AIN_VIEW_ID = 0x10000;
    private static final int DIN_VIEW_ID = 0x10100;

    private PairedApp paired;
    private RealTimeMeasurementsActivity readings;

    @Before
    public void setUp() throws Exception {
        paired = new PairedApp();
        readings = paired.pair();
    }

    /**
     * Joins the texts shown in a row with " | ", so a row before any reading shows only the input
     * name.
     */
    private String row(int id) {
        return String.join(" | ", Host.visibleTexts(readings.findViewById(id)));
    }

    /**
     * How many times the device received the given op.
     */
    private int requests(int op) {
        return Collections.frequency(paired.device.requests, op);
    }

    @Test
    public void showsARowPerInputAndTheValuesOfEachReading() {
        assertEquals("Door", row(DIN_VIEW_ID | 0));
        assertEquals("Input 2", row(AIN_VIEW_ID | 1));
        // The third analog input's name is drawn in the disabled colour.
        TextView disabledName = readings.findViewById(AIN_VIEW_ID | 2).findViewById(R.id.input_name);
        assertEquals(readings.getColor(R.color.disabled), disabledName.getCurrentTextColor());

        // Waits for the first op 6 answer to reach the screen, shown by the first row changing
        // from its bare name.
        assertTrue(paired.host.runUntil(() -> requests(6) == 1 && !row(AIN_VIEW_ID | 0).equals("Water level"), Duration.ofSeconds(4)));
        assertEquals("Water level | 1.36 m", row(AIN_VIEW_ID | 0));
        assertEquals("Input 2 | 5.0 V", row(AIN_VIEW_ID | 1));
        assertEquals("Spare", row(AIN_VIEW_ID | 2));
        assertEquals("Door | Open", row(DIN_VIEW_ID | 0));
        assertEquals("Rain gauge | 62.0", row(DIN_VIEW_ID | 1));

        // The second op 6 answer brings new values: the door reads closed, the water level moves
        // from 1.36 to 1.47 and the rain gauge from 62 to 64.
        assertTrue(paired.host.runUntil(() -> requests(6) == 2 && row(DIN_VIEW_ID | 0).endsWith("Closed"), Duration.ofSeconds(4)));
        assertEquals("Water level | 1.47 m", row(AIN_VIEW_ID | 0));
        assertEquals("Rain gauge | 64.0", row(DIN_VIEW_ID | 1));
    }

    @Test
    public void disconnectFromTheMenuPowersTheDeviceOffAndGoesBackToPairing() {
        shadowOf(readings).clickMenuItem(R.id.action_disconnect);

        assertTrue(paired.host.runUntil(PairingActivity.class) instanceof PairingActivity);
        assertFalse(paired.device.isPoweredOn());
        // The menu's disconnect sends op 11 once, and the device ends powered off.
        assertEquals(1, requests(11));
        assertEquals(BleManager.CONNECTION_STATE_DISCONNECTED, paired.bleManager().connection_state);
    }

    @Test
    public void backOnASilentDeviceTriesFiveTimesThenDisconnects() throws Exception {
        // The device leaves op 11 unanswered, so every attempt goes without a reply.
        paired.device.state.put("silent_ops", new JSONArray(Arrays.asList(11)));
        readings.onBackPressed();

        assertTrue(paired.host.runUntil(() -> paired.host.current() instanceof PairingActivity, Duration.ofSeconds(40)));
        // After five attempts at op 11, pairing opens; the disconnect may come after it, hence the
        // extra wait.
        assertEquals(5, requests(11));
        paired.host.runUntil(() -> paired.bleManager().connection_state == BleManager.CONNECTION_STATE_DISCONNECTED, Duration.ofSeconds(2));
        assertEquals(BleManager.CONNECTION_STATE_DISCONNECTED, paired.bleManager().connection_state);
    }

    @Test
    public void logoutDeletesTheStoredSignInAndOpensSignIn() {
        shadowOf(readings).clickMenuItem(R.id.action_logout);

        assertTrue(paired.host.runUntil(LoginActivity.class) instanceof LoginActivity);
        // Logout clears the stored token to an empty string.
        assertEquals("", StoredSignIn.read(paired.host.app).token);
        // opened again from the launcher, the app asks for a sign-in as well
        paired.host.launch(SplashScreenActivity.class);
        paired.host.run(Duration.ofSeconds(2));
        assertTrue(paired.host.current() instanceof LoginActivity);
    }
}
