/*
 * Plain holder pairing a validity flag with an error message.
 */
package com.selvitra.deeplog.models.device;

public class ValidationResult {

	public boolean isValid = false;
	public String error = "";
}
