package com.selvitra.deeplog.models.device;

import android.content.Context;

import com.selvitra.deeplog.R;

import java.util.ArrayList;
import java.util.List;

public class ConfigDin implements Cloneable {

	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_TOTALIZER = 1;
	public static final int TYPE_FLOW_MEASUREMENT = 2;
	public static final int TYPE_POWER_OUTPUT = 3;

	public int id = 0;
	public int type = TYPE_NORMAL; // 0 - normal 1 - totalizer 2 - flow measurement
	public int enable = 1;
	public double value = 0;
	public double startValue = 0;
	public long startTime = 0;
	private boolean firstSampleTime = true;
	public int decimals = 1;
	public String active_label = "";
	public String inactive_label = "";
	public String unit = "";
	public double volume = 1; // in case of totalizer the volume [L] to add at every pulse, in case of flow measurement [L/s] per pulse
	public String name = "";
	public List<EventIO> events = new ArrayList<>();

	/**
	 * Only TYPE_FLOW_MEASUREMENT turns readings into a delta; other types store the reading as is.
	 */
	public void setValue(double value, int intervalSeconds) {
		if (this.type != TYPE_FLOW_MEASUREMENT) {
			this.value = value;
			return;
		}

		// if value is LOWER than saved value and intervalSeconds has passed so we overflow
		// update this.startValue to accommodate this
		if (this.startValue > value && (System.currentTimeMillis() - this.startTime) / 1000 > (intervalSeconds / 2)) {
			// A reading below startValue after more than half the interval, in whole seconds,
			// counts as a wrap: start 4090, reading 5 becomes 4101, a delta of 11.
			value += 4096;
		}

		// first case: never started, as soon as value received set in start
		if (this.startTime == 0) {
			this.startTime = System.currentTimeMillis();
			this.startValue = value;
			this.firstSampleTime = true;
		}

		// check interval
		if ((System.currentTimeMillis() - this.startTime) / 1000 >= intervalSeconds) {
			// if not first timing, then set this.value of the flow running
			if (!this.firstSampleTime) {
				this.value = value - this.startValue;
			}

			this.startTime = System.currentTimeMillis();
			// stored without the wrap's offset, so the next wrap compares like with like
			this.startValue = value % 4096;
			this.firstSampleTime = false;
		}

		if (this.firstSampleTime) {
			this.value = value - this.startValue;
		}
	}

	/**
	 * E.g. 30 pulses with volume 0.5 give 15.0 as a totalizer, and 1.0 as flow over interval 15;
	 * interval 0 is treated as 1.
	 */
	public Double getValue(int interval) {
		switch (this.type) {
			case TYPE_TOTALIZER:
				return this.value * this.volume;

			case TYPE_FLOW_MEASUREMENT:
				int localInterval = interval;
				if (localInterval == 0) {
					localInterval = 1;
				}
				return this.value * this.volume / localInterval;
		}

		return this.value;
	}

	public String getStringValue(Context ctx, int interval) {
		switch (this.type) {
			case TYPE_TOTALIZER:
				return String.format("%." + this.decimals + "f", this.getValue(interval). doubleValue());
			case TYPE_FLOW_MEASUREMENT:
				return String.format("%." + this.decimals + "f", this.getValue(interval). doubleValue());

			case TYPE_POWER_OUTPUT:
				double powerOutputCurrent = this.getValue(interval).doubleValue();
				if (powerOutputCurrent == 0.0) {
					return ctx.getString(R.string.din_power_ok);
				} else {
					return ctx.getString(R.string.din_power_over_current);
				}

			case TYPE_NORMAL:
			default:
				// Labels are used only when both are set; otherwise the number is printed as a
				// Double, e.g. "1.0".
				if (this.active_label.length() > 0 && this.inactive_label.length() > 0) {
					if (this.getValue(interval).doubleValue() != 0.0) {
						return this.active_label;
					} else {
						return this.inactive_label;
					}
				} else {
					return String.valueOf(this.getValue(interval));
				}
		}
	}

	@Override
	public ConfigDin clone() throws CloneNotSupportedException {
		ConfigDin copy = (ConfigDin) super.clone();
		// the events are copied too, so editing the copy's events leaves this input's alone
		copy.events = new ArrayList<>();
		for (EventIO event : events)
			copy.events.add(event.clone());
		return copy;
	}

	public EventIO getEventIOByID(int id) {
		for (EventIO eventIO : events) {
			if (eventIO.id == id) {
				return eventIO;
			}
		}
		return null;
	}

	/**
	 * Overloads equals(Object). Volume and unit count only for totalizer and flow, labels only for
	 * normal or unknown types; events present only in x are not checked.
	 */
	public boolean equals(ConfigDin x) {
		if (this.type != x.type) return false;
		if (this.enable != x.enable) return false;
		if (this.id != x.id) return false;
		if (!this.name.equals(x.name)) return false;

		switch (this.type) {
			case TYPE_POWER_OUTPUT:
				break;
			case TYPE_TOTALIZER:
			case TYPE_FLOW_MEASUREMENT:
				if (this.volume != x.volume) return false;
				if (!this.unit.equals(x.unit)) return false;
				break;
			default:
				if (!this.active_label.equals(x.active_label)) return false;
				if (!this.inactive_label.equals(x.inactive_label)) return false;
				break;
		}

		for (EventIO evA: this.events) {
			EventIO evB = x.getEventIOByID(evA.id);
			if (evB == null) return false;
			if (!evA.equals(evB)) return false;
		}
		return true;
	}

	static public String typeToString(int type, Context ctx) {
		String toReturn = "";

		switch ( type )
		{
			case TYPE_TOTALIZER:
				toReturn = ctx.getResources().getString( R.string.totalizer );
				break;
			case TYPE_FLOW_MEASUREMENT:
				toReturn = ctx.getResources().getString( R.string.flow_measurement );
				break;
			case TYPE_POWER_OUTPUT:
				toReturn = ctx.getResources().getString( R.string.power_output );
				break;
			case TYPE_NORMAL:
			default:
				toReturn = ctx.getResources().getString( R.string.normal );
				break;
		}

		return toReturn;
	}
}
