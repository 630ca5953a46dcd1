/*
 * Base for one request and reply exchange with the device over BLE: it turns a JSON payload into
 * packets tagged with type and sub_type, collects the reply in chunks through a BleResponse, and
 * decodes the finished reply into its msg object. A main-thread timer ends the request when no
 * chunk arrives within executionTimeout, and each chunk restarts it. Completion flows through
 * success(), fail() or timeout(), which subclasses override to check the msg or change timeout
 * handling, while onSuccess, onFail and onTimeout are empty hooks for callers.
 */
package com.selvitra.deeplog.models.ble;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.selvitra.deeplog.models.Protocol;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
    This is the base class for ble requests, usually used to get info from device like configuration, reading
 */
public class BleRequest implements BleResponse.BleResponseCallbacks {

    protected static final String TAG = "BleRequest";

    /**
     * Milliseconds the request may stay silent before the timeout fires; subclasses raise
     * executionTimeout for slow operations.
     */
    private static final int EXECUTION_TIMEOUT = 5000;

    /*
    There are several response result that the device can give back
        0: success
        1: invalid json
        2: error in operation support
        3: cannot write in flash
        4: error in test network connectivity
        5: generic error
    */
    public static final int RESPONSE_RESULT_SUCCESS = 0;
    public static final int RESPONSE_RESULT_INVALID_JSON = 1;
    public static final int RESPONSE_RESULT_OPERATION = 2;
    public static final int RESPONSE_RESULT_FAIL_TO_WRITE_FLASH = 3;
    public static final int RESPONSE_RESULT_FAIL_NETWORK_TEST = 4;
    public static final int RESPONSE_RESULT_GENERIC_ERROR = 5;

    /**
     * Each type value is sent as the packet op and must match the op in the device reply, or the
     * reply is rejected.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_AUTHENTICATION = 1;
    public static final int TYPE_SET_DATE_TIME = 2;
    public static final int TYPE_SET_DEVICE_CONFIGURATION = 3;
    public static final int TYPE_GET_DEVICE_CONFIGURATION = 4;
    public static final int TYPE_GET_DEVICE_STATUS = 5;
    public static final int TYPE_GET_SENSORS_READING = 6;
    public static final int TYPE_TEST_NETWORK_CONFIG = 7;
    public static final int TYPE_TEST_PORTAL_DATA_DELIVERY = 8;
    public static final int TYPE_TEST_FTP_DATA_DELIVERY = 9;
    public static final int TYPE_TEST_EMAIL_DATA_DELIVERY = 10;
    public static final int TYPE_POWER_OFF = 11;
    public static final int TYPE_TEST_RESTART_AND_GET_SENSORS_READING = 12;

    public static final int SUB_TYPE_0 = 0;
    public static final int SUB_TYPE_1 = 1;

    /**
     * Values are ordered: everything below STATUS_EXECUTED counts as still running, which the
     * timer and resetTimeout checks rely on.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_EXECUTING = 1;
    public static final int STATUS_WRITING = 2;
    public static final int STATUS_WAITING_RESPONSE = 3;
    public static final int STATUS_EXECUTED = 4;             // from here on the request is no longer running
    public static final int STATUS_SUCCESS = 5;
    public static final int STATUS_FAIL = 6;
    public static final int STATUS_TIMEOUT = 7;

    /**
     * Read each time the timer is posted, so a subclass sets it in its constructor, before
     * startTimeout is called.
     */
    protected int executionTimeout = EXECUTION_TIMEOUT;

    public int type = TYPE_NONE;
    public int sub_type = SUB_TYPE_0;
    public int status = STATUS_NONE;
    public List<byte[]> packet = new ArrayList<>();
    /**
     * Set by onBleResponseSuccess only after the reply passed the op and msg checks, and read by
     * the subclass success() overrides.
     */
    protected JSONObject payloadMessageResponse; // contains the response message

    private JSONObject payload = null;
    /**
     * Runs on the main looper; it marks the request as timed out only while it is still running,
     * then calls timeout(), which in this class turns it into a failure.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (status < STATUS_EXECUTED) {
                status = STATUS_TIMEOUT;
            }
            timeout();
        }
    };
    private Handler handler = new Handler(Looper.getMainLooper());
    private BleResponse bleResponse = new BleResponse();

    public BleRequest() {
        bleResponse.registerCallbacks(this);
    }

    public void onSuccess() {
    }

    public void onFail() {
    }

    public void onTimeout() {
    }

    /**
     * Sets the final failed state, cancels the pending timer so no later timeout fires, then calls
     * the onFail hook.
     */
    public void fail() {
        status = STATUS_FAIL;
        handler.removeCallbacks(timeoutRunnable);
        onFail();
    }

