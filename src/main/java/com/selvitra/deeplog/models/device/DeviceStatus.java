/*
 * Reads battery_charge as an integer from a JSON object. parseJSON returns null, not a partly
 * filled object, when the key is missing or not numeric.
 */
package com.selvitra.deeplog.models.device;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatus {

	public int battery_charge = 0;

	@Nullable
	static public DeviceStatus parseJSON(JSONObject jsonObject) {
		DeviceStatus deviceStatus = new DeviceStatus();

		try {

			deviceStatus.battery_charge = jsonObject.getInt("battery_charge");

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return deviceStatus;
	}
}
