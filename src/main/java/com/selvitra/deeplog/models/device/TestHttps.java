/*
 * Reads portal_result as an integer from a JSON reply; parseJSON returns null when the key is
 * absent or not numeric.
 */
package com.selvitra.deeplog.models.device;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class TestHttps {

	public int portal_result = 0;

	@Nullable
	static public TestHttps parseJSON(JSONObject jsonObject) {
		TestHttps testHttps = new TestHttps();

		try {

			testHttps.portal_result = jsonObject.getInt("portal_result");

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return testHttps;
	}
}
