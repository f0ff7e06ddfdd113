/*
 * Stateless helper that maps a bearing to a name from the directions string array.
 */
package com.braravio.windmeter.sensor_sdk.sdk;

import android.content.Context;

import com.braravio.windmeter.sensor_sdk.R;

public class Utils {

	/**
	 * The 16-point compass name of a direction in degrees, each name covering 22.5 degrees centred
	 * on its bearing (350 and 10 are N). A negative direction is unknown and gets "".
	 */
	public static String getDirectionString(Context context, double degrees) {
		if (degrees < 0)
			return "";
		String[] directions = context.getResources().getStringArray(R.array.directions);
		// Adding 11.25 centres each name on its bearing, and the modulo folds 360 and above back
		// to index 0: 348.74 gives 15 and 360 gives 16 % 16 = 0.
		return directions[(int) ((degrees + 11.25) / 22.5) % directions.length];
	}
}
