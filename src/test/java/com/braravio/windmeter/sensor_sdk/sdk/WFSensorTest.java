/*
 * Robolectric tests that drive WFSensor the way an app does. Headset broadcasts start and stop the
 * tone, capture, sensors and location. Fed samples run through AnemometerInterface into
 * observations, and direct openClosedChangedWithValue calls check speed, averages, time and
 * direction. Each test starts from fresh singletons and a silent microphone, and tearDown stops
 * listening so no capture thread outlives its test.
 */
package com.braravio.windmeter.sensor_sdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.IntUnaryOperator;

/**
 * Drives WFSensor as an app does; Robolectric's shadows stand in for the phone's audio, sensors
 * and location, and a fed microphone source stands in for the anemometer.
 */
@RunWith(RobolectricTestRunner.class)
public class WFSensorTest {
	/**
	 * Must match the rate WFSensor records at, or the seconds of tone would not line up with the
	 * seconds of capture.
	 */
	private static final int RATE = 44100;
	private Activity activity;
	private WFSensor sensor;
	private Sensor accelerometer, magnetic;
	private SensorManager sensorManager;
	private LocationManager locationManager;
	private AudioManager audioManager;
	/**
	 * Observations in order of arrival. Direct openClosedChangedWithValue calls add to the list at
	 * once; captured counts are added only once the main looper runs.
	 */
	private final List<AnemometerObservation> values = new ArrayList<>();
	/**
	 * Code and message joined by a space for each observation, for example "0 OK".
	 */
	private final List<String> statuses = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();

