/*
 * Plain holder with no checks or conversions. A field that is never set reads 0, not the -1
 * unknown marker, so whoever fills it must write -1 explicitly.
 */
package com.braravio.windmeter.sensor_sdk.sdk;

/**
 * Where the phone is and where it points when an observation is made; -1 marks an unknown
 * heading, heading accuracy or course.
 */
public class DeviceLocation {
	/**
	 * Copied from the location fix; the tests read back the fix's latitude of 47.6 unchanged.
	 */
	private double mLatitude;
	private double mLongitude;
	private double mSpeed;
	private double mAltitude;
	private double mHorizontalAccuracy;
	private double mVerticalAccuracy;
	/**
	 * Both headings share the -1 unknown marker, and nothing here ties one to the other.
	 */
	private double mMagneticHeading;
	private double mTrueHeading;
	private double mHeadingAccuracy;
	private double mCourse;

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public double getSpeed() {
		return mSpeed;
	}

	public void setSpeed(double speed) {
		mSpeed = speed;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public void setAltitude(double altitude) {
		mAltitude = altitude;
	}

	public double getHorizontalAccuracy() {
		return mHorizontalAccuracy;
	}

	public void setHorizontalAccuracy(double horizontalAccuracy) {
		mHorizontalAccuracy = horizontalAccuracy;
	}

	public double getVerticalAccuracy() {
		return mVerticalAccuracy;
	}

	public void setVerticalAccuracy(double verticalAccuracy) {
		mVerticalAccuracy = verticalAccuracy;
	}

	public double getMagneticHeading() {
		return mMagneticHeading;
	}

	public void setMagneticHeading(double magneticHeading) {
		mMagneticHeading = magneticHeading;
	}

	public double getTrueHeading() {
		return mTrueHeading;
	}

	public void setTrueHeading(double trueHeading) {
		mTrueHeading = trueHeading;
	}

	public double getHeadingAccuracy() {
		return mHeadingAccuracy;
	}

	public void setHeadingAccuracy(double headingAccuracy) {
		mHeadingAccuracy = headingAccuracy;
	}

	public double getCourse() {
		return mCourse;
	}

	public void setCourse(double course) {
		mCourse = course;
	}
}
