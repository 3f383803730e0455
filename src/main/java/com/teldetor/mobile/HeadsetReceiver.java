package com.teldetor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receiver of headset plug events that CameraActivity registers while in front: a plugged
 * headset takes the sound off the speaker, and unplugging it gives the speaker back its earlier
 * state.
 */
public class HeadsetReceiver extends BroadcastReceiver {
	private boolean mPlugged = false;
	private boolean mSpeakerEnabled = false;

	void register(Context context) {
		context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	void unregister(Context context) {
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The system repeats the current state at each registration, so only changes count: an
		// unplugged headset at the first resume leaves the speaker alone.
		boolean plugged = intent.getIntExtra("state", 0) == 1;
		if (plugged == mPlugged)
			return;

		mPlugged = plugged;
		Log.i("Headset " + (plugged ? "plugged" : "unplugged"));
		if (plugged) {
			mSpeakerEnabled = AudioClient.sInstance.isSpeakerEnabled();
			AudioClient.sInstance.setSpeakerEnabled(false);
		} else {
			AudioClient.sInstance.setSpeakerEnabled(mSpeakerEnabled);
		}

		// The speaker checkbox shows the new state.
		CameraActivity activity = CameraActivity.sInstance.get();
		if (activity != null)
			activity.updateSpeakerIcon();
	}
}
