/*
 * Callers set the sample rate, call setup, then startListening, which starts a thread that reads
 * whole seconds of microphone samples. The thread's counts and any error reach the WFSensor only
 * through a main-looper Handler. stopListening clears the flag, joins the thread, stops recording
 * and drops queued posts.
 */
package com.braravio.windmeter.sensor_sdk.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

/**
 * Singleton that records the headset microphone on a background thread and counts the open/close
 * changes of the anemometer: the tone that WFSensor plays comes back while the switch is open and
 * not while it is closed. Each second of samples, the count goes to the sensor on the main thread.
 */
public class AnemometerInterface {
	// Samples judged together: a few periods of the 16 kHz tone at 44100 Hz.
	private static final int BLOCK_SIZE = 9;
	/**
	 * Made lazily by getInstance without locking; the tests reset it to null between runs.
	 */
	private static AnemometerInterface anemometerInterface;
	private int mSampleRate;
	private AudioRecord mAudioRecord;
	private Thread mThread;
	/**
	 * Volatile because the capture thread reads it while stopListening or a failed read clears it.
	 */
	private volatile boolean mIsListening;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static AnemometerInterface getInstance() {
		if (anemometerInterface == null) {
			anemometerInterface = new AnemometerInterface();
		}
		return anemometerInterface;
	}

	public void setSampleRate(int sampleRate) {
		mSampleRate = sampleRate;
	}

	/**
	 * Needs the sample rate set first. It must run before startListening or stopListening, which
	 * both use mAudioRecord.
	 */
	public void setup() {
		int bufferSize = AudioRecord.getMinBufferSize(mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	public void startListening(final WFSensor sensor) {
		// A rejected AudioRecord gets no thread, and the caller hears of it only through onError.
		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			postError(sensor, "Microphone capture could not be initialized");
			return;
		}
		mAudioRecord.startRecording();
		mIsListening = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				capture(sensor);
			}
		});
		mThread.start();
	}

	public void stopListening() {
		mIsListening = false;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				// Keeps the interrupt flag for the caller; the thread is then dropped without
				// waiting any longer.
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
		if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			mAudioRecord.stop();
		// Counts of seconds read before the stop are not delivered after it.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Reads one second of samples at a time. A block whose loudest sample is above half the
	 * loudest block of its second holds the tone; each change between tone and no tone counts.
	 */
	private void capture(final WFSensor sensor) {
		// One second of samples: at 44100 Hz that is 44100 shorts, split into ceil(44100 / 9) =
		// 4900 blocks.
		short[] second = new short[mSampleRate];
		int[] levels = new int[(mSampleRate + BLOCK_SIZE - 1) / BLOCK_SIZE];
		// Carried over between seconds, so a second that starts in a different state from the end
		// of the last one counts that edge too.
		boolean tone = false;
		while (mIsListening) {
			int filled = 0;
			while (filled < second.length) {
				int read = mAudioRecord.read(second, filled, second.length - filled);
				// A negative return is an AudioRecord error code; recording stops and the loop
				// ends for good.
				if (read < 0) {
					mIsListening = false;
					mAudioRecord.stop();
					postError(sensor, "Microphone capture failed: " + read);
					return;
				}
				// Checked after each read, so a stop does not wait for the second to fill.
				if (!mIsListening)
					return;
				filled += read;
			}
			int loudest = 0;
			for (int i = 0; i < levels.length; i++) {
				levels[i] = 0;
				for (int j = i * BLOCK_SIZE; j < Math.min(second.length, (i + 1) * BLOCK_SIZE); j++)
					levels[i] = Math.max(levels[i], Math.abs(second[j]));
				loudest = Math.max(loudest, levels[i]);
			}
			int changes = 0;
			for (int level : levels) {
				// The threshold is half of this second's loudest block. In a silent second loudest
				// is 0 and no block exceeds it, so the whole second reads as no tone.
				if ((level > loudest / 2) != tone) {
					tone = !tone;
					changes++;
				}
			}
			final int count = changes;
			// Posted rather than called, so openClosedChangedWithValue always runs on the main
			// thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					sensor.openClosedChangedWithValue(count);
				}
			});
		}
	}

	private void postError(final WFSensor sensor, final String message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				sensor.onError(message);
			}
		});
	}
}
