/*
 * Asks the device to test e-mail data delivery with an empty payload; result 0 in the reply is
 * parsed into testEmail, and a timeout goes to onTimeout instead of failing.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import com.selvitra.deeplog.models.device.TestEmail;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequestTestEmail extends BleRequest {

    protected static final String TAG = "BleRequestTestEmail";

    public TestEmail testEmail  = null ;

    public BleRequestTestEmail() {
        this.type = BleRequest.TYPE_TEST_EMAIL_DATA_DELIVERY;
        JSONObject payload = new JSONObject();
        setPayload(payload);
    }

    /**
     * Leaves status at the STATUS_TIMEOUT set by the timer and calls only onTimeout, so onFail
     * runs only for a bad or rejected reply.
     */
    @Override
    public void timeout() {
        Log.e(TAG, "timeout()");
        onTimeout();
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

        // A null parse result fails the request; otherwise the base success sets STATUS_SUCCESS
        // and calls onSuccess.
        testEmail = TestEmail.parseJSON(this.payloadMessageResponse);

        if (testEmail == null) {
            super.fail();
        } else {
            super.success();
        }
    }

}
