/*
 * Describes a threshold event on an input by id, enable flag, threshold and operator. A new
 * instance defaults to OPERATOR_GREATER. clone() is a shallow copy, which is enough because every
 * field is a primitive, and equals(EventIO) compares all four fields.
 */
package com.selvitra.deeplog.models.device;

public class EventIO implements Cloneable {

	public static final int OPERATOR_LESS = 2;
	public static final int OPERATOR_LESS_EQUAL = 3;
	public static final int OPERATOR_GREATER = 4;
	public static final int OPERATOR_GREATER_EQUAL = 5;

	public int id = 0;
	public int enable = 0;
	public double threshold = 0.0;
	public int operator = 0;

	public EventIO() {
		this.operator = OPERATOR_GREATER;
	}

	@Override
	public EventIO clone() throws CloneNotSupportedException {
		return (EventIO) super.clone();
	}

	public boolean equals(EventIO x) {
		if (this.enable != x.enable) return false;
		if (this.threshold != x.threshold) return false;
		if (this.id != x.id) return false;
		if (this.operator != x.operator) return false;
		return true;
	}
}
