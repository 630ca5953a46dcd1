/*
 * Plain record linking a configuration string to a device id and creation timestamp.
 */
package com.selvitra.deeplog.models.device;

public class DeviceConfigurationSync {

	public long id = 0;
	public long device_id = 0;
	public long creation_timestamp = 0;
	public String configuration = "";
	public int sending = 0; // boolean 0 false 1 true

	public DeviceConfigurationSync() {

	}

}
