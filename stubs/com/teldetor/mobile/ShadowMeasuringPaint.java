// Stand-in for the device's text measurement, which Robolectric's legacy graphics leave empty: each
// character is as wide as a monospace glyph, 0.6 of the text size, and a line is the text size high.
package com.teldetor.mobile;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativePaint;
import org.robolectric.shadows.ShadowPaint;

@Implements(value = Paint.class, shadowPicker = ShadowMeasuringPaint.Picker.class)
public class ShadowMeasuringPaint extends ShadowPaint {

    /** Native graphics measure text themselves */
    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowMeasuringPaint.class, ShadowNativePaint.class);
        }
    }

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        bounds.set(0, 0, Math.round(0.6f * getTextSize() * (end - start)), Math.round(getTextSize()));
    }
}
