/*
 * Checks the colour of the disc CameraPhotoButton draws: primary at rest, offline while waiting,
 * and pressed once pressed, read from the paint of the circle it draws.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraPhotoButtonTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void waitingAndPressedStatesShowInTheButtonColour() {
		CameraPhotoButton button = new CameraPhotoButton(mApp, null);
		assertEquals(ContextCompat.getColor(mApp, R.color.primary), discColour(button));
		button.setWaiting(true);
		assertEquals(ContextCompat.getColor(mApp, R.color.offline), discColour(button));
		// Waiting is still set here, so the pressed colour takes over from the waiting one.
		button.setPressed(true);
		assertEquals(ContextCompat.getColor(mApp, R.color.pressed), discColour(button));
	}

	private static int discColour(View view) {
		// The canvas keeps the colour the disc is drawn with, whatever Robolectric's graphics mode.
		int[] colour = new int[1];
		// Only drawCircle is overridden; each circle drawn overwrites the colour kept, so the last
		// one counts.
		view.draw(new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				colour[0] = paint.getColor();
			}
		});
		// Stays 0 if no circle was drawn.
		return colour[0];
	}
}
