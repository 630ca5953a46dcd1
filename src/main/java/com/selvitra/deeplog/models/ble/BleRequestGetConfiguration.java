/*
 * Reads the device configuration with an empty payload and sub_type 0; on a reply with result 0 it
 * parses the msg into the configuration field.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import com.selvitra.deeplog.models.device.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequestGetConfiguration extends BleRequest {

    protected static final String TAG = "BleReqGetConfiguration";

    public Configuration configuration = null;

    public BleRequestGetConfiguration() {
        this.type = BleRequest.TYPE_GET_DEVICE_CONFIGURATION;

        JSONObject payload = new JSONObject();
        setPayload(payload);
    }

    /**
     * Checks run in order: msg present, result present, result an integer, result 0; the first
     * that does not hold calls fail().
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

        // The field is assigned before the null check, so after a parse failure it holds null and
        // the request fails.
        this.configuration = Configuration.parseJSON(this.payloadMessageResponse);
        if (this.configuration == null) {
            fail();
            return;
        }

        super.success();
    }

}
