/*
 * Covers Configuration: the JSON round trip and which keys it carries for a firmware version,
 * refusal of a document missing a required key, merging of the advanced document, deep cloning and
 * equality, the flow counter across counter wraps, and the field validators with their error
 * messages. Each test builds its configuration from the same helper, so the values are known.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selvitra.deeplog.models.device.ConfigAin;
import com.selvitra.deeplog.models.device.ConfigDin;
import com.selvitra.deeplog.models.device.Configuration;
import com.selvitra.deeplog.models.device.EventIO;
import com.selvitra.deeplog.models.device.SensorReadings;
import com.selvitra.deeplog.models.device.ValidationResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a configuration with one analog input carrying one enabled event and one digital
     * input, using values with a third decimal so the round trip's loss of precision shows.
     */
    private static Configuration configuration(String fwVersion) {
        Configuration configuration = new Configuration();
        configuration.fw_version = fwVersion;
        configuration.apn_username = "apn-user";
        configuration.email_subject = "Readings";
        ConfigAin ain = new ConfigAin();
        ain.id = 0;
        ain.min = 12.345;
        ain.max = -1.239;
        EventIO event = new EventIO();
        event.id = 0;
        event.enable = 1;
        event.threshold = 8.75;
        ain.events.add(event);
        configuration.inputs_ain.add(ain);
        ConfigDin din = new ConfigDin();
        din.id = 0;
        din.volume = 0.125;
        configuration.inputs_din.add(din);
        return configuration;
    }

    /**
     * Returns "valid" or the validator's error text, so one assertEquals covers both cases.
     */
    private String error(ValidationResult result) {
        return result.isValid ? "valid" : result.error;
    }

    @Test
    public void theFullJsonRoundTripKeepsHundredthsAndTheFirmwareGatedKeys() {
        Configuration back = Configuration.parseJSON(configuration("1.4").toJSON());

        // The hundredths are cut toward zero rather than rounded: 12.345 gives 12.34, -1.239 gives
        // -1.23 where rounding would give -1.24, and 0.125 gives 0.12.
        assertEquals(12.34, back.inputs_ain.get(0).min, 1e-9);
        assertEquals(-1.23, back.inputs_ain.get(0).max, 1e-9);
        assertEquals(0.12, back.inputs_din.get(0).volume, 1e-9);
        assertEquals("apn-user", back.apn_username);
        assertEquals("Readings", back.email_subject);
        // events travel only in the advanced document
        assertTrue(back.inputs_ain.get(0).events.isEmpty());

        // Firmware 1.0 gets neither the APN user name nor the email subject back, so both parse to
        // empty strings.
        Configuration old = Configuration.parseJSON(configuration("1.0").toJSON());
        assertEquals("", old.apn_username);
        assertEquals("", old.email_subject);
    }

    @Test
    public void aDocumentWithoutARequiredKeyIsRefusedWhole() throws Exception {
        JSONObject json = configuration("1.4").toJSON();
        json.getJSONObject("data_sampling").remove("wait_sensors");
        // Removing one key refuses the whole document: parseJSON returns null, not a partial
        // configuration.
        assertNull(Configuration.parseJSON(json));
    }

    @Test
    public void theAdvancedRoundTripBringsTheEventsBackForNewFirmwareOnly() {
        Configuration target = Configuration.parseJSON(configuration("1.4").toJSON());
        // The advanced document is merged into a configuration parsed from the full document,
        // whose events were empty.
        Configuration merged = Configuration.advancedConfigurationParseJSON(configuration("1.4").toAdvancedJSON(), target);
        assertEquals(8.75, merged.inputs_ain.get(0).events.get(0).threshold, 0);

        Configuration older = Configuration.parseJSON(configuration("1.3").toJSON());
        // The target's firmware 1.3 decides: the events are not merged in, although the document
        // came from 1.4.
        Configuration unchanged = Configuration.advancedConfigurationParseJSON(configuration("1.4").toAdvancedJSON(), older);
        assertTrue(unchanged.inputs_ain.get(0).events.isEmpty());
    }

    @Test
    public void aCloneIsEqualAndIndependent() throws Exception {
        Configuration original = configuration("1.4");
        Configuration copy = original.clone();
        assertTrue(copy.equals(original));

        // Renaming the copy's input leaves the original's name empty, so the inputs are copied
        // rather than shared.
        copy.inputs_ain.get(0).name = "Tank";
        assertFalse(copy.equals(original));
        assertEquals("", original.inputs_ain.get(0).name);
        copy = original.clone();
        // equals also compares the events nested inside each input.
        copy.inputs_ain.get(0).events.get(0).threshold = 9;
        assertFalse(copy.equals(original));
    }

    @Test
    public void aFlowCounterCountsForwardEachTimeItWraps() throws Exception {
        Configuration configuration = configuration("1.4");
        configuration.wake_up_time = 1;
        ConfigDin din = configuration.inputs_din.get(0);
        din.type = ConfigDin.TYPE_FLOW_MEASUREMENT;
        // a reading a second; the 12-bit pulse counter wraps before the second and the fourth
        for (int pulses : new int[]{4090, 5, 4000, 10}) {
            SensorReadings readings = new SensorReadings();
            ConfigDin reading = new ConfigDin();
            reading.value = pulses;
            readings.inputs_din.add(reading);
            configuration.updateSensorReadings(readings);
            // Keeps the readings just over a second apart, matching the one-second wake-up time
            // set above.
            Thread.sleep(1100);
        }
        // 106 is the count of pulses between the last two readings, taken across the wrap: 4096 -
        // 4000 + 10.
        assertEquals(106, din.value, 0);
    }

    @Test
    public void validatorsRefuseWhatTheDeviceCannotTake() {
        assertEquals(context.getString(R.string.it_can_not_be_empty), error(Configuration.validateAPN("", context)));
        // 65 characters break the 64-character limit.
        assertEquals(context.getString(R.string.max_64_characters), error(Configuration.validateAPN(new String(new char[65]).replace('\0', 'a'), context)));
        assertEquals(context.getString(R.string.not_valid), error(Configuration.validatePingServer("not a host", context)));
        assertEquals("valid", error(Configuration.validatePingServer("keepalive.example.com", context)));
        // The wait time must lie within 0 and 180 and below the sampling time, so 60 against a
        // sampling time of 60 is refused as well.
        assertEquals(context.getString(R.string.not_a_positive_number), error(Configuration.validateWaitSensorsTime("-5", context, 900)));
        assertEquals(context.getString(R.string.min_0_and_max_180), error(Configuration.validateWaitSensorsTime("181", context, 900)));
        assertEquals(context.getString(R.string.must_be_lower_than_the_sampling_time), error(Configuration.validateWaitSensorsTime("60", context, 60)));
        // Ports 1 through 65535 pass; the values just outside at either end are refused.
        assertEquals(context.getString(R.string.min_1_and_max_65535), error(Configuration.validatePort("0", context)));
        assertEquals(context.getString(R.string.min_1_and_max_65535), error(Configuration.validatePort("65536", context)));
        assertEquals("valid", error(Configuration.validatePort("65535", context)));
        assertEquals(context.getString(R.string.not_valid), error(Configuration.validateHttpsUrl("https://server.example", context)));
        assertEquals(context.getString(R.string.not_valid), error(Configuration.validateVolume("a lot", context)));
        // The eight-character limit on the label holds for firmware 1.4; firmware 1.5 accepts the
        // nine characters.
        assertEquals(context.getString(R.string.max_8_characters), error(Configuration.validateActiveLabel("Ninechars", "1.4", context)));
        assertEquals("valid", error(Configuration.validateActiveLabel("Ninechars", "1.5", context)));
    }
}
