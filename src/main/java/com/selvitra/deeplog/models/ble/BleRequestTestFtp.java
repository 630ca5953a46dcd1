/*
 * Sends a request of type TYPE_TEST_FTP_DATA_DELIVERY with an empty JSON payload and checks the
 * reply before reporting success. success() fails when the reply is absent, has no integer
 * "result", or that result differs from RESPONSE_RESULT_SUCCESS. Only after those checks is the
 * reply parsed into testFtp, and a null parse also fails.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import com.selvitra.deeplog.models.device.TestFtp;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequestTestFtp extends BleRequest {

	protected static final String TAG = "BleRequestTestFtp";

	/**
	 * Stays null until a successful reply parses, so read it only after success.
	 */
	public TestFtp testFtp = null;

	public BleRequestTestFtp() {
		super();
		this.type = BleRequest.TYPE_TEST_FTP_DATA_DELIVERY;
		JSONObject jsonObject = new JSONObject();
		this.setPayload(jsonObject);
	}

	@Override
	public void timeout() {
		Log.e(TAG, "timeout()");
		super.onTimeout();
	}

	@Override
	public void success() {

		if (this.payloadMessageResponse == null) {
			this.fail();
			return;
		}

		if (!this.payloadMessageResponse.has("result")) {
			Log.e(TAG, "success() - response not contains result");
			this.fail();
			return;
		}

		int result = 0;
		try {
			result = payloadMessageResponse.getInt("result");
		} catch (JSONException e) {
			e.printStackTrace();
			this.fail();
			return;
		}

		if (result != BleRequest.RESPONSE_RESULT_SUCCESS) {
			Log.e(TAG, "success() - result is not success ("+result+")");
			this.fail();
			return;
		}

		this.testFtp = TestFtp.parseJSON(this.payloadMessageResponse);
		if (this.testFtp == null) {
			super.fail();
			return;
		}

		super.success();

	}
}
