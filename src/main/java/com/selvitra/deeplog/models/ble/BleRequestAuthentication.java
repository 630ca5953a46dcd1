/*
 * Authentication request that sends the pairing key to the device and succeeds only when the
 * device answers with result 0; setPairingKey must be called before the packet is built, since the
 * constructor sets no payload and getPacket returns null without one.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequestAuthentication extends BleRequest {

    protected static final String TAG = "BleReqAuthentication";

    public BleRequestAuthentication() {
        this.type = BleRequest.TYPE_AUTHENTICATION;
    }

    public void setPairingKey(String pairingKey) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("key", pairingKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setPayload(payload);
    }

    /**
     * A missing msg, a missing or non-integer result, or a non-zero result such as 2 ends in
     * fail() instead of success.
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
