/*
 * Reads email_result as an integer from a JSON reply; parseJSON returns null when the key is
 * absent or not numeric.
 */
package com.selvitra.deeplog.models.device;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class TestEmail {

	public int email_result = 0;

	@Nullable
	static public TestEmail parseJSON(JSONObject jsonObject) {
		TestEmail testEmail = new TestEmail();

		try {

			testEmail.email_result = jsonObject.getInt("email_result");

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return testEmail;
	}
}
