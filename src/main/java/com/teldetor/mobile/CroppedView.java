package com.teldetor.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CroppedView extends ViewGroup {

	//represent the size's ratio
	private float mVideoRatio = 1.0f;
	//handle visibility
	private boolean mVisible = true;
	//handle fullscreen mode
	private boolean mFullscreen = false;
	//handle original position/size
	private Rect mOriginalRect;
	//handle manual state
	private boolean mManually = false;

    public CroppedView(Context context) {
		super(context);
	}

	public CroppedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CroppedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setVideoRatio(float ratio) {
		mVideoRatio = ratio;
	}

	public void setOriginalRect(int left, int top, int width, int height) {
		// The right and bottom edges are exclusive: (10, 20, 100, 50) gives Rect(10, 20, 110, 70).
		mOriginalRect = new Rect(left, top, left + width, top + height);
	}

	public boolean isInside(int x, int y) {
		// A width and height of 0 or less (MATCH_PARENT) make every point count as inside.
		// setOriginalRect must be called first.
		return (mOriginalRect.width() <= 0 && mOriginalRect.height() <= 0)
				|| mOriginalRect.contains(x, y);
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setFullscreen(boolean fullscreen) {
		mFullscreen = fullscreen;
	}

	public boolean isFullscreen() {
		return mFullscreen;
	}

	public void setManually(boolean manually) {
		mManually = manually;
	}

	public boolean isManually() {
		return mManually;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (getChildCount() == 1) {
			// this is the only child
			int width = right - left;
			int height = bottom - top;
			// For example, a 1080x1920 view with ratio 16/9 gives a 607 px video and a border of
			// (1920-607)/2 = 656. The border goes negative when the video is taller than the view.
			int borderH = (height - (int)(width * (1.0f / mVideoRatio))) / 2;
			View child = getChildAt(0);
			child.layout(0, borderH, width - 0, height - borderH);
		}
	}

}
