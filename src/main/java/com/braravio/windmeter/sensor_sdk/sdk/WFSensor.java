/*
 * Drives a headset-jack anemometer and turns its readings into wind observations. While a headset
 * with microphone is plugged in, it plays a looping tone at full music volume, starts the
 * anemometer interface and registers for location, accelerometer and magnetic updates. Each
 * open/close count passed to openClosedChangedWithValue becomes rpm and wind speed, averaged over
 * a 3-reading window and a sample-period window. The count is stamped with UTC time, the last
 * location, compass heading and device info, and handed to the value listener. startListener and
 * stopListener are paired through mIsListening, and the volume saved by playTone is restored by
 * stopTone.
 */
package com.braravio.windmeter.sensor_sdk.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.braravio.windmeter.sensor_sdk.entities.HeadsetState;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WFSensor implements IHeadphonesStateListener, LocationListener,
		SensorEventListener {
	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static WFSensor wfSensor;
	private AudioManager mAudioManager;
	private MediaPlayer mPlayer;
	private Context mContext;
	/**
	 * Music volume as it was before playTone raised it; stopTone writes it back.
	 */
	private int mDefaultVolume;
	private AnemometerInterface mAnemometerInterface;
	/**
	 * Number of readings in the longer averaging window.
	 */
	private int mSamplePeriod;
	private boolean mIsListening;
	private LocationManager mLocationManager;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer, mMagnetic;
	private int mProgressCounter;
	private AnemometerObservation mAnemometerObservation;
	private DeviceLocation mDeviceLocation;
	private SensorDevice mSensorDevice;
	private OnValueChangedListener mListener;
	/**
	 * Recent rpm values, newest at index 0, feeding the 3-reading and sample-period averages in
	 * calculateSpeed.
	 */
	private List<Double> mObsArray3s, mObsArrayXs;
	private float[] mLastAccelerometer = new float[3];
	private float[] mLastMagnetic = new float[3];
	private float[] mR = new float[16];
	private float[] mI = new float[16];
	private Location mLastLocation;
	/**
	 * Azimuth, pitch and roll in radians from getOrientation; index 0 is read as the magnetic
	 * heading.
	 */
	private float[] mLastOrientation = new float[3];
	private float[] mRotationMatrix = new float[16];
	private float[] mRemappedRotationMatrix = new float[16];

	private WFSensor(Context context) {
		mContext = context;

		// The longer window defaults to 15 readings.
		if (mSamplePeriod == 0)
			mSamplePeriod = 15;
		mObsArray3s = new ArrayList<Double>();
		mObsArrayXs = new ArrayList<Double>();

		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// anemometer
		mAnemometerInterface = AnemometerInterface.getInstance();
		mAnemometerInterface.setSampleRate(44100); // Set sampling rate to 44100
		mAnemometerInterface.setup();

	}

	/**
	 * Does nothing while already listening, so repeated headset events don't register listeners or
	 * start the tone twice.
	 */
	public void startListener() {
		if (mIsListening)
			return;

		playTone();

		// A minimum time and distance of 0 asks for every update; each one replaces mLastLocation.
		mLocationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0, this);
		mLocationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, this);

		mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mMagnetic,
				SensorManager.SENSOR_DELAY_NORMAL);
		// Passing this lets the anemometer interface report counts and errors back to this object.
		mAnemometerInterface.startListening(this);
		mIsListening = true;
	}

	/**
	 * Undoes startListener only when it is active, restoring volume and dropping all
	 * registrations.
	 */
	public void stopListener() {
		if (!mIsListening)
			return;
		stopTone();
		mAnemometerInterface.stopListening();
		mLocationManager.removeUpdates(this);
		mSensorManager.unregisterListener(this);
		mIsListening = false;
	}

	/**
	 * The current volume is saved before it is raised to maximum so that stopTone can restore it.
	 * On IOException the tone does not play, but startListener still goes on registering.
	 */
	private void playTone() {
		// save default volume
		mDefaultVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// set full volume
		int maxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

		// start player object
		AssetFileDescriptor afd;
		try {
			afd = mContext.getAssets().openFd("m16k60s.wav");
			mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				// The descriptor is closed whether or not setDataSource succeeds.
				afd.close();
			}
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Looping keeps the tone going for as long as listening lasts.
			mPlayer.setLooping(true); // Set looping
			mPlayer.setVolume(1.0f, 1.0f);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the player only if playTone created one, then restores the saved volume in every
	 * case.
	 */
	private void stopTone() {
		// stop player
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}

		// reset music volume to default
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mDefaultVolume, 0);
	}

	/**
	 * Derives rpm as openCloseChanges / 6 * 60, e.g. 3 gives 30 rpm.
	 */
	public void openClosedChangedWithValue(final double openCloseChanges) {

		double rpms = rpmsFromOpenClose(openCloseChanges);

		if (mAnemometerObservation != null) {
			mAnemometerObservation = null;
		}
		// Each call builds a new observation, so one already given to the listener is not refilled
		// by the next reading.
		mAnemometerObservation = new AnemometerObservation();

		// Must follow the creation above, since calculateSpeed writes into the new observation.
		calculateSpeed(rpms);

		mAnemometerObservation
				.setTimestamp(getUTCFormateDate(System.currentTimeMillis()));
		mAnemometerObservation.setTimezone(TimeZone.getDefault()
				.getDisplayName());

		fillLocationData();

		fillDeviceInformationData();

		// Every observation built here is marked OK.
		mAnemometerObservation.setStatusCode(StatusCodes.OK.ordinal());
		mAnemometerObservation.setStatusMessage(StatusCodes.OK.toString());

		if (mListener != null) {
			mListener.onValueChanged(mAnemometerObservation);
		}
	}

	/**
	 * Builds a new device record for each observation from the current context.
	 */
	private void fillDeviceInformationData() {
		if (mSensorDevice != null) {
			mSensorDevice = null;
		}
		mSensorDevice = new SensorDevice();

		mSensorDevice.fillInfo(mContext);

		mAnemometerObservation.setDeviceInformation(mSensorDevice);
	}

	/**
	 * Fills location and heading. It uses the cached location, falling back to the last known GPS
	 * fix and then the network fix. The magnetic heading is always set from the latest
	 * orientation. The true heading is set only when a location exists and otherwise stays at -1.
	 */
	private void fillLocationData() {
		if (mDeviceLocation != null) {
			mDeviceLocation = null;
		}
		mDeviceLocation = new DeviceLocation();
		if (mLastLocation == null) {
			mLastLocation = mLocationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (mLastLocation == null) {
			mLastLocation = mLocationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		// -1 marks a direction as unknown until it is set below.
		mAnemometerObservation.setWindDirectionDegreesTrue(-1);
		mAnemometerObservation.setWindDirectionDegreesMagnetic(-1);

		if (mLastLocation != null) {
			mDeviceLocation.setLatitude(mLastLocation.getLatitude());
			mDeviceLocation.setLongitude(mLastLocation.getLongitude());
			mDeviceLocation.setSpeed(mLastLocation.getSpeed());
			mDeviceLocation.setAltitude(mLastLocation.getAltitude());
			mDeviceLocation.setHorizontalAccuracy(mLastLocation.getAccuracy());
			mDeviceLocation.setVerticalAccuracy(mLastLocation.getAccuracy());
		}

		double magHeading = Math.toDegrees(mLastOrientation[0]);
		// Azimuth lies between -π and π, so negative angles are shifted: -0.5 rad is about -28.6°,
		// stored as 331.4°.
		mDeviceLocation.setMagneticHeading(magHeading < 0 ? 360 + magHeading : magHeading);
		mAnemometerObservation.setWindDirectionDegreesMagnetic(mDeviceLocation.getMagneticHeading());
		if (mLastLocation != null) {
			GeomagneticField geomagneticField = new GeomagneticField(
					(float) mLastLocation.getLatitude(), (float) mLastLocation.getLongitude(),
					(float) mLastLocation.getAltitude(), System.currentTimeMillis());
			float declination = geomagneticField.getDeclination();
			// Declination comes from the geomagnetic model at the fix's position and the current
			// time; for example, a magnetic heading of -20 with declination 5 gives -15, stored as
			// 345.
			double trueHeading = magHeading + declination;
			mDeviceLocation.setTrueHeading(trueHeading < 0 ? 360 + trueHeading : trueHeading);
			mAnemometerObservation.setWindDirectionDegreesTrue(mDeviceLocation.getTrueHeading());
		}

		// Heading accuracy and course are not measured, so -1 is stored.
		mDeviceLocation.setHeadingAccuracy(-1);
		mDeviceLocation.setCourse(-1);
		mAnemometerObservation.setDeviceLocation(mDeviceLocation);

		// Direction strings are derived from the stored degrees, including the -1 unknown value.
		mAnemometerObservation.setWindDirectionStringTrue(Utils.getDirectionString(mContext,
				mAnemometerObservation.getWindDirectionDegreesTrue()));
		mAnemometerObservation.setWindDirectionStringMagnetic(Utils.getDirectionString(mContext,
				mAnemometerObservation.getWindDirectionDegreesMagnetic()));

		Log.d("DIRECTION (mag/true)", mAnemometerObservation.getWindDirectionDegreesMagnetic()
				+ "(" + mAnemometerObservation.getWindDirectionStringMagnetic() + ") | "
				+ mAnemometerObservation.getWindDirectionDegreesTrue()
				+ "(" + mAnemometerObservation.getWindDirectionStringTrue() + ")");
	}

	/**
	 * Each window inserts the newest rpm at the front until it is full. When full, it averages all
	 * entries and drops the oldest, so the next call refills it. With 3-reading inputs 30, 40 and
	 * 50 rpm, the first two calls leave rpm3s unset and the third gives 40. The sample-period
	 * window fills the same way over 15 readings by default.
	 */
	private void calculateSpeed(double rpms) {
		mAnemometerObservation.setRpm(rpms);
		mAnemometerObservation.setWindSpeed(rpms2Mps(rpms));

		if (mObsArray3s.size() < 3)
			mObsArray3s.add(0, mAnemometerObservation.getRpm());
		if (mObsArray3s.size() == 3) {
			double rpm3s = 0;
			for (double obs : mObsArray3s) {
				rpm3s += obs;
			}
			mAnemometerObservation.setRpm3s(rpm3s / 3.0);
			mAnemometerObservation.setWindSpeed3s(rpms2Mps(mAnemometerObservation.getRpm3s()));

			mObsArray3s.remove(mObsArray3s.size() - 1);
		}

		if (mObsArrayXs.size() < mSamplePeriod)
			mObsArrayXs.add(0, mAnemometerObservation.getRpm());
		if (mObsArrayXs.size() == mSamplePeriod) {
			double rpmXs = 0;
			for (double obs : mObsArrayXs) {
				rpmXs += obs;
			}
			mAnemometerObservation.setRpmXs(rpmXs / mObsArrayXs.size());
			mAnemometerObservation.setWindSpeedXs(rpms2Mps(mAnemometerObservation.getRpmXs()));

			mObsArrayXs.remove(mObsArrayXs.size() - 1);
		}
	}

	private String getUTCFormateDate(long timestamp) {
		// The time is formatted in UTC with a literal Z suffix, independent of the device time
		// zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timestamp));
	}

	// rpm to m/s
	private double rpms2Mps(double rpms) {
		// Calibration is read from preferences on every call. The defaults are formula type 2,
		// a=0, b=0.0010260951, c=0.8057632 and a 60 rpm threshold.
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				"prefs_SensorSDK", Activity.MODE_PRIVATE);
		int formulaType = sharedPreferences.getInt(
				SensorConfigData.TYPE, 2);
		float aAlpha = 0.0f;
		float bBeta = 0.0010260951f;
		float cTheta = 0.8057632f;
		float rpmsThresh = 60f;
		aAlpha = sharedPreferences.getFloat(SensorConfigData.A, aAlpha);
		bBeta = sharedPreferences.getFloat(SensorConfigData.B, bBeta);
		cTheta = sharedPreferences.getFloat(SensorConfigData.C, cTheta);
		rpmsThresh = sharedPreferences.getFloat(SensorConfigData.D,
				rpmsThresh);

		double mps = 0.0;
		// Readings below the threshold give 0 m/s; for example, 30 rpm with the default threshold.
		if (rpms < rpmsThresh) {
			mps = 0.0;
		} else {
			if (formulaType == 2) {
				// Quadratic form; with the defaults, 300 rpm gives 0.0010260951·300 + 0.8057632 ≈
				// 1.114 m/s.
				mps = aAlpha * Math.pow(rpms, 2) + bBeta * rpms + cTheta;
			} else {
				// Any other type uses the power form a·rpm^b, with b read as the exponent.
				mps = aAlpha * Math.pow(rpms, bBeta);
			}
		}
		return mps;

	}

	// converts the open/close value to rpm
	private double rpmsFromOpenClose(double openCloseChanges) {
		return openCloseChanges / 6.0 * 60.0;
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		mListener = listener;
	}

	/**
	 * onValueChanged receives each completed observation; onError receives error messages passed
	 * through onError below.
	 */
	public interface OnValueChangedListener {
		void onValueChanged(AnemometerObservation observation);

		void onError(String errorMessage);
	}

	/**
	 * Forwards to the listener set with setOnValueChangedListener.
	 */
	public void onError(String message) {
		mListener.onError(message);
	}

	/**
	 * Re-registers GPS and the orientation sensors removed by onPause, but only while listening.
	 * The network provider from startListener is not re-added here, and GPS updates are requested
	 * even if the dialog is shown.
	 */
	public void onResume() {
		if (mIsListening) {
			if (!mLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showGpsDialog();
			}
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, this);
			mSensorManager.registerListener(this, mAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, mMagnetic,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Removes location and orientation updates unconditionally; the tone and anemometer keep
	 * running.
	 */
	public void onPause() {
		mLocationManager.removeUpdates(this);
		mSensorManager.unregisterListener(this);
	}

	/**
	 * Needs an activity context, which getInstance supplies. The positive button opens the
	 * location settings screen, and the negative button only closes the dialog.
	 */
	private void showGpsDialog() {
		AlertDialog dialog = new AlertDialog.Builder(mContext)
				.setTitle("GPS status")
				.setMessage(
						"GPS It seems that GPS doesn't enabled yet. Do you want to enable it now?")
				.setPositiveButton("Yees",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mContext.startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();

		dialog.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Cached for fillLocationData, which prefers it over last-known fixes.
		mLastLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Keeps copies of the latest accelerometer and magnetic values and recomputes orientation on
	 * every event from either sensor.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == mAccelerometer)
			mLastAccelerometer = event.values.clone();
		if (event.sensor == mMagnetic)
			mLastMagnetic = event.values.clone();

		if (mLastMagnetic != null && mAccelerometer != null) {
			boolean success = SensorManager.getRotationMatrix(mRotationMatrix, null,
					mLastAccelerometer, mLastMagnetic);
			if (success) {
				// Remapping X and Z gives the azimuth for a device held upright rather than lying
				// flat.
				SensorManager.remapCoordinateSystem(mRotationMatrix,
						SensorManager.AXIS_X, SensorManager.AXIS_Z, mRemappedRotationMatrix);
				// Writes azimuth, pitch and roll into mLastOrientation, which fillLocationData
				// reads later.
				SensorManager.getOrientation(mRemappedRotationMatrix, mLastOrientation);
			}
		}
	}

	/**
	 * The instance is made once; each call hands it the current activity for dialogs and assets.
	 */
	public static WFSensor getInstance(Activity context) {
		if (wfSensor == null) {
			wfSensor = new WFSensor(context);
		}
		wfSensor.mContext = context;

		return wfSensor;
	}

	@Override
	public void onHeadphonesStateChanged(HeadsetState state) {
		Log.w(WFSensor.class.getSimpleName(), "onHeadphonesStateChanged");
		if (state.isPluggedIn() && state.hasMic()) {
			Log.w(WFSensor.class.getSimpleName(), "startListener");
			startListener();
		} else {
			stopListener();
		}
	}

}
