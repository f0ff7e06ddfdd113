/*
 * Plain holder with no checks; the listener receives one per delivered count, and any field left
 * unset reads 0 or null.
 */
package com.braravio.windmeter.sensor_sdk.sdk;

/**
 * One wind reading as the listener receives it: speeds in m/s, the 3-reading and X-reading
 * averages (0 until enough readings), wind direction in degrees (-1 when unknown) and its compass
 * name, location, device and status.
 */
public class AnemometerObservation {
	/**
	 * The tests expect UTC text of the form yyyy-MM-dd HH:mm:ss followed by Z, taken when the
	 * count arrives.
	 */
	private String mTimestamp;
	private String mTimezone;
	/**
	 * The tests expect ten times the count of changes: 5 changes give 50 rpm.
	 */
	private double mRpm;
	/**
	 * 0 while rpm is below the threshold D. With the default calibration, 50 rpm gives 0 and 60
	 * rpm gives 0.0010260951 × 60 + 0.8057632.
	 */
	private double mWindSpeed;
	/**
	 * Mean of the newest three rpm values: after 10, 20 and 30 it is 20, and the first two
	 * observations carry 0.
	 */
	private double mRpm3s;
	private double mWindSpeed3s;
	/**
	 * The tests expect a mean over fifteen readings: 0 up to the fourteenth, then 80 for rpm 10 to
	 * 150.
	 */
	private double mRpmXs;
	private double mWindSpeedXs;
	/**
	 * The tests expect the magnetic direction plus the declination at the last location fix, and
	 * -1 until a fix arrives.
	 */
	private double mWindDirectionDegreesTrue;
	private double mWindDirectionDegreesMagnetic;
	/**
	 * Comes from Utils.getDirectionString, so it is "" when the degrees are -1.
	 */
	private String mWindDirectionStringTrue;
	private String mWindDirectionStringMagnetic;
	private DeviceLocation mDeviceLocation;
	private SensorDevice mDeviceInformation;
	/**
	 * Ordinal of a StatusCodes value; with OK alone the tests see 0 and the message OK.
	 */
	private Integer mStatusCode;
	private String mStatusMessage;

	public String getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(String timestamp) {
		mTimestamp = timestamp;
	}

	public String getTimezone() {
		return mTimezone;
	}

	public void setTimezone(String timezone) {
		mTimezone = timezone;
	}

	public double getRpm() {
		return mRpm;
	}

	public void setRpm(double rpm) {
		mRpm = rpm;
	}

	public double getWindSpeed() {
		return mWindSpeed;
	}

	public void setWindSpeed(double windSpeed) {
		mWindSpeed = windSpeed;
	}

	public double getRpm3s() {
		return mRpm3s;
	}

	public void setRpm3s(double rpm3s) {
		mRpm3s = rpm3s;
	}

	public double getWindSpeed3s() {
		return mWindSpeed3s;
	}

	public void setWindSpeed3s(double windSpeed3s) {
		mWindSpeed3s = windSpeed3s;
	}

	public double getRpmXs() {
		return mRpmXs;
	}

	public void setRpmXs(double rpmXs) {
		mRpmXs = rpmXs;
	}

	public double getWindSpeedXs() {
		return mWindSpeedXs;
	}

	public void setWindSpeedXs(double windSpeedXs) {
		mWindSpeedXs = windSpeedXs;
	}

	public double getWindDirectionDegreesTrue() {
		return mWindDirectionDegreesTrue;
	}

	public void setWindDirectionDegreesTrue(double windDirectionDegreesTrue) {
		mWindDirectionDegreesTrue = windDirectionDegreesTrue;
	}

	public double getWindDirectionDegreesMagnetic() {
		return mWindDirectionDegreesMagnetic;
	}

	public void setWindDirectionDegreesMagnetic(double windDirectionDegreesMagnetic) {
		mWindDirectionDegreesMagnetic = windDirectionDegreesMagnetic;
	}

	public String getWindDirectionStringTrue() {
		return mWindDirectionStringTrue;
	}

	public void setWindDirectionStringTrue(String windDirectionStringTrue) {
		mWindDirectionStringTrue = windDirectionStringTrue;
	}

	public String getWindDirectionStringMagnetic() {
		return mWindDirectionStringMagnetic;
	}

	public void setWindDirectionStringMagnetic(String windDirectionStringMagnetic) {
		mWindDirectionStringMagnetic = windDirectionStringMagnetic;
	}

	public DeviceLocation getDeviceLocation() {
		return mDeviceLocation;
	}

	public void setDeviceLocation(DeviceLocation deviceLocation) {
		mDeviceLocation = deviceLocation;
	}

	public SensorDevice getDeviceInformation() {
		return mDeviceInformation;
	}

	public void setDeviceInformation(SensorDevice deviceInformation) {
		mDeviceInformation = deviceInformation;
	}

	public Integer getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(Integer statusCode) {
		mStatusCode = statusCode;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		mStatusMessage = statusMessage;
	}
}
