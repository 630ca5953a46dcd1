/*
 * Requests the current sensor readings with an empty payload; a reply with result 0 is parsed into
 * sensorReadings, and the request succeeds only when that parse gives a value.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import com.selvitra.deeplog.models.device.SensorReadings;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequestGetReadings extends BleRequest {

    protected static final String TAG = "BleRequestGetReadings";

    /**
     * Null until a reply is parsed, and null again after a failed parse, so callers read it only
     * after onSuccess.
     */
    public SensorReadings sensorReadings = null;

    public BleRequestGetReadings() {
        this.type = BleRequest.TYPE_GET_SENSORS_READING;

        JSONObject payload = new JSONObject();
        setPayload(payload);
    }

    @Override
    public void success() {
        if (this.payloadMessageResponse == null) {
            fail();
            return;
        }

        if (this.payloadMessageResponse.has("result") == false) {
            Log.e(TAG, "success() - response not contains result");
            fail();
            return;
        }

        int result;
        try {
            result = this.payloadMessageResponse.getInt("result");
        } catch (JSONException e) {
            e.printStackTrace();
            fail();
            return;
        }

        // Readings are parsed only after result 0 is seen; e.g. result 1 for invalid JSON fails
        // first.
        if (result != BleRequest.RESPONSE_RESULT_SUCCESS) {
            Log.e(TAG, "success() - result is not success (" + result + ")");
            fail();
            return;
        }

        this.sensorReadings = SensorReadings.parseJSON(this.payloadMessageResponse);
        if (this.sensorReadings == null) {
            Log.e(TAG, "success() - sensorReadings is NULL");
            fail();
            return;
        }

        super.success();
    }

}
