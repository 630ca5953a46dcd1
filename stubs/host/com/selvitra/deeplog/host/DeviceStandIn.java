/*
 * Imitates the logger over Robolectric's Bluetooth shadows, not a radio. Advertisements, the
 * connection event and every answer are posted on the main looper, so they arrive only as a test
 * lets that looper's time pass. Each answer is handed straight to the app's callback.
 */
package com.selvitra.deeplog.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a DeepLog data logger, a Bluetooth LE peripheral (hardware), built on Robolectric's
 * Bluetooth shadows. It advertises as a DeepLog, offers the UART-like service the app connects to,
 * reassembles every framed request the app writes on RX and answers on TX, in 20-byte
 * notifications, from its own state, which it loads from device.json beside it: pairing key,
 * configuration (with each input's events), battery charge, readings and test outcomes. Tests may
 * change that state; ops listed in "silent_ops" get no answer.
 */
public class DeviceStandIn {

    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MANUFACTURER_CODE = 1375;
    private static final long ADVERTISING_INTERVAL_MILLIS = 1000;
    private static final long ANSWER_DELAY_MILLIS = 50;
    private static final int CHUNK = 20;

    /** The device's own state; tests may change it. */
    public final JSONObject state;
    public final String address;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice bluetoothDevice;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private boolean poweredOn = true;
    /** The op of every request it received, in order. */
    public final List<Integer> requests = new ArrayList<>();
    private int readingsTaken = 0;

    /** Powers a device on near the phone, with the state of device.json. */
    public static DeviceStandIn start(Context context) {
        try (InputStream in = DeviceStandIn.class.getResourceAsStream("device.json")) {
            return new DeviceStandIn(context, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private DeviceStandIn(Context context, JSONObject state) throws JSONException {
        this.state = state;
        address = state.getString("address");
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        bluetoothDevice = adapter.getRemoteDevice(address);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(this::onConnect);
        main.post(this::advertise);
    }

    public boolean isPoweredOn() {
        return poweredOn;
    }

    // ---- radio ------------------------------------------------------------------------------

    /** Sends its advertisement to every scan running, as the radio would, once a second. */
    private void advertise() {
        if (!poweredOn) {
            return;
        }
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            ScanResult result = scanResult();
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                // Every registered scan callback gets this result, whatever ScanFilter list or
                // settings the app started its scan with. Android passes on only results that
                // match the scan's filters.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        main.postDelayed(this::advertise, ADVERTISING_INTERVAL_MILLIS);
    }

    private ScanResult scanResult() {
        byte[] model = state.optString("model").getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 4 + model.length];
        record[0] = 2;
        record[1] = 0x01; // flags
        record[2] = 0x06;
        record[3] = (byte) (3 + model.length);
        record[4] = (byte) 0xFF; // manufacturer specific data, company code little-endian
        record[5] = (byte) (MANUFACTURER_CODE & 0xFF);
        record[6] = (byte) (MANUFACTURER_CODE >> 8);
        System.arraycopy(model, 0, record, 7, model.length);
        return new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(record), state.optInt("rssi"), System.nanoTime());
    }

    private void onConnect(BluetoothGatt newGatt) {
        if (!poweredOn) {
            return; // a device that is off never answers
        }
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(gatt).setGattCallback(new Link());
        received.reset();
        main.postDelayed(() -> shadowOf(gatt).notifyConnection(address), 100);
    }

    /** Passes the link's events to the app, reading every chunk the app writes on RX. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write is only passed on to the app and nothing is recorded. Enabling
            // or disabling notifications on TX through CLIENT_CONFIGURATION therefore changes
            // nothing in this stub.
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] chunk = characteristic.getValue();
            app.onCharacteristicWrite(g, characteristic, status);
            if (characteristic.getUuid().equals(RX)) {
                received.write(chunk, 0, chunk.length);
                takeRequests();
            }
        }
    }

    // ---- framing ----------------------------------------------------------------------------

    /** Takes each complete frame from what was received: 1F 1F, version, id, flag, length, reserved, JSON, CRC. */
    private void takeRequests() {
        byte[] bytes = received.toByteArray();
        int start = 0;
        while (start + 1 < bytes.length && !(bytes[start] == 0x1F && bytes[start + 1] == 0x1F)) {
            start++;
        }
        if (bytes.length - start < 7) {
            return;
        }
        int total = ((bytes[start + 5] & 0xFF) << 8) | (bytes[start + 6] & 0xFF);
        if (bytes.length - start < total) {
            return;
        }
        byte[] frame = Arrays.copyOfRange(bytes, start, start + total);
        received.reset();
        received.write(bytes, start + total, bytes.length - start - total);
        int crc = crc16(frame, total - 2);
        if (total < 10 || frame[total - 2] != (byte) (crc >> 8) || frame[total - 1] != (byte) crc) {
            return; // a corrupt frame is dropped
        }
        try {
            JSONObject request = new JSONObject(new String(frame, 8, total - 10, StandardCharsets.US_ASCII));
            int op = request.getInt("op");
            requests.add(op);
            if (!silent(op)) {
                JSONObject answer = answer(op, frame[3], request.getJSONObject("msg"));
                main.postDelayed(() -> send(op, answer), ANSWER_DELAY_MILLIS);
            }
        } catch (JSONException e) {
            // not a request this device understands: no answer
        }
    }

    private boolean silent(int op) {
        JSONArray ops = state.optJSONArray("silent_ops");
        for (int i = 0; ops != null && i < ops.length(); i++) {
            if (ops.optInt(i) == op) {
                return true;
            }
        }
        return false;
    }

    private void send(int op, JSONObject msg) {
        if (gatt == null) {
            return;
        }
        byte[] payload;
        try {
            payload = new JSONObject().put("op", op).put("msg", msg).toString().getBytes(StandardCharsets.US_ASCII);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        int total = payload.length + 10;
        byte[] frame = new byte[total];
        frame[0] = 0x1F;
        frame[1] = 0x1F;
        frame[2] = 0x01;
        frame[4] = 0x01;
        frame[5] = (byte) (total >> 8);
        frame[6] = (byte) total;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        int crc = crc16(frame, total - 2);
        frame[total - 2] = (byte) (crc >> 8);
        frame[total - 1] = (byte) crc;
        for (int i = 0; i < total; i += CHUNK) {
            byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(total, i + CHUNK));
            tx.setValue(chunk); // as the framework does, for callbacks that read the value back
            // The notification reaches the app whether or not it enabled notifications on TX. A
            // real peripheral sends notifications only after the client has turned them on through
            // the client configuration descriptor.
            app.onCharacteristicChanged(gatt, tx, chunk);
        }
    }

    /** CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF. */
    static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    // ---- what the device does ---------------------------------------------------------------

    private JSONObject answer(int op, int subType, JSONObject msg) throws JSONException {
        JSONObject answer = new JSONObject().put("result", 0);
        JSONObject configuration = state.getJSONObject("configuration");
        switch (op) {
            case 1: // authentication
                answer.put("result", msg.optString("key").equals(state.getString("pairing_key")) ? 0 : 5);
                break;
            case 2: // date and time
                state.put("date_time", msg);
                break;
            case 3: // set configuration: full (events kept), or events only
                if (subType == 0) {
                    copyEvents(configuration, msg, true);
                    state.put("configuration", msg);
                } else {
                    copyEvents(msg, configuration, false);
                }
                break;
            case 4: // get configuration: full without events, or events only
                if (subType == 0) {
                    JSONObject copy = new JSONObject(configuration.toString());
                    for (String inputs : new String[]{"ain", "din"}) {
                        for (int i = 0; i < copy.getJSONArray(inputs).length(); i++) {
                            copy.getJSONArray(inputs).getJSONObject(i).remove("event");
                        }
                    }
                    copyKeys(copy, answer);
                } else {
                    for (String inputs : new String[]{"ain", "din"}) {
                        JSONArray events = new JSONArray();
                        JSONArray list = configuration.getJSONArray(inputs);
                        for (int i = 0; i < list.length(); i++) {
                            events.put(new JSONObject().put("id", list.getJSONObject(i).getInt("id"))
                                    .put("event", list.getJSONObject(i).optJSONArray("event")));
                        }
                        answer.put(inputs, events);
                    }
                }
                break;
            case 5: // status
                answer.put("battery_charge", state.getInt("battery_charge"));
                break;
            case 6: // readings
            case 12: // restart the sensors, then read them
                readingsTaken++;
                answer.put("ain", readings("ain", "raw", 4096));
                answer.put("din", readings("din", "count", Integer.MAX_VALUE));
                break;
            case 7: // network test
                copyKeys(state.getJSONObject("tests").getJSONObject("network"), answer);
                break;
            case 8:
                answer.put("portal_result", state.getJSONObject("tests").getInt("portal_result"));
                break;
            case 9:
                answer.put("ftp_result", state.getJSONObject("tests").getInt("ftp_result"));
                break;
            case 10:
                answer.put("email_result", state.getJSONObject("tests").getInt("email_result"));
                break;
            case 11: // power off: answers, then drops the link
                poweredOn = false;
                main.postDelayed(() -> shadowOf(gatt).notifyDisconnection(address), 300);
                break;
            default:
                answer.put("result", 2);
        }
        return answer;
    }

    /** Raw values that move on by each input's step at every reading. */
    private JSONArray readings(String inputs, String key, int range) throws JSONException {
        JSONArray values = new JSONArray();
        JSONArray list = state.getJSONObject("readings").getJSONArray(inputs);
        for (int i = 0; i < list.length(); i++) {
            JSONObject input = list.getJSONObject(i);
            long value = (input.getLong(key) + (long) readingsTaken * input.getInt("step")) % input.optInt("range", range);
            values.put(new JSONObject().put("id", input.getInt("id")).put("value", value));
        }
        return values;
    }

    /** Copies each input's "event" list from one configuration to the inputs of the same id in another. */
    private static void copyEvents(JSONObject from, JSONObject to, boolean onlyWhereMissing) throws JSONException {
        for (String inputs : new String[]{"ain", "din"}) {
            JSONArray source = from.getJSONArray(inputs);
            JSONArray target = to.getJSONArray(inputs);
            for (int i = 0; i < source.length(); i++) {
                JSONObject input = source.getJSONObject(i);
                for (int j = 0; j < target.length(); j++) {
                    JSONObject other = target.getJSONObject(j);
                    if (other.getInt("id") == input.getInt("id") && input.has("event")
                            && !(onlyWhereMissing && other.has("event"))) {
                        other.put("event", input.getJSONArray("event"));
                    }
                }
            }
        }
    }

    private static void copyKeys(JSONObject from, JSONObject to) throws JSONException {
        for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
