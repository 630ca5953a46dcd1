/*
 * Declares no members; SensorReadings only keeps a list of it.
 */
package com.selvitra.deeplog.models.device;

public class ConfigModbus {
}
