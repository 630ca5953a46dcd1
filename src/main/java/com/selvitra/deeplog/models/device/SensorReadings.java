/*
 * Parses a sensor-reading reply into lists of analog and digital inputs. parseJSON reads the "ain"
 * and "din" arrays and builds a new ConfigAin or ConfigDin for each entry with only id and value
 * set, so every other field keeps its default. inputs_modbus is never filled here.
 */
package com.selvitra.deeplog.models.device;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorReadings {

	public List<ConfigAin> inputs_ain = new ArrayList<>();
	public List<ConfigDin> inputs_din = new ArrayList<>();
	public List<ConfigModbus> inputs_modbus = new ArrayList<>();

	@Nullable
	static public SensorReadings parseJSON(JSONObject jsonObject) {
		SensorReadings sensorReadings = new SensorReadings();

		// A missing array, key or non-numeric value stops the whole parse and returns null,
		// dropping entries already read. An empty array gives an empty list.
		try {

			JSONArray ainArray = jsonObject.getJSONArray("ain");
			for (int i = 0 ; i < ainArray.length() ; i++) {
				ConfigAin configAin = new ConfigAin();

				JSONObject ainJson = ainArray.getJSONObject(i);

				configAin.id = ainJson.getInt("id");
				configAin.value = ainJson.getDouble("value");

				sensorReadings.inputs_ain.add(configAin);
			}

			JSONArray dinArray = jsonObject.getJSONArray("din");
			for (int i = 0 ; i < dinArray.length() ; i++) {
				ConfigDin configDin = new ConfigDin();

				JSONObject dinJson = dinArray.getJSONObject(i);

				configDin.id = dinJson.getInt("id");
				configDin.value = dinJson.getDouble("value");

				sensorReadings.inputs_din.add(configDin);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return sensorReadings;
	}
}
