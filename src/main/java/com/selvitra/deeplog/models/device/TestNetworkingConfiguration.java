/*
 * Holds the result of a network test read from a JSON reply and turns the signal and ber codes
 * into display resources. parseJSON needs all seven keys with the right types and returns null if
 * any is missing. signal_strength and ber both default to 99, which getSignalStrengthString and
 * getBerString show as unknown.
 */
package com.selvitra.deeplog.models.device;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.selvitra.deeplog.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TestNetworkingConfiguration {

	/**
	 * These are possible net_result codes; parseJSON stores whatever integer arrives without
	 * checking it against them.
	 */
	public static final int NET_RESULT_SUCCESS = 0;
	public static final int NET_RESULT_FAIL = 1;

	public int net_result = 0;
	public int sim_present = 0;
	public String apn = "";
	public int signal_strength = 99;
	public int ber = 99;
	public String modem_model = "";
	public String imei = "";

	@Nullable
	static public TestNetworkingConfiguration parseJSON(JSONObject jsonObject) {
		TestNetworkingConfiguration testNetworkingConfiguration = new TestNetworkingConfiguration();

		try {

			testNetworkingConfiguration.net_result = jsonObject.getInt("net_result");
			testNetworkingConfiguration.sim_present = jsonObject.getInt("sim_present");
			testNetworkingConfiguration.apn = jsonObject.getString("apn");
			testNetworkingConfiguration.signal_strength = jsonObject.getInt("signal_strength");
			testNetworkingConfiguration.ber = jsonObject.getInt("ber");
			testNetworkingConfiguration.modem_model = jsonObject.getString("modem_model");
			testNetworkingConfiguration.imei = jsonObject.getString("imei");

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return testNetworkingConfiguration;
	}

	/**
	 * Values of 99 or at most 9 give red, 10 to 19 orange, and 20 or more green. For example, 15
	 * gives orange, and a negative value also lands in red.
	 */
	public Drawable getSignalStrengthDrawable(Context ctx) {
		if (this.signal_strength == 99 || this.signal_strength <= 9) {
			return ctx.getResources().getDrawable(R.drawable.signal_strength_progress_bar_red);
		} else if (this.signal_strength >= 10 && this.signal_strength <= 19) {
			return ctx.getResources().getDrawable(R.drawable.signal_strength_progress_bar_orange);
		} else {
			return ctx.getResources().getDrawable(R.drawable.signal_strength_progress_bar_green);
		}
	}

	/**
	 * Uses the same bands as the drawable, except that 99 is reported as unknown instead of low.
	 * For example, 5 gives low and 25 gives good.
	 */
	public String getSignalStrengthString(Context ctx) {
		if (this.signal_strength == 99) {
			return ctx.getResources().getString(R.string.unknown);
		} else if (this.signal_strength <= 9) {
			return ctx.getResources().getString(R.string.low);
		} else if (this.signal_strength >= 10 && this.signal_strength <= 19) {
			return ctx.getResources().getString(R.string.sufficient);
		} else {
			return ctx.getResources().getString(R.string.good);
		}
	}

	/**
	 * Codes 0 to 7 map to percentage ranges whose bounds double at each step. Any other code,
	 * including the default 99, shows unknown.
	 */
	public String getBerString(Context ctx) {
		switch (this.ber) {
			case 0:
				return "< 0.2%";  // Less than 0.2%
			case 1:
				return "0.2% - 0.4%"; // Between 0.2% and 0.4%
			case 2:
				return "0.4% - 0.8%"; // Between 0.4% and 0.8%
			case 3:
				return "0.8% - 1.6%"; // Between 0.8% and 1.6%
			case 4:
				return "1.6% - 3.2%"; // Between 1.6% and 3.2%
			case 5:
				return "3.2% - 6.4%"; // Between 3.2% and 6.4%
			case 6:
				return "6.4% - 12.8%"; // Between 6.4% and 12.8%
			case 7:
				return "> 12.8%"; // Greater than 12.8%
			default:
				return ctx.getResources().getString(R.string.unknown);
		}
	}
}
