package com.teldetor.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Photo button of the video call screen, drawn as a plain disc with its label: one colour
 * normally, another while offline photos wait to be sent, and a darker one while pressed.
 */
public class CameraPhotoButton extends View {
	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String mText;
	private boolean mWaiting = false;

	public CameraPhotoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mText = context.getString(R.string.photo);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
	}

	public void setWaiting(boolean waiting) {
		mWaiting = waiting;
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// The pressed state changes the colour.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int color = isPressed() ? R.color.pressed : (mWaiting ? R.color.offline : R.color.primary);
		mCirclePaint.setColor(ContextCompat.getColor(getContext(), color));
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		canvas.drawCircle(x, y, Math.min(x, y), mCirclePaint);
		// The baseline is moved down by half the text height, so the text is centred vertically.
		canvas.drawText(mText, x, y - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
	}
}
