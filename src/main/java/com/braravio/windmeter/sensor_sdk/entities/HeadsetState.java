/*
 * Mutable holder with no checks; a new instance reads as unplugged, without a mic and with a null
 * name until its setters run.
 */
package com.braravio.windmeter.sensor_sdk.entities;

/**
 * What a headset plug broadcast tells: whether a headset is in, whether it has a microphone, and
 * its name.
 */
public class HeadsetState {
	private boolean mPluggedIn;
	private boolean mHasMic;
	private String mName;

	public boolean isPluggedIn() {
		return mPluggedIn;
	}

	public void setPluggedIn(boolean pluggedIn) {
		mPluggedIn = pluggedIn;
	}

	public boolean hasMic() {
		return mHasMic;
	}

	public void setHasMic(boolean hasMic) {
		mHasMic = hasMic;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
