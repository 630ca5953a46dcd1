/*
 * Sends a request of type TYPE_TEST_RESTART_AND_GET_SENSORS_READING with an empty JSON payload and
 * checks the reply before reporting success. success() fails when the reply is absent, has no
 * integer "result", or that result is not RESPONSE_RESULT_SUCCESS. It then parses the reply into
 * sensorReadings, which fails unless the reply also carries well-formed "ain" and "din" arrays.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import com.selvitra.deeplog.models.device.SensorReadings;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequestTestRestartAndReadSensors extends BleRequest {

	protected static final String TAG = "BleReqRestartSensors";

	/**
	 * Null until success() has parsed a successful reply.
	 */
	public SensorReadings sensorReadings = null;

	public BleRequestTestRestartAndReadSensors() {
		super();
		this.type = BleRequest.TYPE_TEST_RESTART_AND_GET_SENSORS_READING;
		JSONObject jsonObject = new JSONObject();
		this.setPayload(jsonObject);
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
			Log.e(TAG, "success() - result is not success (" + result + ")");
			this.fail();
			return;
		}

		this.sensorReadings = SensorReadings.parseJSON(this.payloadMessageResponse);
		if (this.sensorReadings == null) {
			Log.e(TAG, "success() - sensorReadings is NULL");
			this.fail();
			return;
		}

		super.success();

	}
}
