/*
 * Filled from the running phone by fillInfo; every getter returns null until fillInfo has run.
 */
package com.braravio.windmeter.sensor_sdk.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Describes the phone that made an observation.
 */
public class SensorDevice {
	private String mManufacturer;
	private String mModel;
	private String mOsVersion;
	private String mDeviceId;

	/**
	 * Reads the build constants and the ANDROID_ID secure setting through the context's content
	 * resolver; the tests see Build.MODEL come back in an observation.
	 */
	public void fillInfo(Context context) {
		mManufacturer = Build.MANUFACTURER;
		mModel = Build.MODEL;
		mOsVersion = Build.VERSION.RELEASE;
		mDeviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public String getManufacturer() {
		return mManufacturer;
	}

	public String getModel() {
		return mModel;
	}

	public String getOsVersion() {
		return mOsVersion;
	}

	public String getDeviceId() {
		return mDeviceId;
	}
}
