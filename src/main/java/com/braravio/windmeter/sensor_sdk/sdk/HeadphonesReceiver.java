/*
 * Turns each received broadcast that carries extras into a headset state (plugged in, has
 * microphone, name) and passes it to the listener given at construction; broadcasts without extras
 * are ignored.
 */
package com.braravio.windmeter.sensor_sdk.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.braravio.windmeter.sensor_sdk.entities.HeadsetState;

public class HeadphonesReceiver extends BroadcastReceiver {
	/**
	 * One state object is refilled and handed out on every broadcast, so a listener that keeps it
	 * sees later changes.
	 */
	private HeadsetState mLastState = new HeadsetState();
	private IHeadphonesStateListener mListener;

	public HeadphonesReceiver(IHeadphonesStateListener listener){
		mListener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if(extras != null){
			mLastState.setPluggedIn(extras.getInt("state")==1);
			mLastState.setHasMic(extras.getInt("microphone")==1);
			mLastState.setName(extras.getString("name"));
			mListener.onHeadphonesStateChanged(mLastState);
		}
	}

}
