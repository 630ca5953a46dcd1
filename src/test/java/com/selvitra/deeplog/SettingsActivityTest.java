/*
 * Drives the settings screen of a paired app the way a user would, through Screen's text lookups,
 * and checks both sides of the link: the configuration the app holds, read through
 * configuration(), and the one the device keeps, read through deviceConfiguration(). Edits change
 * the app's copy at once; save() confirms, waits for the result sheet and is the step the tests
 * rely on to carry edits to the device and then to the backend. Each test builds its own PairedApp
 * in setUp, and changes made to the device state before openSettings() are what the app reads when
 * it pairs.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.selvitra.deeplog.activities.RealTimeMeasurementsActivity;
import com.selvitra.deeplog.activities.SettingsActivity;
import com.selvitra.deeplog.activities.TestsActivity;
import com.selvitra.deeplog.activities.settings.SettingsAnalogInputsActivity;
import com.selvitra.deeplog.activities.settings.SettingsDigitalInputsActivity;
import com.selvitra.deeplog.models.device.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private PairedApp paired;

    @Before
    public void setUp() throws Exception {
        paired = new PairedApp();
    }

    /**
     * Pairs, picks Settings from the menu of the activity pair() returns, then waits until the
     * settings activity is the current one.
     */
    private SettingsActivity openSettings() {
        shadowOf(paired.pair()).clickMenuItem(R.id.action_settings);
        return (SettingsActivity) paired.host.runUntil(SettingsActivity.class);
    }

    /**
     * The configuration as the app holds it; screen edits land here immediately, before any save.
     */
    private Configuration configuration() {
        return paired.bleManager().device.configuration;
    }

    /**
     * The configuration as the device holds it; the tests read it only after a save, to see what
     * actually reached the device.
     */
    private JSONObject deviceConfiguration() throws Exception {
        return paired.device.state.getJSONObject("configuration");
    }

    /** Menu save, then OK; waits for the outcome and returns the message of the result sheet. */
    private String save(SettingsActivity settings) {
        shadowOf(settings).clickMenuItem(R.id.action_save);
        // The menu save opens a confirmation, and only its positive button starts the save.
        Screen.tapInLatestDialog(R.id.positive_button);
        String saving = settings.getString(R.string.saving);
        // The result sheet first shows the saving text; waiting up to 30 seconds for any other
        // message lets the device's answer, or the lack of one, come through. If the wait runs
        // out, the saving text itself is returned and the caller's assertion fails on it.
        paired.host.runUntil(() -> !saving.equals(Screen.text(ShadowDialog.getLatestDialog(), R.id.message)), Duration.ofSeconds(30));
        return Screen.text(ShadowDialog.getLatestDialog(), R.id.message);
    }

    @Test
    public void anOptionKeepsOnlyAValidValue() {
        SettingsActivity settings = openSettings();
        View section = settings.findViewById(R.id.networking_section);
        View body = section.findViewById(R.id.ntx_collapsible_section_expandable_layout);
        // Collapsed, the networking body is exactly 15 dp tall; tapping the title and letting 200
        // ms pass must grow it past 100 dp.
        assertEquals((int) Utils.dp2px(15, settings), body.getHeight());
        section.findViewById(R.id.ntx_collapsible_section_title).performClick();
        paired.host.run(Duration.ofMillis(200));
        assertTrue(body.getHeight() > Utils.dp2px(100, settings));

        // An empty APN is refused: the sheet stays open with the empty-value error and the held
        // APN keeps its paired value.
        Dialog sheet = Screen.enter(Screen.option(settings, "APN", 0), "");
        assertEquals(settings.getString(R.string.it_can_not_be_empty), Screen.text(sheet, R.id.error_string));
        assertTrue(sheet.isShowing());
        assertEquals("iot.example", configuration().apn);

        // A valid value is taken into the held configuration and also shown on the row itself.
        Screen.enter(Screen.option(settings, "APN", 0), "m2m.example");
        assertEquals("m2m.example", configuration().apn);
        assertEquals("m2m.example", Screen.text(Screen.option(settings, "APN", 0), R.id.ntx_setting_option_string_value));
    }

    @Test
    public void saveSendsBothConfigurationsThenOffersTheTestsAndUploadsTheCopy() throws Exception {
        SettingsActivity settings = openSettings();
        Screen.enter(Screen.option(settings, "APN", 0), "m2m.example");

        assertEquals(settings.getString(R.string.configuration_successfully_saved), save(settings));
        // The save must reach the device as exactly two requests with code 3.
        assertEquals(2, Collections.frequency(paired.device.requests, 3));
        assertEquals("m2m.example", deviceConfiguration().getJSONObject("networking").getString("apn"));
        // Only the APN was edited, so the first analog input's first event threshold, 8.5, is
        // checked as an untouched value that still has to arrive intact.
        assertEquals(8.5, deviceConfiguration().getJSONArray("ain").getJSONObject(0)
                .getJSONArray("event").getJSONObject(0).getDouble("threshold"), 0);

        // After the device save, the configuration is also uploaded to the backend for device 1;
        // the wait allows 10 seconds for it.
        assertTrue(paired.host.runUntil(() -> paired.host.backend.configurations.containsKey(1L), Duration.ofSeconds(10)));
        assertEquals("m2m.example", paired.host.backend.configurations.get(1L).getJSONObject("networking").getString("apn"));

        Dialog result = ShadowDialog.getLatestDialog();
        // The success sheet's positive button reads as the run-the-tests label, and tapping it
        // opens the tests screen.
        assertEquals(settings.getString(R.string.run_the_tests), Screen.text(result, R.id.positive_button));
        result.findViewById(R.id.positive_button).performClick();
        assertTrue(paired.host.runUntil(TestsActivity.class) instanceof TestsActivity);
    }

    @Test
    public void aSaveTheDeviceDoesNotAnswerIsReportedAsNotSaved() throws Exception {
        SettingsActivity settings = openSettings();
        // Listing code 3 in the device's silent_ops before saving is what makes this save end with
        // the not-saved message.
        paired.device.state.put("silent_ops", new JSONArray(Arrays.asList(3)));

        assertEquals(settings.getString(R.string.configuration_not_saved), save(settings));
    }

    @Test
    public void leavingWithUnsavedChangesAsksAndDiscardRestoresTheSavedConfiguration() {
        SettingsActivity settings = openSettings();
        Screen.enter(Screen.option(settings, "APN", 0), "m2m.example");

        // Back with an unsaved edit asks whether to save; the negative button discards, returns to
        // the measurements screen and restores the held APN to its paired value.
        settings.onBackPressed();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.ask_exit_save_dialog), Screen.text(question, R.id.message));
        question.findViewById(R.id.negative_button).performClick();

        assertTrue(paired.host.runUntil(RealTimeMeasurementsActivity.class) instanceof RealTimeMeasurementsActivity);
        assertEquals("iot.example", configuration().apn);
    }

    @Test
    public void inputEditsFromBothInputScreensGoWithTheNextSave() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.analog_inputs_section).performClick();
        SettingsAnalogInputsActivity analog = (SettingsAnalogInputsActivity) paired.host.runUntil(SettingsAnalogInputsActivity.class);
        // Index 1 picks the second row titled with the name label, so the second analog input is
        // edited. The long name is refused with the 16-character error and the sheet stays open,
        // so it is dismissed before the valid name is entered.
        Dialog sheet = Screen.enter(Screen.option(analog, analog.getString(R.string.name), 1), "Pressure line 1 with a name far too long for it");
        assertEquals(analog.getString(R.string.max_16_characters), Screen.text(sheet, R.id.error_string));
        sheet.dismiss();
        Screen.enter(Screen.option(analog, analog.getString(R.string.name), 1), "Pressure");
        analog.onBackPressed();

        // Looked up again after coming back, so the taps below go to whichever settings activity
        // is current.
        settings = (SettingsActivity) paired.host.runUntil(SettingsActivity.class);
        settings.findViewById(R.id.digital_inputs_section).performClick();
        SettingsDigitalInputsActivity digital = (SettingsDigitalInputsActivity) paired.host.runUntil(SettingsDigitalInputsActivity.class);
        // Volume typed as 0.25 reaches the device as 25 in the second digital input, a factor of
        // 100 between screen and device.
        Screen.enter(Screen.option(digital, digital.getString(R.string.volume), 1), "0.25");
        digital.onBackPressed();

        settings = (SettingsActivity) paired.host.runUntil(SettingsActivity.class);
        // Both input screens' edits, made before this single save, must arrive together in the
        // device configuration.
        assertEquals(settings.getString(R.string.configuration_successfully_saved), save(settings));
        assertEquals("Pressure", deviceConfiguration().getJSONArray("ain").getJSONObject(1).getString("name"));
        assertEquals(25, deviceConfiguration().getJSONArray("din").getJSONObject(1).getInt("volume"));
    }

    @Test
    public void aDeviceWithDigitalInputsOnlyShowsTheDigitalInputsEntry() throws Exception {
        JSONObject configuration = paired.device.state.getJSONObject("configuration");
        // Emptying the analog inputs is done before openSettings(), which pairs, so the app reads
        // a device that has digital inputs only.
        configuration.put("ain", new JSONArray());
        SettingsActivity settings = openSettings();

        assertEquals(View.GONE, settings.findViewById(R.id.analog_inputs_section).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.digital_inputs_section).getVisibility());
        assertFalse(paired.bleManager().device.configuration.inputs_din.isEmpty());
    }
}
