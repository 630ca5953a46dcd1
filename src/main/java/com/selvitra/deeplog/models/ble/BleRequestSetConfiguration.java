/*
 * Writes the basic configuration with sub_type 0; the caller supplies the payload through
 * setPayload, since getPacket returns null without it.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import org.json.JSONException;

public class BleRequestSetConfiguration extends BleRequest {

    protected static final String TAG = "BleReqSetConfiguration";

    public BleRequestSetConfiguration() {
        this.type = BleRequest.TYPE_SET_DEVICE_CONFIGURATION;
        // Gives the device 20000 ms between chunks instead of 5000 ms before the request times
        // out.
        this.executionTimeout = 20000;
    }

    /**
     * A reply result of 3, flash write failure, or any other non-zero value calls fail().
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
