/*
 * Asks the device to test its network settings; a reply with result 0 is parsed into
 * testNetworkingConfiguration, and unlike the base class a timeout is reported through onTimeout
 * rather than as a failure.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import com.selvitra.deeplog.models.device.TestNetworkingConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequestTestConnectivity extends BleRequest {

    protected static final String TAG = "BleReqTestConnectivity";

    public TestNetworkingConfiguration testNetworkingConfiguration = null;

    public BleRequestTestConnectivity() {
        this.type = BleRequest.TYPE_TEST_NETWORK_CONFIG;

        JSONObject payload = new JSONObject();
        setPayload(payload);
    }

    /**
     * Skips fail(), so the STATUS_TIMEOUT set by the timer stays and onFail is not called; when
     * called from the timer, that timer has already run, so nothing is left to cancel.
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

        // A result of 4, network test failure, ends in fail() like any other non-zero value, and
        // the resulting STATUS_FAIL tells it apart from STATUS_TIMEOUT.
        if (result != BleRequest.RESPONSE_RESULT_SUCCESS) {
            Log.e(TAG, "success() - result is not success (" + result + ")");
            fail();
            return;
        }

        testNetworkingConfiguration = TestNetworkingConfiguration.parseJSON(this.payloadMessageResponse);

        if (testNetworkingConfiguration == null) {
            super.fail();
        } else {
            super.success();
        }
    }

}