	@Before
	public void setUp() {
		// Both singletons live in static fields, so without this a test would reuse the previous
		// test's sensor, listener and AudioRecord.
		ReflectionHelpers.setStaticField(WFSensor.class, "wfSensor", null);
		ReflectionHelpers.setStaticField(AnemometerInterface.class, "anemometerInterface", null);
		// Gives every data source media info, so the looping player can be prepared and started in
		// the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Silence by default; tests that need tone replace the source before starting.
		feed(i -> 0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Added before any listening starts, so registration can find both sensors.
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(sensorManager).addSensor(magnetic);
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		sensor = WFSensor.getInstance(activity);
		sensor.setOnValueChangedListener(new WFSensor.OnValueChangedListener() {
			@Override
			public void onValueChanged(AnemometerObservation observation) {
				values.add(observation);
				statuses.add(observation.getStatusCode() + " " + observation.getStatusMessage());
			}

			@Override
			public void onError(String errorMessage) {
				errors.add(errorMessage);
			}
		});
	}

	@After
	public void tearDown() {
		// Stops any capture thread and player before the next test resets the singletons.
		sensor.stopListener();
		ShadowAudioRecord.clearSource();
	}

	/** The microphone returns signal's samples, a little at a time as a real one would. */
	private void feed(final IntUnaryOperator signal) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Absolute sample index across all reads, so the signal can tell which second each
			// sample belongs to.
			private int mPosition;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) signal.applyAsInt(mPosition++);
				try {
					// Paces reads like real hardware, so capture and the main-looper polling
					// interleave.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** A second with the given even number of changes of the 16 kHz tone, then silence. */
	private static int tone(int index, int... changesPerSecond) {
		int second = index / RATE;
		// Past the listed seconds every sample is 0, so a running capture keeps delivering 0
		// changes.
		if (second >= changesPerSecond.length)
			return 0;
		// Splits the second into changes + 1 equal segments and sounds only the odd ones, so an
		// even count starts and ends in silence. For example, 10 changes give 11 segments of about
		// 4009 samples, with tone in segments 1, 3, 5, 7 and 9.
		int segment = (index % RATE) * (changesPerSecond[second] + 1) / RATE;
		return segment % 2 == 1 ? (int) (12000 * Math.sin(2 * Math.PI * 16000 * index / RATE)) : 0;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void awaitValues(int count) throws InterruptedException {
		// Polls for up to 500 × 10 ms = 5 s, running posted main-thread work each time. Errors
		// count too, so a failing capture ends the wait early.
		for (int i = 0; i < 500 && values.size() + errors.size() < count; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private void plug(int state, int microphone) {
		// The same extras a headset plug broadcast carries: state 1 means plugged in, microphone 1
		// means the headset has a mic.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state)
				.putExtra("microphone", microphone).putExtra("name", "anemometer"));
		idle();
	}

	/** Phone upright, gravity along y: a field to -x (north on the left) heads east, to +x west. */
	private void heading(float x) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0, 9.81f, 0}).build());
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(magnetic).setValues(new float[] {x, -40, 0}).build());
	}

	/** The newest observation: silent seconds of a running capture come in beside the test's own. */
	private AnemometerObservation last() {
		return values.get(values.size() - 1);
	}

	private AudioRecord audioRecord() {
		return ReflectionHelpers.getField(AnemometerInterface.getInstance(), "mAudioRecord");
	}

	@Test
	public void headsetWithMicStartsListeningOnceAndUnplugStops() {
		// Set below the maximum, so the test can see the volume raised while listening and
		// restored to 3 on unplug.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		activity.registerReceiver(new HeadphonesReceiver(sensor),
				new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		plug(1, 0);
		assertNull(ReflectionHelpers.getField(sensor, "mPlayer"));

		plug(1, 1);
		MediaPlayer player = ReflectionHelpers.getField(sensor, "mPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());
		// The tone plays at full stream volume while listening.
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(sensor));
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(sensor));
		assertTrue(shadowOf(sensorManager).hasListener(sensor, accelerometer));
		assertTrue(shadowOf(sensorManager).hasListener(sensor, magnetic));
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, audioRecord().getRecordingState());

		// A second plug-in broadcast must not start a second player.
		plug(1, 1);
		assertSame(player, ReflectionHelpers.getField(sensor, "mPlayer"));

		// Unplugging releases the player, restores the earlier volume, drops all location and
		// sensor listeners and stops recording.
		plug(0, 1);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		assertFalse(shadowOf(sensorManager).hasListener(sensor));
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, audioRecord().getRecordingState());
	}

	@Test
	public void captureDeliversToneChangesPerSecondUntilStopped() throws InterruptedException {
		// Three seconds with 10, 30 and 0 changes, then silence; each count arrives as a separate
		// observation.
		feed(i -> tone(i, 10, 30, 0));
		sensor.startListener();
		awaitValues(3);
		// 10 changes in a second read as 100 rpm, and 30 as 300.
		assertEquals(100, values.get(0).getRpm(), 0);
		assertEquals(300, values.get(1).getRpm(), 0);
		assertEquals(0, values.get(2).getRpm(), 0);

		// After the stop, 50 ms more and an idle loop must add nothing, because queued counts were
		// removed and the thread has ended.
		sensor.stopListener();
		int delivered = values.size();
		Thread.sleep(50);
		idle();
		assertEquals(delivered, values.size());
	}

	@Test
	public void failedCaptureReachesListenerError() throws InterruptedException {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Every read fails, so capture must stop itself and report once.
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		sensor.startListener();
		awaitValues(1);
		// The error is posted once, and no observation is made from a failed second.
		assertEquals(1, errors.size());
		assertTrue(values.isEmpty());
	}

	@Test
	public void observationsCarrySpeedRollingAveragesAndUtcTime() {
		TimeZone defaultZone = TimeZone.getDefault();
		// A default zone other than UTC, so a timestamp in local time would fall outside the UTC
		// bounds.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			String before = utc.format(new Date());
			for (int openCloseChanges = 1; openCloseChanges <= 16; openCloseChanges++)
				sensor.openClosedChangedWithValue(openCloseChanges);
			String after = utc.format(new Date());
			String timestamp = values.get(0).getTimestamp();
			// The fixed-width format, most significant field first, lets a string comparison stand
			// in for a time comparison.
			assertTrue(timestamp, timestamp.compareTo(before) >= 0 && timestamp.compareTo(after) <= 0);
		} finally {
			TimeZone.setDefault(defaultZone);
		}

		// rpm 10 to 50 lie below the default threshold of 60 rpm.
		assertEquals(50, values.get(4).getRpm(), 0);
		assertEquals(0, values.get(4).getWindSpeed(), 0);
		// At exactly 60 rpm the threshold is met and the default linear formula applies; at 120
		// rpm it gives about 0.929.
		assertEquals(0.0010260951 * 60 + 0.8057632, values.get(5).getWindSpeed(), 1e-6);
		assertEquals(0.929, values.get(11).getWindSpeed(), 1e-3);

		assertEquals(0, values.get(1).getRpm3s(), 0);
		// Three-reading mean: 10, 20 and 30 give 20. One reading earlier there are only two
		// readings, hence 0.
		assertEquals(20, values.get(2).getRpm3s(), 1e-9);
		assertEquals(30, values.get(3).getRpm3s(), 1e-9);
		assertEquals(0, values.get(13).getRpmXs(), 0);
		// Fifteen-reading mean: rpm 10 to 150 give 80, then rpm 20 to 160 give 90.
		assertEquals(80, values.get(14).getRpmXs(), 1e-9);
		assertEquals(90, values.get(15).getRpmXs(), 1e-9);

		assertEquals("0 OK", statuses.get(0));
		assertTrue(values.get(0).getTimezone().length() > 0);
		assertEquals(android.os.Build.MODEL, values.get(0).getDeviceInformation().getModel());
	}

	@Test
	public void storedCalibrationChangesSpeedFormula() {
		// Type 1 with A 0.5, B 1 and a threshold of 0; C is left unset.
		activity.getSharedPreferences("prefs_SensorSDK", Activity.MODE_PRIVATE).edit()
				.putInt(SensorConfigData.TYPE, 1).putFloat(SensorConfigData.A, 0.5f)
				.putFloat(SensorConfigData.B, 1.0f).putFloat(SensorConfigData.D, 0f).commit();
		sensor.openClosedChangedWithValue(10);
		// 10 changes are 100 rpm, and under this calibration that must give 50.
		assertEquals(50, values.get(0).getWindSpeed(), 1e-9);
	}

	@Test
	public void headingGetsDeclinationFromLocationAndCompassNames() {
		sensor.startListener();
		// With the phone upright, a field toward -x gives a magnetic heading of east, 90 degrees.
		heading(-20);
		sensor.openClosedChangedWithValue(12);
		assertEquals(90, last().getWindDirectionDegreesMagnetic(), 0.5);
		assertEquals("E", last().getWindDirectionStringMagnetic());
		// No location yet, so there is no declination, and the true direction is -1 with an empty
		// name.
		assertEquals(-1, last().getWindDirectionDegreesTrue(), 0);
		assertEquals("", last().getWindDirectionStringTrue());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.6);
		fix.setLongitude(-122.3);
		fix.setTime(System.currentTimeMillis());
		// The fix is posted to listeners, and idle lets WFSensor receive it.
		shadowOf(locationManager).simulateLocation(fix);
		idle();
		sensor.openClosedChangedWithValue(12);
		AnemometerObservation observation = last();
		// The test computes the expected declination the same way, from the fix and the current
		// time at altitude 0.
		float declination = new GeomagneticField(47.6f, -122.3f, 0f,
				System.currentTimeMillis()).getDeclination();
		assertEquals(observation.getWindDirectionDegreesMagnetic() + declination,
				observation.getWindDirectionDegreesTrue(), 1e-3);
		// ESE covers 101.25 to 123.75 degrees, so the declination at this fix must lie between
		// 11.25 and 33.75 degrees east.
		assertEquals("ESE", observation.getWindDirectionStringTrue());
		assertEquals(47.6, observation.getDeviceLocation().getLatitude(), 1e-9);
	}

	@Test
	public void directionNamesCoverSixteenPoints() {
		assertEquals("", Utils.getDirectionString(activity, -1));
		// (350 + 11.25) / 22.5 = 16.05, which truncates to 16, and 16 % 16 = 0 gives N. 11.25 is
		// the first value that reaches NNE.
		assertEquals("N", Utils.getDirectionString(activity, 350));
		assertEquals("N", Utils.getDirectionString(activity, 11.24));
		assertEquals("NNE", Utils.getDirectionString(activity, 11.25));
		assertEquals("NNW", Utils.getDirectionString(activity, 348.74));
		// 360 wraps to N through the modulo, and 180 gives 191.25 / 22.5 = 8.5, which truncates to
		// 8 and gives S.
		assertEquals("N", Utils.getDirectionString(activity, 360));
		assertEquals("S", Utils.getDirectionString(activity, 180));
	}

	@Test
	public void resumeWarnsOfGpsOffAndRegistersSensorsAgain() {
		sensor.startListener();
		heading(-20);
		sensor.onPause();
		activity.finish();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// getInstance returns the same sensor for the new activity, and the dialog below shows the
		// sensor now uses that activity.
		assertSame(sensor, WFSensor.getInstance(activity));
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		assertFalse(shadowOf(sensorManager).hasListener(sensor));

		// With GPS off, resume must ask the user to open the location settings.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		sensor.onResume();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS status", shadowOf(dialog).getTitle().toString());
		assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
		// After resume, GPS updates are registered again even though the provider was off.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(sensor));

		// A field toward +x gives a heading of west, 270 degrees, which needs the sensor listeners
		// that resume registered again.
		heading(20);
		sensor.openClosedChangedWithValue(12);
		assertEquals(270, last().getWindDirectionDegreesMagnetic(), 0.5);
	}
}
