/*
 * Reads the advanced part of the device configuration: it sends an empty payload with sub_type 1
 * and, on a reply with result 0, passes the msg together with the current configuration field to
 * the advanced parser.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import com.selvitra.deeplog.models.device.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequestGetAdvancedConfiguration extends BleRequest {

    protected static final String TAG = "BleReqGetConfiguration";

    /**
     * Can be set before the request runs; its value is handed to the advanced parser and replaced
     * by the parser's result on success.
     */
    public Configuration configuration = null;

    public BleRequestGetAdvancedConfiguration() {
        this.type = BleRequest.TYPE_GET_DEVICE_CONFIGURATION;
        this.sub_type = BleRequest.SUB_TYPE_1;  // This is the `advanced` get configuration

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

        if (result != BleRequest.RESPONSE_RESULT_SUCCESS) {
            Log.e(TAG, "success() - result is not success (" + result + ")");
            fail();
            return;
        }

        Configuration newConfiguration = Configuration.advancedConfigurationParseJSON(this.payloadMessageResponse, this.configuration);
        // A null from the parser fails the request and leaves the previous configuration field
        // unchanged.
        if (newConfiguration == null) {
            fail();
            return;
        }

        this.configuration = newConfiguration;

        super.success();
    }

}
