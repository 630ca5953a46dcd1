/*
 * Asks the device to power off with an empty payload and reports success only when the reply
 * carries result 0.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequestPowerOff extends BleRequest {

    protected static final String TAG = "BleRequestPowerOff";

    public BleRequestPowerOff() {
        this.type = BleRequest.TYPE_POWER_OFF;

        JSONObject payload = new JSONObject();
        setPayload(payload);
    }

    /**
     * Success needs an answer: a missing msg or result, or a non-zero result, calls fail(), and
     * 5000 ms of silence ends through the default timeout as a failure.
     */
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

        if (result != BleRequest.RESPONSE_RESULT_SUCCESS) {
            Log.e(TAG, "success() - result is not success (" + result + ")");
            fail();
            return;
        }

        super.success();
    }

}