    /**
     * By default a timeout ends as a failure: fail() overwrites STATUS_TIMEOUT with STATUS_FAIL
     * and calls onFail, not onTimeout; subclasses that want onTimeout override this.
     */
    public void timeout() {
        fail();
    }

    /**
     * Subclasses override this to check the msg and call super.success() only when it is valid, so
     * the status change and onSuccess come last.
     */
    public void success() {
        status = STATUS_SUCCESS;
        handler.removeCallbacks(timeoutRunnable);
        onSuccess();
    }

    public void startTimeout() {
        handler.postDelayed(timeoutRunnable, executionTimeout);
    }

    /**
     * Restarts the full window while the request is running; e.g. with 5000 ms and chunks at 0 s,
     * 3 s and 7 s the deadline moves to 12 s. After completion it returns at once, so late chunks
     * cannot rearm the timer.
     */
    public void resetTimeout() {
        if (status >= STATUS_EXECUTED) {
            return;
        }

        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, executionTimeout);
    }

    /**
     * Sets the waiting state and calls empty() on the BleResponse before chunks for this request
     * are added.
     */
    public void waitingResponse() {
        status = STATUS_WAITING_RESPONSE;
        bleResponse.empty();
    }

    public void writing() {
        status = STATUS_WRITING;
    }

    /**
     * Returns null when no payload was set, e.g. for set-configuration requests whose caller has
     * not called setPayload yet; otherwise it encodes type, sub_type and payload through
     * Protocol.createPacket on each call and returns them in a new list.
     */
    public List<byte[]> getPacket() {
        if (payload == null) {
            return null;
        }

        // the payload may carry the pairing key or credentials, so only its kind is logged
        Log.v(TAG, "Send payload: type " + this.type + ", sub_type " + this.sub_type);
        List<byte[]> packetFormPayload = Protocol.createPacket(this.type, this.sub_type, payload);
        return new ArrayList<>(packetFormPayload);
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    /**
     * Each chunk counts as activity and pushes the deadline back; this object was registered as
     * the BleResponse callbacks in the constructor, so the assembled reply comes back through the
     * methods below.
     */
    public void addResponseChunk(byte[] chunk) {
        bleResponse.addChunk(chunk);
        resetTimeout();
    }

    @Nullable
    public JSONObject getResponseMessage() {
        return this.payloadMessageResponse;
    }

    // region - BleResponseCallbacks

    @Override
    public void onBleResponseFail() {
        fail();
    }

    /**
     * Decodes the finished reply: the bytes become an ASCII string, which must parse as a JSON
     * object whose integer op equals this.type and whose msg is an object; any step that does not
     * hold calls fail(). Example: for a readings request (type 6) the reply
     * {"op":6,"msg":{"result":0}} stores the msg and calls success(), while op 5 fails.
     */
    @Override
    public void onBleResponseSuccess(List<Byte> payload) {
        if (payload == null) {
            Log.e(TAG, "onBleResponseSuccess() - payload is null");
            fail();
            return;
        }

        int size = payload.size();
        byte result[];
        result = new byte[size];
        // Unboxes each Byte into a plain array so it can be decoded as a String.
        for (int i = 0; i < size; i++) {
            result[i] = payload.get(i);
        }
        String payloadString = "";
        try {
            payloadString = new String(result, "ASCII");
            Log.v(TAG, "onBleResponseSuccess() - " + payloadString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            fail();
            return;
        }

        JSONObject root = null;
        try {
            root = new JSONObject(payloadString);
        } catch (JSONException e) {
            e.printStackTrace();
            fail();
            return;
        }

        if (root.has("op") == false) {
            Log.e(TAG, "onBleResponseSuccess() - there is no op");
            fail();
            return;
        }

        try {
            int op = root.getInt("op");
            if (op != this.type) {
                Log.e(TAG, "onBleResponseSuccess() - op is different than type");
                fail();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            fail();
            return;
        }

        if (root.has("msg") == false) {
            Log.e(TAG, "onBleResponseSuccess() - there is no msg");
            fail();
            return;
        }

        try {
            JSONObject msg = root.getJSONObject("msg");
            this.payloadMessageResponse = msg;
        } catch (JSONException e) {
            e.printStackTrace();
            fail();
            return;
        }

        // success() is overridable, so a subclass decides whether the stored msg really counts as
        // success.
        success();
    }

    //endregion
}
