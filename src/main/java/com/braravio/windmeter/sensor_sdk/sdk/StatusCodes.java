/*
 * Only OK exists, so the status code is always 0.
 */
package com.braravio.windmeter.sensor_sdk.sdk;

/**
 * Status of an observation; its ordinal is the status code and its name the status message.
 */
public enum StatusCodes {
	OK
}
