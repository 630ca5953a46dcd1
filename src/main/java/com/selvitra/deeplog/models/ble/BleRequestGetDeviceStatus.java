/*
 * Asks the device for its status with an empty payload and, when the reply's result is 0, parses
 * the msg into deviceStatus.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import com.selvitra.deeplog.models.device.DeviceStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequestGetDeviceStatus extends BleRequest {

    protected static final String TAG = "BleReqGetDeviceStatus";

    public DeviceStatus deviceStatus = null;

    public BleRequestGetDeviceStatus() {
        this.type = BleRequest.TYPE_GET_DEVICE_STATUS;

        JSONObject payload = new JSONObject();
        setPayload(payload);
    }

    /**
     * Any result other than RESPONSE_RESULT_SUCCESS, such as 5 for a generic error, fails before
     * parsing is tried.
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

        // Success depends on the parse: a null status ends in fail(), otherwise the base success
        // sets the status and calls onSuccess.
        this.deviceStatus = DeviceStatus.parseJSON(this.payloadMessageResponse);

        if (this.deviceStatus == null) {
            super.fail();
        } else {
            super.success();
        }
    }

}
