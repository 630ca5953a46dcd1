/*
 * Holds a device's settings as public mutable fields with defaults, and converts them to and from
 * a nested JSON layout with the sections general, networking, ain, din, data_sampling and
 * data_delivery. toJSON and parseJSON are the matching pair for the main layout. toAdvancedJSON
 * and advancedConfigurationParseJSON carry only input ids and their event lists, which parseJSON
 * never reads, so a full load runs parseJSON first and then passes its result to
 * advancedConfigurationParseJSON. Some keys are written or read only when Device.compareFwVersion
 * against a fixed version string returns a positive value. Static helpers turn time constants into
 * localized labels and check typed text, returning a ValidationResult.
 */
package com.selvitra.deeplog.models.device;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Patterns;

import com.selvitra.deeplog.R;
import com.selvitra.deeplog.models.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Cloneable with a clone that rebuilds the input lists element by element, and is
 * compared field by field through the equals(Configuration) overload further down.
 */
@SuppressWarnings("ALL")
public class Configuration implements Cloneable {
    // # General Configuration
    public String timezone = "Europe/Rome";
    /**
     * Every version-gated branch in toJSON, toAdvancedJSON, parseJSON and
     * advancedConfigurationParseJSON passes this string to Device.compareFwVersion, so it must be
     * set before serializing. A fresh instance compares with an empty value.
     */
    public String fw_version = "";
    public String hw_version = "";

    // # Networking Configuration
    public int modem_max_wake_up_time = 300;
    /**
     * User edits are checked by validateAPN, which requires 1 to 64 characters.
     */
    public String apn = "";
    /**
     * The username and password are written and read only when the comparison against "1.2" is
     * positive. Otherwise parseJSON leaves them at these empty defaults, and validateAPNUsername
     * and validateAPNPassword accept an empty value.
     */
    public String apn_username = "";
    public String apn_password = "";
    /**
     * The ping and NTP hosts go through validatePingServer and validateNTPServer: non-empty, at
     * most 128 characters, and matching Patterns.DOMAIN_NAME.
     */
    public String ping_server = "keepalive.vendor.example";
    public String ntp_server1 = "0.europe.pool.ntp.org";
    public String ntp_server2 = "1.europe.pool.ntp.org";

    // # Inputs
    public List<ConfigAin> inputs_ain = new ArrayList<>();
    /**
     * Inputs are looked up by their id field, not by list position, in getConfigAinById,
     * getConfigDinById, equals, updateSensorReadings and the advanced parser.
     */
    public List<ConfigDin> inputs_din = new ArrayList<>();
    /**
     * No JSON method here writes or reads this list, and equals compares only its size.
     */
    public List<ConfigModbus> inputs_modbus = new ArrayList<>();

    // # Data Sampling
    public int wake_up_time = WAKE_UP_TIME_24HOURS;
    /**
     * Checked by validateWaitSensorsTime, which allows 0 to 180 and only values below the wake-up
     * time.
     */
    public int wait_sensors = 3;

    // # Data Delivery
    public int data_delivery_time = DATA_DELIVERY_TIME_24HOURS;

    // # Data Delivery - HTTPS
    public int https_enable = 1;
    /**
     * validateHttpsUrl rejects any value containing "://", so this holds a host or address without
     * a scheme.
     */
    public String https_url = "server.vendor.example";
    public int https_port = 443;

    // # Data Delivery - FTP
    public int ftp_enable = 0;
    /**
     * validateFtpUrl does not reject a scheme, unlike the HTTPS check.
     */
    public String ftp_url = "";
    public int ftp_port = 21;
    public String ftp_username = "";
    public String ftp_password = "";

    // # Data Delivery - Email
    public int email_enable = 0;
    public String email_server = "";
    public int email_port = 21;
    public String email_address = "";
    public String email_username = "";
    public String email_password = "";
    /**
     * The SSL and TLS switches are separate int flags, both on by default.
     */
    public int email_ssl = 1;
    public int email_tls = 1;
    /**
     * Recipients are optional: validateEmailRecipient accepts an empty string, and all five keys
     * are still always written.
     */
    public String email_recipient1 = "";
    public String email_recipient2 = "";
    public String email_recipient3 = "";
    public String email_recipient4 = "";
    public String email_recipient5 = "";
    /**
     * Serialized only when the comparison against "1.0" is positive, but equals compares it in
     * every case.
     */
    public String email_subject = "";

    // # Wake Up Times
    public static final int WAKE_UP_TIME_1MINUTE = 1 * 60;
    public static final int WAKE_UP_TIME_5MINUTES = 5 * 60;
    public static final int WAKE_UP_TIME_15MINUTES = 15 * 60;
    public static final int WAKE_UP_TIME_30MINUTES = 30 * 60;
    public static final int WAKE_UP_TIME_1HOUR = 60 * 60;
    public static final int WAKE_UP_TIME_3HOURS = 3 * 60 * 60;
    public static final int WAKE_UP_TIME_6HOURS = 6 * 60 * 60;
    public static final int WAKE_UP_TIME_12HOURS = 12 * 60 * 60;
    public static final int WAKE_UP_TIME_24HOURS = 24 * 60 * 60;

    // # Data Delivery Times
    public static final int DATA_DELIVERY_TIME_15MINUTES = 15 * 60;
    public static final int DATA_DELIVERY_TIME_30MINUTES = 30 * 60;
    public static final int DATA_DELIVERY_TIME_1HOUR = 60 * 60;
    public static final int DATA_DELIVERY_TIME_6HOURS = 6 * 60 * 60;
    public static final int DATA_DELIVERY_TIME_12HOURS = 12 * 60 * 60;
    public static final int DATA_DELIVERY_TIME_24HOURS = 24 * 60 * 60;
    public static final int DATA_DELIVERY_TIME_2DAYS = 2 * 24 * 60 * 60;
    public static final int DATA_DELIVERY_TIME_1WEEK = 7 * 24 * 60 * 60;

