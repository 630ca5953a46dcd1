/*
 * Drives the tests screens of a paired app against the device: setUp pairs and opens the tests
 * list from the menu, runTest opens one test screen and starts it, and each test checks what the
 * screen shows for the result the device reports. The device's results sit in its state under
 * tests, reached through outcomes(), and changing them before a run or a repeat changes what the
 * next run shows. Requests the device received are counted by code to check how often the app
 * asked.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvitra.deeplog.activities.RealTimeMeasurementsActivity;
import com.selvitra.deeplog.activities.SettingsActivity;
import com.selvitra.deeplog.activities.TestsActivity;
import com.selvitra.deeplog.activities.tests.testBatteryActivity;
import com.selvitra.deeplog.activities.tests.testConnectivityActivity;
import com.selvitra.deeplog.activities.tests.testEmailActivity;
import com.selvitra.deeplog.activities.tests.testFtpActivity;
import com.selvitra.deeplog.activities.tests.testHttpsActivity;
import com.selvitra.deeplog.activities.tests.testRestartSensorsActivity;
import com.selvitra.deeplog.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TestsActivityTest {

    private PairedApp paired;
    /**
     * The tests list in use; reassigned after returning from a test screen, because runTest taps
     * its rows through this field.
     */
    private TestsActivity tests;

    @Before
    public void setUp() throws Exception {
        paired = new PairedApp();
        shadowOf(paired.pair()).clickMenuItem(R.id.action_test);
        tests = (TestsActivity) paired.host.runUntil(TestsActivity.class);
    }

    /**
     * The live object inside the device state, so a put here changes the results of later runs.
     */
    private JSONObject outcomes() throws Exception {
        return paired.device.state.getJSONObject("tests");
    }

    /** Taps a row of the tests list, then Start on the test screen, and waits for the outcome. */
    private Activity runTest(int row, Class<? extends Activity> screen) {
        tests.findViewById(row).performClick();
        Activity test = paired.host.runUntil(screen);
        assertTrue(screen.isInstance(test));
        test.findViewById(R.id.start_button).performClick();
        // Waits up to 10 seconds for the feedback area; the wait's result is not checked, so a run
        // that never ends shows up as a failed assertion on the feedback views.
        paired.host.runUntil(() -> test.findViewById(R.id.feedback_layout).getVisibility() == View.VISIBLE, Duration.ofSeconds(10));
        return test;
    }

    /**
     * Success needs the success container shown and the failure container gone; a screen showing
     * neither does not count.
     */
    private static boolean succeeded(Activity test) {
        return test.findViewById(R.id.feedback_container_success).getVisibility() == View.VISIBLE
                && test.findViewById(R.id.feedback_container_fail).getVisibility() == View.GONE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theListGreysDisabledDeliveriesAndGoesBackWhereItCameFrom() {
        // The FTP row is visible but its text has the disabled colour, and tapping it opens
        // nothing: after 300 ms the list is still the current activity.
        assertEquals(View.VISIBLE, tests.findViewById(R.id.test_data_delivery_ftp).getVisibility());
        assertEquals(tests.getColor(R.color.disabled), ((TextView) tests.findViewById(R.id.test_data_delivery_ftp_text)).getCurrentTextColor());
        tests.findViewById(R.id.test_data_delivery_ftp).performClick();
        paired.host.run(Duration.ofMillis(300));
        assertSame(tests, paired.host.current());

        tests.onBackPressed();
        assertTrue(paired.host.runUntil(RealTimeMeasurementsActivity.class) instanceof RealTimeMeasurementsActivity);

        // Opened with false, the list goes back to settings, whereas opened from the menu it went
        // back to the measurements screen.
        BaseApplication.getInstance().startTestsActivity(false);
        Activity fromSettings = paired.host.runUntil(TestsActivity.class);
        fromSettings.onBackPressed();
        assertTrue(paired.host.runUntil(SettingsActivity.class) instanceof SettingsActivity);
    }

    @Test
    public void theConnectivityTestShowsTheNetworkOrItsFailure() throws Exception {
        Activity test = runTest(R.id.test_connectivity, testConnectivityActivity.class);
        assertTrue(succeeded(test));
        assertEquals(test.getString(R.string.good), text(test, R.id.signal_strength_string));
        assertEquals(test.getString(R.string.present), text(test, R.id.sim_string));
        assertEquals("iot.example", text(test, R.id.apn_string));
        assertEquals("0.2% - 0.4%", text(test, R.id.ber_string));
        assertEquals(22, ((ProgressBar) test.findViewById(R.id.signal_strength_bar)).getProgress());

        // Setting net_result to 1 makes the repeated run show the failure container.
        outcomes().getJSONObject("network").put("net_result", 1);
        test.findViewById(R.id.repeat_btn).performClick();
        paired.host.runUntil(() -> !succeeded(test), Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, test.findViewById(R.id.feedback_container_fail).getVisibility());
    }

    @Test
    public void aSilentDeviceIsAskedAgainUpToTheLimitThenTheFailureShows() throws Exception {
        // With code 7 silent, the app keeps asking; the loop advances the main looper one second
        // at a time, for at most 300 seconds, so each retry's timer can fire until the feedback
        // shows. Exactly 51 requests of code 7 pin the retry limit, and the message then says the
        // test was not performed.
        paired.device.state.put("silent_ops", new JSONArray(Arrays.asList(7)));
        tests.findViewById(R.id.test_connectivity).performClick();
        Activity test = paired.host.runUntil(testConnectivityActivity.class);
        test.findViewById(R.id.start_button).performClick();

        for (int second = 0; second < 300 && test.findViewById(R.id.feedback_layout).getVisibility() != View.VISIBLE; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(51, Collections.frequency(paired.device.requests, 7));
        assertEquals(test.getString(R.string.test_not_performed), text(test, R.id.feedback_message));
    }

    @Test
    public void theBatteryTestShowsTheChargeAndOkGoesBackToTheList() {
        Activity test = runTest(R.id.test_battery, testBatteryActivity.class);
        assertEquals("87%", text(test, R.id.battery_percentage));

        // OK on the battery screen goes back to the tests list.
        test.findViewById(R.id.ok_btn).performClick();
        assertTrue(paired.host.runUntil(TestsActivity.class) instanceof TestsActivity);
    }

    @Test
    public void deliveryTestsShowTheDevicesResult() throws Exception {
        // portal_result 3 makes the HTTPS test fail; setting it to 0 lets the repeat succeed.
        outcomes().put("portal_result", 3);
        Activity https = runTest(R.id.test_data_delivery_https, testHttpsActivity.class);
        assertEquals(View.VISIBLE, https.findViewById(R.id.feedback_container_fail).getVisibility());
        outcomes().put("portal_result", 0);
        https.findViewById(R.id.repeat_btn).performClick();
        assertTrue(paired.host.runUntil(() -> succeeded(https), Duration.ofSeconds(5)));
        https.onBackPressed();
        tests = (TestsActivity) paired.host.runUntil(TestsActivity.class);

        Activity email = runTest(R.id.test_data_delivery_email, testEmailActivity.class);
        assertTrue(succeeded(email));
        email.onBackPressed();
        tests = (TestsActivity) paired.host.runUntil(TestsActivity.class);

        // FTP is enabled directly on the app's held configuration, so its row now opens the test
        // screen instead of staying greyed; ftp_result 1 then makes that run fail.
        paired.bleManager().device.configuration.ftp_enable = 1;
        outcomes().put("ftp_result", 1);
        Activity ftp = runTest(R.id.test_data_delivery_ftp, testFtpActivity.class);
        assertEquals(View.VISIBLE, ftp.findViewById(R.id.feedback_container_fail).getVisibility());
    }

    @Test
    public void theRestartSensorsTestShowsEachInputsValue() {
        Activity test = runTest(R.id.test_restart_sensors, testRestartSensorsActivity.class);

        assertTrue(succeeded(test));
        // Restarting the sensors sends exactly one request with code 12.
        assertEquals(1, Collections.frequency(paired.device.requests, 12));
        // The views with ids 0x10000 and 0x10100 must show, in order, the first input's name with
        // 1.36 m, and the first input's name with Open.
        assertEquals("Input 1 | 1.36 m", String.join(" | ", Host.visibleTexts(test.findViewById(0x10000))));
        assertEquals("Input 1 | Open", String.join(" | ", Host.visibleTexts(test.findViewById(0x10100))));
    }
}
