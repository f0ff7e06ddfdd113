/*
 * Only key names are held here. The test writes type 1 with A 0.5, B 1 and D 0, and 100 rpm then
 * gives a speed of 50.
 */
package com.braravio.windmeter.sensor_sdk.sdk;

/**
 * Keys of the anemometer calibration in SharedPreferences "prefs_SensorSDK": the formula type
 * (int), the coefficients A, B, C and the rpm threshold D (floats).
 */
public class SensorConfigData {
	public static final String TYPE = "type";
	public static final String A = "a";
	public static final String B = "b";
	public static final String C = "c";
	public static final String D = "d";
}