    // # Conversion methods
    public JSONObject toJSON() {
        // The short form leaves out per-input event arrays whatever the firmware version is.
        return toJSON(false);
    }
    /**
     * Builds the objects in the order general, networking, ain, din, data_sampling, data_delivery
     * and attaches each to the root as it goes. If any put throws JSONException, the stack trace
     * is printed and the method returns the root built up to that point, so later sections are
     * missing rather than the call failing.
     */
    public JSONObject toJSON(boolean includeEvents) {
        JSONObject object = new JSONObject();
        try {
            // Global config
            JSONObject objectGeneral = new JSONObject();
                objectGeneral.put("timezone", timezone);
                objectGeneral.put("fw_version", fw_version);
                objectGeneral.put("hw_version", hw_version);
            object.put("general", objectGeneral);

            // Networking config
            JSONObject objectNetworking = new JSONObject();
                objectNetworking.put("modem_max_wake_up_time", modem_max_wake_up_time);
                objectNetworking.put("apn", apn);
                // The APN credentials are added only when the comparison against "1.2" is
                // positive. parseJSON applies the same gate on the way back.
                if(Device.compareFwVersion("1.2", fw_version) > 0) {
                    objectNetworking.put("apn_username", apn_username);
                    objectNetworking.put("apn_password", apn_password);
                }
                objectNetworking.put("ping_server", ping_server);
                objectNetworking.put("ntp_server1", ntp_server1);
                objectNetworking.put("ntp_server2", ntp_server2);
            object.put("networking", objectNetworking);

            // Inputs
            // # Inputs.AIN
            JSONArray objectsAIN = new JSONArray();
                for(ConfigAin ain : inputs_ain) {
                    JSONObject io = new JSONObject();
                    io.put("id", ain.id);
                    io.put("type", ain.type);
                    io.put("enable", ain.enable);
                    // Min and max travel as ints scaled by 100. For example, 12.5 becomes 1250,
                    // and parseJSON turns 1250 back into 12.5. The cast cuts off toward zero, so
                    // -3.456 becomes -345 and anything past two decimals is lost.
                    io.put("min", (int)(ain.min*100));
                    io.put("max", (int)(ain.max*100));
                    io.put("decimals", ain.decimals);
                    io.put("unit", ain.unit);
                    io.put("name", ain.name);
                    // Events are nested only when both the caller asks for them and the comparison
                    // against "1.3" is positive. Unlike min and max, event thresholds are written
                    // unscaled.
                    if(Device.compareFwVersion("1.3", fw_version) > 0 && includeEvents) {
                        JSONArray objectAinEvents = new JSONArray();
                        for(EventIO event : ain.events) {
                            JSONObject eventObject = new JSONObject();
                            eventObject.put("id", event.id);
                            eventObject.put("enable", event.enable);
                            eventObject.put("operator", event.operator);
                            eventObject.put("threshold", event.threshold);

                            objectAinEvents.put(eventObject);
                        }
                        // The key is the singular "event" even though it holds an array.
                        // advancedConfigurationParseJSON reads the same key.
                        io.put("event", objectAinEvents);
                    }
                    objectsAIN.put(io);
                }
            // The array is always attached, so an empty input list produces "ain": [] rather than
            // a missing key. parseJSON needs the key to be there.
            object.put("ain", objectsAIN);

            // # Inputs.DIN
            JSONArray objectsDIN = new JSONArray();
                for(ConfigDin din : inputs_din) {
                    JSONObject io = new JSONObject();
                    io.put("id", din.id);
                    io.put("type", din.type);
                    io.put("enable", din.enable);
                    io.put("active_label", din.active_label);
                    io.put("inactive_label", din.inactive_label);
                    // Volume uses the same scale-by-100 int encoding as AIN min and max. For
                    // example, 0.5 is sent as 50.
                    io.put("volume", (int)(din.volume*100));
                    io.put("unit", din.unit);
                    io.put("decimals", din.decimals);
                    io.put("name", din.name);
                    if(Device.compareFwVersion("1.3", fw_version) > 0 && includeEvents) {
                        JSONArray objectDinEvents = new JSONArray();
                        for(EventIO event : din.events) {
                            JSONObject eventObject = new JSONObject();
                            eventObject.put("id", event.id);
                            eventObject.put("enable", event.enable);
                            eventObject.put("operator", event.operator);
                            eventObject.put("threshold", event.threshold);

                            objectDinEvents.put(eventObject);
                        }
                        io.put("event", objectDinEvents);
                    }
                    objectsDIN.put(io);
                }
            // Like ain, this array is always present, even when inputs_din is empty.
            object.put("din", objectsDIN);

            JSONObject objectDataSampling = new JSONObject();
                // Both values go out as plain ints. wake_up_time is in seconds.
                objectDataSampling.put("wake_up_time", wake_up_time);
                objectDataSampling.put("wait_sensors", wait_sensors);
            object.put("data_sampling", objectDataSampling);

            // Data delivery
            JSONObject objectDataDelivery = new JSONObject();
                objectDataDelivery.put("data_delivery_time", data_delivery_time);
                // # Data Delivery - HTTPS
                {
                    JSONObject objectHttps = new JSONObject();
                    objectHttps.put("enable", https_enable);
                    objectHttps.put("url", https_url);
                    objectHttps.put("port", https_port);
                    // Each delivery method gets its own nested object, whatever its enable flag
                    // holds, so the device always receives every field.
                    objectDataDelivery.put("https", objectHttps);
                }
                // # Data Delivery - FTP
                {
                    JSONObject objectFtp = new JSONObject();
                    objectFtp.put("enable", ftp_enable);
                    objectFtp.put("url", ftp_url);
                    objectFtp.put("port", ftp_port);
                    objectFtp.put("username", ftp_username);
                    objectFtp.put("password", ftp_password);
                    objectDataDelivery.put("ftp", objectFtp);
                }
                // # Data Delivery - Email
                {
                    JSONObject objectEmail = new JSONObject();
                    objectEmail.put("enable", email_enable);
                    objectEmail.put("server", email_server);
                    objectEmail.put("port", email_port);
                    objectEmail.put("email_address", email_address);
                    objectEmail.put("username", email_username);
                    objectEmail.put("password", email_password);
                    objectEmail.put("ssl", email_ssl);
                    objectEmail.put("tls", email_tls);
                    objectEmail.put("recipient1", email_recipient1);
                    objectEmail.put("recipient2", email_recipient2);
                    objectEmail.put("recipient3", email_recipient3);
                    objectEmail.put("recipient4", email_recipient4);
                    objectEmail.put("recipient5", email_recipient5);
                    // The subject key is sent only when the comparison against "1.0" is positive.
                    // Otherwise the email object has no subject at all.
                    if(Device.compareFwVersion("1.0", fw_version) > 0)
                        objectEmail.put("subject", email_subject);
                    objectDataDelivery.put("email", objectEmail);
                }
            object.put("data_delivery", objectDataDelivery);
        } catch (JSONException e) {
            // Any failure is swallowed after logging, and the caller still gets a non-null object.
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Produces the same ain and din arrays as toJSON, but each entry holds only the id. The event
     * array is added when the comparison against "1.3" is positive, with no caller flag. When the
     * comparison is not positive, each entry is only an id. advancedConfigurationParseJSON reads
     * this shape, matching entries back to inputs by id. On JSONException it logs the error and
     * returns whatever was built so far.
     */
    public JSONObject toAdvancedJSON() {
        JSONObject object = new JSONObject();
        try {
            // Inputs
            // # Inputs.AIN
            JSONArray objectsAIN = new JSONArray();
            for(ConfigAin ain : inputs_ain) {
                JSONObject io = new JSONObject();
                io.put("id", ain.id);

                // # AIN's Events
                if(Device.compareFwVersion("1.3", fw_version) > 0) {
                    JSONArray objectAinEvents = new JSONArray();
                    for(EventIO event : ain.events) {
                        JSONObject eventObject = new JSONObject();
                        eventObject.put("id", event.id);
                        eventObject.put("enable", event.enable);
                        eventObject.put("operator", event.operator);
                        eventObject.put("threshold", event.threshold);

                        objectAinEvents.put(eventObject);
                    }
                    io.put("event", objectAinEvents);
                }
                objectsAIN.put(io);
            }
            object.put("ain", objectsAIN);

            // # Inputs.DIN
            JSONArray objectsDIN = new JSONArray();
            for(ConfigDin din : inputs_din) {
                JSONObject io = new JSONObject();
                io.put("id", din.id);

                // # DIN's Events
                if(Device.compareFwVersion("1.3", fw_version) > 0) {
                    JSONArray objectDinEvents = new JSONArray();
                    for(EventIO event : din.events) {
                        JSONObject eventObject = new JSONObject();
                        eventObject.put("id", event.id);
                        eventObject.put("enable", event.enable);
                        eventObject.put("operator", event.operator);
                        eventObject.put("threshold", event.threshold);

                        objectDinEvents.put(eventObject);
                    }
                    io.put("event", objectDinEvents);
                }
                objectsDIN.put(io);
            }
            object.put("din", objectsDIN);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }


    /**
     * Every required key is read with get*, which throws JSONException when the key is missing or
     * has the wrong type. That exception is caught and the whole parse returns null, so callers
     * must check for null. Only the APN credentials and the email subject may be absent. Fields
     * never read here, such as inputs_modbus and each input's events, keep the defaults of a new
     * instance.
     */
    @Nullable
    public static Configuration parseJSON(JSONObject object) {
        Configuration newConfiguration = new Configuration();

        try {
            // Global config
            JSONObject objectGeneral = object.getJSONObject("general");
                newConfiguration.timezone = objectGeneral.getString("timezone");
                // fw_version is read before the networking and email sections because their gates
                // compare against newConfiguration.fw_version. Moving this later would gate on the
                // empty default.
                newConfiguration.fw_version = objectGeneral.getString("fw_version");
                newConfiguration.hw_version = objectGeneral.getString("hw_version");

            // Networking config
            JSONObject objectNetworking = object.getJSONObject("networking");
                newConfiguration.modem_max_wake_up_time = objectNetworking.getInt("modem_max_wake_up_time");
                newConfiguration.apn = objectNetworking.getString("apn");
                if(Device.compareFwVersion("1.2", newConfiguration.fw_version) > 0){
                    // Even when the version gate passes, the credential keys are optional. When
                    // they are missing, the fields stay empty.
                    if(objectNetworking.has("apn_username"))
                        newConfiguration.apn_username = objectNetworking.getString("apn_username");
                    if(objectNetworking.has("apn_password"))
                        newConfiguration.apn_password = objectNetworking.getString("apn_password");
                }
                newConfiguration.ping_server = objectNetworking.getString("ping_server");
                newConfiguration.ntp_server1 = objectNetworking.getString("ntp_server1");
                newConfiguration.ntp_server2 = objectNetworking.getString("ntp_server2");

            // Inputs
            // # Inputs.AIN
            JSONArray objectsAIN = object.getJSONArray("ain");
                for(int i = 0; i < objectsAIN.length(); i++) {
                    ConfigAin newIO = new ConfigAin();
                    JSONObject io = objectsAIN.getJSONObject(i);
                    newIO.id = io.getInt("id");
                    newIO.type = io.getInt("type");
                    newIO.enable = io.getInt("enable");
                    newIO.unit = io.getString("unit");
                    // Dividing by 100.0 keeps the fraction: 1250 gives 12.5. Dividing by the int
                    // 100 would give 12.
                    newIO.min = io.getInt("min")/100.0;
                    newIO.max = io.getInt("max")/100.0;
                    newIO.decimals = io.getInt("decimals");
                    newIO.name= io.getString("name");

                    // Inputs are appended in array order with no check for a repeated id.
                    // getConfigAinById would then return only the first one.
                    newConfiguration.inputs_ain.add(newIO);
                }

            // # Inputs.DIN
            JSONArray objectsDIN = object.getJSONArray("din");
                for(int i = 0; i < objectsDIN.length(); i++) {
                    ConfigDin newIO = new ConfigDin();
                    JSONObject io = objectsDIN.getJSONObject(i);
                    newIO.id = io.getInt("id");
                    newIO.type = io.getInt("type");
                    newIO.enable = io.getInt("enable");
                    newIO.active_label = io.getString("active_label");
                    newIO.inactive_label = io.getString("inactive_label");
                    newIO.decimals = io.getInt("decimals");
                    newIO.unit = io.getString("unit");
                    // Reverses the scale-by-100 encoding used by toJSON. For example, 50 becomes
                    // 0.5.
                    newIO.volume = io.getInt("volume")/100.0;
                    newIO.name = io.getString("name");

                    newConfiguration.inputs_din.add(newIO);
                }

            JSONObject objectDataSampling = object.getJSONObject("data_sampling");
                newConfiguration.wake_up_time = objectDataSampling.getInt("wake_up_time");
                newConfiguration.wait_sensors = objectDataSampling.getInt("wait_sensors");

            // Data delivery
            JSONObject objectDataDelivery = object.getJSONObject("data_delivery");
                newConfiguration.data_delivery_time = objectDataDelivery.getInt("data_delivery_time");
                // # Data Delivery - HTTPS
                {
                    JSONObject objectHttps = objectDataDelivery.getJSONObject("https");
                    newConfiguration.https_enable = objectHttps.getInt("enable");
                    newConfiguration.https_url = objectHttps.getString("url");
                    newConfiguration.https_port = objectHttps.getInt("port");
                }
                // # Data Delivery - FTP
                {
                    JSONObject objectFtp = objectDataDelivery.getJSONObject("ftp");
                    newConfiguration.ftp_enable = objectFtp.getInt("enable");
                    newConfiguration.ftp_url = objectFtp.getString("url");
                    newConfiguration.ftp_port = objectFtp.getInt("port");
                    newConfiguration.ftp_username = objectFtp.getString("username");
                    newConfiguration.ftp_password = objectFtp.getString("password");
                }
                // # Data Delivery - Email
                {
                    JSONObject objectEmail = objectDataDelivery.getJSONObject("email");
                    newConfiguration.email_enable = objectEmail.getInt("enable");
                    newConfiguration.email_server = objectEmail.getString("server");
                    newConfiguration.email_port = objectEmail.getInt("port");
                    newConfiguration.email_address = objectEmail.getString("email_address");
                    // This one literal address, if read back, is stored as an empty string, so
                    // edit fields and equals see an empty value instead.
                    if(newConfiguration.email_address.equals("placeholder@vendor.example"))
                        newConfiguration.email_address = "";

                    newConfiguration.email_username = objectEmail.getString("username");
                    newConfiguration.email_password = objectEmail.getString("password");
                    newConfiguration.email_ssl = objectEmail.getInt("ssl");
                    newConfiguration.email_tls = objectEmail.getInt("tls");

                    newConfiguration.email_recipient1 = objectEmail.getString("recipient1");
                    newConfiguration.email_recipient2 = objectEmail.getString("recipient2");
                    newConfiguration.email_recipient3 = objectEmail.getString("recipient3");
                    newConfiguration.email_recipient4 = objectEmail.getString("recipient4");
                    newConfiguration.email_recipient5 = objectEmail.getString("recipient5");
                    // The subject is read only when the comparison against "1.0" is positive and
                    // the key is present. Otherwise it keeps the empty default.
                    if(Device.compareFwVersion("1.0", newConfiguration.fw_version) > 0)
                        if(objectEmail.has("subject"))
                            newConfiguration.email_subject = objectEmail.getString("subject");
                }

            // Returning inside the try means the null below is reached only after a JSONException.
            return newConfiguration;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the toAdvancedJSON layout into currentConfig and returns that same instance, not a
     * copy. Entries whose id matches no existing input are skipped. Parsed events are appended to
     * each input's existing list, so events already there are kept, and parsing the same JSON
     * twice doubles them. On JSONException it returns null, but events added before the failure
     * stay on currentConfig.
     */
    @Nullable
    public static Configuration advancedConfigurationParseJSON(JSONObject object, Configuration currentConfig) {
        try {
            // Inputs
            // # Inputs.AIN
            JSONArray objectsAIN = object.getJSONArray("ain");
                for(int i = 0; i < objectsAIN.length(); i++) {
                    JSONObject io = objectsAIN.getJSONObject(i);
                    int id = io.getInt("id");

                    ConfigAin ain = null;
                    // A linear search that keeps the first input with a matching id, the same rule
                    // getConfigAinById follows.
                    for(ConfigAin loopAin : currentConfig.inputs_ain) {
                        if(loopAin.id == id) {
                            ain = loopAin;
                            break;
                        }
                    }

                    if(ain == null)
                        continue;

                    // # AIN's Events
                    if(Device.compareFwVersion("1.3", currentConfig.fw_version) > 0) {
                        // The "event" array is optional per entry. When it is missing, that
                        // input's events are left unchanged.
                        if(io.has("event")) {
                            JSONArray ainEvents = io.getJSONArray("event");
                            for (int j = 0; j < ainEvents.length(); j++) {
                                JSONObject objectEvent = ainEvents.getJSONObject(j);

                                EventIO newEvent = new EventIO();
                                newEvent.id = objectEvent.getInt("id");
                                newEvent.operator = objectEvent.getInt("operator");
                                // The threshold is read as a double, matching the unscaled value
                                // toJSON writes. This differs from the int-scaled min and max.
                                newEvent.threshold = objectEvent.getDouble("threshold");
                                newEvent.enable = objectEvent.getInt("enable");

                                ain.events.add(newEvent);
                            }
                        }
                    }
                }

            // # Inputs.DIN
            JSONArray objectsDIN = object.getJSONArray("din");
                for(int i = 0; i < objectsDIN.length(); i++) {
                    JSONObject io = objectsDIN.getJSONObject(i);
                    int id = io.getInt("id");

                    ConfigDin din = null;
                    // Same first-match lookup as for AIN, run over the digital inputs.
                    for(ConfigDin loopDin : currentConfig.inputs_din) {
                        if(loopDin.id == id) {
                            din = loopDin;
                            break;
                        }
                    }

                    if(din == null)
                        continue;

                    // # DIN's Events
                    if(Device.compareFwVersion("1.3", currentConfig.fw_version) > 0) {
                        if(io.has("event")) {
                            JSONArray dinEvents = io.getJSONArray("event");
                            for (int j = 0; j < dinEvents.length(); j++) {
                                JSONObject objectEvent = dinEvents.getJSONObject(j);

                                EventIO newEvent = new EventIO();
                                newEvent.id = objectEvent.getInt("id");
                                newEvent.operator = objectEvent.getInt("operator");
                                newEvent.threshold = objectEvent.getDouble("threshold");
                                newEvent.enable = objectEvent.getInt("enable");

                                din.events.add(newEvent);
                            }
                        }
                    }
                }

            // The caller receives the very object it passed in, now carrying the added events.
            return currentConfig;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public ConfigAin getConfigAinById(int id) {
        for(ConfigAin ain : inputs_ain)
            if(ain.id == id)
                return ain;

        return null;
    }

    @Nullable
    public ConfigDin getConfigDinById(int id) {
        for(ConfigDin din : inputs_din)
            if(din.id == id)
                return din;

        return null;
    }

    /**
     * Copies live values from a SensorReadings into this configuration's inputs, matching by id.
     * Readings whose id has no configured input are ignored. Each reading triggers a linear
     * lookup, so the cost grows with readings times inputs.
     */
    public void updateSensorReadings(SensorReadings sensorReadings) {
        for(ConfigAin sensorAIN : sensorReadings.inputs_ain) {
            ConfigAin configAIN = getConfigAinById(sensorAIN.id);
            if(configAIN == null)
                continue;

            // An AIN value is copied directly, while a DIN value goes through setValue below.
            configAIN.value = sensorAIN.value;
        }

        for(ConfigDin sensorDIN : sensorReadings.inputs_din) {
            ConfigDin configDIN = getConfigDinById(sensorDIN.id);
            if(configDIN == null)
                continue;

            // The digital value is stored through setValue together with this configuration's
            // wake_up_time, not by direct assignment.
            configDIN.setValue(sensorDIN.value, this.wake_up_time);
        }
    }

    // # Static
    public static String getWakeupTimeString(int time, Context context) {
        switch (time) {
            case WAKE_UP_TIME_1MINUTE:
                return context.getResources().getString(R.string.time_1_minute);
            case WAKE_UP_TIME_5MINUTES:
                return context.getResources().getString(R.string.time_5_minutes);
            case WAKE_UP_TIME_15MINUTES:
                return context.getResources().getString(R.string.time_15_minutes);
            case WAKE_UP_TIME_30MINUTES:
                return context.getResources().getString(R.string.time_30_minutes);
            case WAKE_UP_TIME_1HOUR:
                return context.getResources().getString(R.string.time_1_hour);
            case WAKE_UP_TIME_3HOURS:
                return context.getResources().getString(R.string.time_3_hours);
            case WAKE_UP_TIME_6HOURS:
                return context.getResources().getString(R.string.time_6_hours);
            case WAKE_UP_TIME_12HOURS:
                return context.getResources().getString(R.string.time_12_hours);
            case WAKE_UP_TIME_24HOURS:
                return context.getResources().getString(R.string.time_24_hours);
        }

        return "";
    }

    /**
     * Every value not listed, for example 120, reaches the default label. That label sits directly
     * above the 24-hour case, so it shares the 24-hour string. This method never returns an empty
     * string, unlike getWakeupTimeString.
     */
    public static String getDataDeliveryTimeToString(int time, Context context) {
        switch (time) {
            case DATA_DELIVERY_TIME_15MINUTES:
                return context.getString(R.string.time_15_minutes);
            case DATA_DELIVERY_TIME_30MINUTES:
                return context.getString(R.string.time_30_minutes);
            case DATA_DELIVERY_TIME_1HOUR:
                return context.getString(R.string.time_1_hour);
            case DATA_DELIVERY_TIME_6HOURS:
                return context.getString(R.string.time_6_hours);
            case DATA_DELIVERY_TIME_12HOURS:
                return context.getString(R.string.time_12_hours);
            case DATA_DELIVERY_TIME_2DAYS:
                return context.getString(R.string.time_2_days);
            case DATA_DELIVERY_TIME_1WEEK:
                return context.getString(R.string.time_1_week);
            default:
            case DATA_DELIVERY_TIME_24HOURS:
                return context.getString(R.string.time_24_hours);
        }
    }

    // # Cloning
    @Override
    public Configuration clone() throws CloneNotSupportedException {
        Configuration copy = (Configuration)super.clone();

        // Inputs
        copy.inputs_ain = new ArrayList<>();
        for(ConfigAin input : inputs_ain)
            copy.inputs_ain.add(input.clone());

        copy.inputs_din = new ArrayList<>();
        for(ConfigDin input : inputs_din)
            copy.inputs_din.add(input.clone());

        copy.inputs_modbus = new ArrayList<>();

        return copy;
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Configuration otherConfig) {
        // # General Configuration
        if(!timezone.equals(otherConfig.timezone))
            return false;

        // # Networking Configuration
        if(modem_max_wake_up_time != otherConfig.modem_max_wake_up_time)
            return false;

        if(!apn.equals(otherConfig.apn))
            return false;

        if(!apn_username.equals(otherConfig.apn_username))
            return false;

        if(!apn_password.equals(otherConfig.apn_password))
            return false;

        if(!ping_server.equals(otherConfig.ping_server))
            return false;

        if(!ntp_server1.equals(otherConfig.ntp_server1))
            return false;

        if(!ntp_server2.equals(otherConfig.ntp_server2))
            return false;

        // # Inputs
        if(inputs_ain.size() != otherConfig.inputs_ain.size())
            return false;

        if(inputs_din.size() != otherConfig.inputs_din.size())
            return false;

        // The modbus lists are compared only by size, not by their elements.
        if(inputs_modbus.size() != otherConfig.inputs_modbus.size())
            return false;

        for(ConfigAin thisInputAin : this.inputs_ain) {
            ConfigAin inputAin = otherConfig.getConfigAinById(thisInputAin.id);
            // An id present here but missing in the other configuration makes them unequal, even
            // when the list sizes match.
            if(inputAin == null)
                return false;

            if(!thisInputAin.equals(inputAin))
                return false;
        }

        for(ConfigDin thisInputDin : this.inputs_din) {
            ConfigDin inputDin = otherConfig.getConfigDinById(thisInputDin.id);
            if(inputDin == null)
                return false;

            if(!thisInputDin.equals(inputDin))
                return false;
        }

        // # Data Sampling
        if(wake_up_time != otherConfig.wake_up_time)
            return false;

        if(wait_sensors != otherConfig.wait_sensors)
            return false;

        // # Data Delivery
        if(data_delivery_time != otherConfig.data_delivery_time)
            return false;

        // # Data Delivery - HTTPS
        if(https_enable != otherConfig.https_enable)
            return false;

        if(!https_url.equals(otherConfig.https_url))
            return false;

        if(https_port != otherConfig.https_port)
            return false;

        // # Data Delivery - FTP
        if(ftp_enable != otherConfig.ftp_enable)
            return false;

        if(!ftp_url.equals(otherConfig.ftp_url))
            return false;

        if(ftp_port != otherConfig.ftp_port)
            return false;

        if(!ftp_username.equals(otherConfig.ftp_username))
            return false;

        if(!ftp_password.equals(otherConfig.ftp_password))
            return false;

        // # Data Delivery - Email
        if(email_enable != otherConfig.email_enable)
            return false;

        if(!email_server.equals(otherConfig.email_server))
            return false;

        if(email_port != otherConfig.email_port)
            return false;

        if(!email_address.equals(otherConfig.email_address))
            return false;

        if(!email_username.equals(otherConfig.email_username))
            return false;

        if(!email_password.equals(otherConfig.email_password))
            return false;

        if(email_ssl != otherConfig.email_ssl)
            return false;

        if(email_tls != otherConfig.email_tls)
            return false;

        if(!email_recipient1.equals(otherConfig.email_recipient1))
            return false;

        if(!email_recipient2.equals(otherConfig.email_recipient2))
            return false;

        if(!email_recipient3.equals(otherConfig.email_recipient3))
            return false;

        if(!email_recipient4.equals(otherConfig.email_recipient4))
            return false;

        if(!email_recipient5.equals(otherConfig.email_recipient5))
            return false;

        // The subject is compared even for firmware where toJSON leaves it out.
        if(!email_subject.equals(otherConfig.email_subject))
            return false;

        // No further differences found
        return true;
    }

    // # Validation
    // ## Networking
    public static ValidationResult validateAPN(String apn, Context context) {
        ValidationResult result = new ValidationResult();

        if(apn.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else if(apn.length() > 64) {
            result.isValid = false;
            result.error = context.getString(R.string.max_64_characters);
        } else
            result.isValid = true;

        return result;
    }

    /**
     * Unlike validateAPN, an empty username is accepted, and only lengths above 64 fail.
     */
    public static ValidationResult validateAPNUsername(String username, Context context) {
        ValidationResult result = new ValidationResult();

        if(username.length() > 64) {
            result.isValid = false;
            result.error = context.getString(R.string.max_64_characters);
        } else
            result.isValid = true;

        return result;
    }

    /**
     * Same rule as the APN username: empty is valid and the maximum is 64 characters.
     */
    public static ValidationResult validateAPNPassword(String password, Context context) {
        ValidationResult result = new ValidationResult();

        if(password.length() > 64) {
            result.isValid = false;
            result.error = context.getString(R.string.max_64_characters);
        } else
            result.isValid = true;

        return result;
    }

    /**
     * The checks run in order: empty, then longer than 128, then Patterns.DOMAIN_NAME. The first
     * failure sets the message.
     */
    public static ValidationResult validatePingServer(String server, Context context) {
        ValidationResult result = new ValidationResult();

        if(server.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            if (server.length() > 128) {
                result.isValid = false;
                result.error = context.getString(R.string.max_128_characters);
            } else if(!Patterns.DOMAIN_NAME.matcher(server).matches()) {
                result.isValid = false;
                result.error = context.getString(R.string.not_valid);
            } else
                result.isValid = true;
        }

        return result;
    }

    /**
     * Same three checks and messages as validatePingServer.
     */
    public static ValidationResult validateNTPServer(String server, Context context) {
        ValidationResult result = new ValidationResult();

        if(server.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            if (server.length() > 128) {
                result.isValid = false;
                result.error = context.getString(R.string.max_128_characters);
            } else if(!Patterns.DOMAIN_NAME.matcher(server).matches()) {
                result.isValid = false;
                result.error = context.getString(R.string.not_valid);
            } else
                result.isValid = true;
        }

        return result;
    }

    // ## Data Sampling
    public static ValidationResult validateWaitSensorsTime(String time, Context context, int wakeUpTime) {
        ValidationResult result = new ValidationResult();

        // Rejects anything that is not plain digits, including a minus sign, a decimal point or
        // spaces. For example, "-5" gets the not-a-positive-number message.
        if(!time.matches("^[0-9]+$")) {
            result.isValid = false;
            result.error = context.getString(R.string.not_a_positive_number);
        } else {
            // Limiting the text to three digits before Integer.parseInt keeps very long digit
            // strings, such as "99999999999", from overflowing int and throwing.
            if (!time.matches("^[0-9]{1,3}$")) {
                result.isValid = false;
                result.error = context.getString(R.string.min_0_and_max_180);
            } else {

                int seconds = Integer.parseInt(time);
                // Strings like "200" pass the three-digit check but exceed 180 here, and get the
                // same range message.
                if ((seconds < 0) || (seconds > 180)) {
                    result.isValid = false;
                    result.error = context.getString(R.string.min_0_and_max_180);
                } else if(seconds >= wakeUpTime) {
                    result.isValid = false;
                    result.error = context.getString(R.string.must_be_lower_than_the_sampling_time);
                } else
                    result.isValid = true;
            }
        }

        return result;
    }

    // ## HTTPS
    public static ValidationResult validateHttpsUrl(String url, Context context) {
        ValidationResult result = new ValidationResult();

        if(url.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else if(url.length() > 256) {
            result.isValid = false;
            result.error = context.getString(R.string.max_256_characters);
        } else if(!(Patterns.WEB_URL.matcher(url).matches() || (Patterns.IP_ADDRESS.matcher(url).matches())) || url.contains("://")) {
            result.isValid = false;
            result.error = context.getString(R.string.not_valid);
        } else
            result.isValid = true;

        return result;
    }

    // ## FTP
    public static ValidationResult validateFtpUrl(String url, Context context) {
        ValidationResult result = new ValidationResult();

        if(url.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else if(url.length() > 256) {
            result.isValid = false;
            result.error = context.getString(R.string.max_256_characters);
        } else if(!(Patterns.WEB_URL.matcher(url).matches() || (Patterns.IP_ADDRESS.matcher(url).matches()))) {
            result.isValid = false;
            result.error = context.getString(R.string.not_ftp_url);
        } else
            result.isValid = true;

        return result;
    }

    /**
     * The regex allows 1 to 5 digits, so Integer.parseInt cannot overflow. Then the range 1 to
     * 65535 is enforced: "0" and "70000" pass the regex but fail the range, and "123456" fails the
     * regex. All three get the same message.
     */
    public static ValidationResult validatePort(String port, Context context) {
        ValidationResult result = new ValidationResult();

        if(port.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            if (!port.matches("^[0-9]{1,5}$")) {
                result.isValid = false;
                result.error = context.getString(R.string.min_1_and_max_65535);
            } else {
                int porti = Integer.parseInt(port);
                if ((porti < 1) || (porti > 65535)) {
                    result.isValid = false;
                    result.error = context.getString(R.string.min_1_and_max_65535);
                } else
                    result.isValid = true;
            }
        }

        return result;
    }

    /**
     * Unlike the APN username, this username is required, with 1 to 128 characters.
     */
    public static ValidationResult validateUsername(String username, Context context) {
        ValidationResult result = new ValidationResult();

        if(username.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else if(username.length() > 128) {
            result.isValid = false;
            result.error = context.getString(R.string.max_128_characters);
        } else
            result.isValid = true;

        return result;
    }

    /**
     * Password is required, with 1 to 128 characters.
     */
    public static ValidationResult validatePassword(String password, Context context) {
        ValidationResult result = new ValidationResult();

        if(password.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else if(password.length() > 128) {
            result.isValid = false;
            result.error = context.getString(R.string.max_128_characters);
        } else
            result.isValid = true;

        return result;
    }

    // # Email
    public static ValidationResult validateEmailServer(String server, Context context) {
        ValidationResult result = new ValidationResult();

        if(server.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            if (server.length() > 128) {
                result.isValid = false;
                result.error = context.getString(R.string.max_128_characters);
            } else if(!(Patterns.DOMAIN_NAME.matcher(server).matches() || (server.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$")))) {
                result.isValid = false;
                result.error = context.getString(R.string.not_valid);
            } else
                result.isValid = true;
        }

        return result;
    }

    /**
     * The sender address is required, at most 128 characters, and must match
     * Patterns.EMAIL_ADDRESS.
     */
    public static ValidationResult validateEmailAddress(String email, Context context) {
        ValidationResult result = new ValidationResult();

        if(email.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            if (email.length() > 128) {
                result.isValid = false;
                result.error = context.getString(R.string.max_128_characters);
            } else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                result.isValid = false;
                result.error = context.getString(R.string.not_valid);
            } else
                result.isValid = true;
        }

        return result;
    }

    /**
     * The same checks as validateEmailAddress, except that an empty string is valid, which lets
     * unused recipient slots stay blank.
     */
    public static ValidationResult validateEmailRecipient(String email, Context context) {
        ValidationResult result = new ValidationResult();

        if(email.length() == 0) {
            result.isValid = true;
        } else {
            if (email.length() > 128) {
                result.isValid = false;
                result.error = context.getString(R.string.max_128_characters);
            } else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                result.isValid = false;
                result.error = context.getString(R.string.not_valid);
            } else
                result.isValid = true;
        }

        return result;
    }

    /**
     * The subject is required and may not exceed 128 characters. There are no further content
     * checks.
     */
    public static ValidationResult validateEmailSubject(String subject, Context context) {
        ValidationResult result = new ValidationResult();

        if(subject.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            if (subject.length() > 128) {
                result.isValid = false;
                result.error = context.getString(R.string.max_128_characters);
            } else
                result.isValid = true;
        }

        return result;
    }

    // # AIN's IO Events
    public static ValidationResult validateMinimum(String min, Context context) {
        ValidationResult result = new ValidationResult();

        if(min.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            try {
                // The parsed number is discarded; only whether parsing succeeds matters.
                Double.parseDouble(min);
                result.isValid = true;
            } catch (NumberFormatException e) {
                result.isValid = false;
                result.error = context.getString(R.string.not_valid);
            }
        }

        return result;
    }

    /**
     * Same parse-only rule as validateMinimum. Its relation to the minimum is not checked here.
     */
    public static ValidationResult validateMaximum(String max, Context context) {
        ValidationResult result = new ValidationResult();

        if(max.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            try {
                Double.parseDouble(max);
                result.isValid = true;
            } catch (NumberFormatException e) {
                result.isValid = false;
                result.error = context.getString(R.string.not_valid);
            }
        }

        return result;
    }

    // # DIN's IO Events
    public static ValidationResult validateVolume(String volume, Context context) {
        ValidationResult result = new ValidationResult();

        if(volume.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            try {
                Double.parseDouble(volume);
                result.isValid = true;
            } catch (NumberFormatException e) {
                result.isValid = false;
                result.error = context.getString(R.string.not_valid);
            }
        }

        return result;
    }

    // # Shared IO Events
    public static ValidationResult validateUnit(String unit, Context context) {
        ValidationResult result = new ValidationResult();

        if(unit.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else if(unit.length() > 16) {
            result.isValid = false;
            result.error = context.getString(R.string.max_16_characters);
        } else
            result.isValid = true;

        return result;
    }

    /**
     * The length limit depends on the firmware comparison against "1.4": 16 characters when it is
     * positive, 8 otherwise. For example, a 12-character label passes only in the first case. An
     * empty label always fails.
     */
    public static ValidationResult validateActiveLabel(String activeLabel, String fwVersion, Context context) {
        ValidationResult result = new ValidationResult();

        if(activeLabel.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            if (Device.compareFwVersion("1.4", fwVersion) > 0) {
                if (activeLabel.length() > 16) {
                    result.isValid = false;
                    result.error = context.getString(R.string.max_16_characters);
                } else
                    result.isValid = true;
            } else {
                if (activeLabel.length() > 8) {
                    result.isValid = false;
                    result.error = context.getString(R.string.max_8_characters);
                } else
                    result.isValid = true;
            }
        }

        return result;
    }

    /**
     * Same rules as validateActiveLabel: required, with 16 or 8 characters allowed depending on
     * the "1.4" comparison.
     */
    public static ValidationResult validateInactiveLabel(String inactiveLabel, String fwVersion, Context context) {
        ValidationResult result = new ValidationResult();

        if(inactiveLabel.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            if (Device.compareFwVersion("1.4", fwVersion) > 0) {
                if (inactiveLabel.length() > 16) {
                    result.isValid = false;
                    result.error = context.getString(R.string.max_16_characters);
                } else
                    result.isValid = true;
            } else {
                if (inactiveLabel.length() > 8) {
                    result.isValid = false;
                    result.error = context.getString(R.string.max_8_characters);
                } else
                    result.isValid = true;
            }
        }

        return result;
    }

    /**
     * The name is optional: empty passes, and only more than 16 characters fails.
     */
    public static ValidationResult validateName(String name, Context context) {
        ValidationResult result = new ValidationResult();

        if(name.length() > 16) {
            result.isValid = false;
            result.error = context.getString(R.string.max_16_characters);
        } else
            result.isValid = true;

        return result;
    }

    /**
     * Same parse-only rule as the min and max checks. toJSON writes the stored threshold unscaled.
     */
    public static ValidationResult validateEventThreshold(String eventThreshold, Context context) {
        ValidationResult result = new ValidationResult();

        if(eventThreshold.length() == 0) {
            result.isValid = false;
            result.error = context.getString(R.string.it_can_not_be_empty);
        } else {
            try {
                Double.parseDouble(eventThreshold);
                result.isValid = true;
            } catch (NumberFormatException e) {
                result.isValid = false;
                result.error = context.getString(R.string.not_valid);
            }
        }

        return result;
    }
}
