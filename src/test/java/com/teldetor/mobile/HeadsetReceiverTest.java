/*
 * Checks that HeadsetReceiver, once registered on the application, takes the AudioClient sound off
 * the speaker while a wired headset is plugged and puts it back when unplugged, and stops reacting
 * after unregister. plug sends the headset broadcast and idles the main looper, so the receiver
 * has run before each assertion.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadsetReceiverTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void headsetPlugTakesTheSoundOffTheSpeakerUntilUnplugged() {
		AudioManager audioManager = mApp.getSystemService(AudioManager.class);
		AudioClient.sInstance.setContext(mApp);
		AudioClient.sInstance.setSpeakerEnabled(true);
		HeadsetReceiver receiver = new HeadsetReceiver();
		receiver.register(mApp);

		// The unplugged state repeated at registration changes nothing.
		plug(0);
		assertTrue(audioManager.isSpeakerphoneOn());
		plug(1);
		assertFalse(AudioClient.sInstance.isSpeakerEnabled());
		assertFalse(audioManager.isSpeakerphoneOn());
		plug(0);
		assertTrue(audioManager.isSpeakerphoneOn());

		// Unregistered, the receiver no longer follows the headset.
		receiver.unregister(mApp);
		plug(1);
		assertTrue(AudioClient.sInstance.isSpeakerEnabled());
		// Resets the singleton's speaker state so later tests in the same process start with the
		// speaker off.
		AudioClient.sInstance.setSpeakerEnabled(false);
	}

	private void plug(int state) {
		mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
