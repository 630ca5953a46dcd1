/*
 * Holds one analog input's settings, raw reading and threshold events, and converts the raw
 * reading for display. getValue() maps a raw count linearly onto min..max, and getStringValue()
 * formats the result with decimals places plus getUnit(). clone() also copies each event, and
 * equals(ConfigAin) compares the settings and the events matched by id.
 */
package com.selvitra.deeplog.models.device;

import java.util.ArrayList;
import java.util.List;

public class ConfigAin implements Cloneable {

	public static final int TYPE_0_20_MA = 0;
	public static final int TYPE_0_5_V = 1;
	public static final int TYPE_0_10_V = 2;
	public static final int TYPE_4_20_MA = 3;

	public int id = 0;
	public int type = TYPE_0_20_MA; // 0 - 0/20 mA - 1 - 0/5 V - 2 - 0/10 V - 3 - 4/20 mA
	public int enable = 1;
	public double value = 0;
	public String unit = "mA";
	public double min = 0.0;
	public double max = 20.0;
	public int decimals = 1;
	public String name = "";
	public List<EventIO> events = new ArrayList<>();

	public String getUnit() {
		if (this.unit.length() != 0) {
			return this.unit;
		}

		if (this.type == TYPE_0_20_MA || this.type == TYPE_4_20_MA) {
			return "mA";
		} else {
			return "V";
		}
	}


	/**
	 * For example, 0-20 mA with min 0 and max 20 maps a value of 2047.5 to 2047.5*20/4095 = 10.0.
	 * For 4-20 mA the scale starts at 0x0333, so with the same bounds 819 gives 0 and 4095 gives
	 * 20. Unknown types return the raw value.
	 */
	public Double getValue() {
		switch (this.type) {
			case TYPE_0_20_MA:
				return this.value * (this.max - this.min) / (0x0FFF-0x0000) + this.min;

			case TYPE_0_5_V:
				return this.value * (this.max - this.min) / (0x0FFF-0x0000) + this.min;

			case TYPE_0_10_V:
				return this.value * (this.max - this.min) / (0x0FFF-0x0000) + this.min;

			case TYPE_4_20_MA:
				return ((this.value - 0x0333) * (this.max - this.min) / (0x0FFF-0x0333) + this.min);
		}

		return this.value;
	}

	public String getStringValue() {
		return String.format("%." + this.decimals + "f", this.getValue())+" "+this.getUnit();
	}

	@Override
	public ConfigAin clone() throws CloneNotSupportedException {
		ConfigAin copy = (ConfigAin) super.clone();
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
	 * Ignores value and decimals. Events are looked up by id from this side only, so events that
	 * exist only in x do not change the result.
	 */
	public boolean equals(ConfigAin x) {
		if (this.type != x.type) return false;
		if (this.enable != x.enable) return false;
		if (this.id != x.id) return false;
		if (this.min != x.min) return false;
		if (this.max != x.max) return false;
		if (!this.name.equals(x.name)) return false;
		if (!this.unit.equals(x.unit)) return false;

		for (EventIO evA: this.events) {
			EventIO evB = x.getEventIOByID(evA.id);
			if (evB == null) return false;
			if (!evA.equals(evB)) return false;
		}
		return true;
	}

	/**
	 * Any unrecognized type falls through to the 0-5 V label.
	 */
	static public String typeToString(int type) {
		switch (type) {
			case TYPE_0_20_MA:
				return "0-20 mA";
			case TYPE_4_20_MA:
				return "4-20 mA";
			case TYPE_0_10_V:
				return "0-10 V";
			case TYPE_0_5_V:
			default:
				return "0-5 V";
		}
	}
}
