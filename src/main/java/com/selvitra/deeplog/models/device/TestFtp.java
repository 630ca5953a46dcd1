/*
 * Reads ftp_result as an integer from a JSON reply; parseJSON returns null when the key is absent
 * or not numeric.
 */
package com.selvitra.deeplog.models.device;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class TestFtp {

	public int ftp_result = 0;

	@Nullable
	static public TestFtp parseJSON(JSONObject jsonObject) {
		TestFtp testFtp = new TestFtp();

		try {

			testFtp.ftp_result = jsonObject.getInt("ftp_result");

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return testFtp;
	}
}
