/*
 * Stacks pages vertically using ViewPager's horizontal paging. The page transformer cancels each
 * page's horizontal offset and places the page above or below instead. Touch coordinates are
 * swapped and rescaled so that vertical drags drive the horizontal scroll logic.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager of a PDF's pages, paging up and down: each page is moved back along x and along y
 * by its scroll offset, and touch events have their x and y swapped, so that a vertical swipe
 * drives the horizontal pager underneath. Its scroll direction is answered as vertical, so that a
 * pager around it takes the horizontal swipes.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(@NonNull View view, float position) {
            // At position 1 (the next page) on a 1080 by 1920 view, x moves by -1080, which
            // cancels the pager's offset, and y moves by +1920, so the page sits just below.
            view.setTranslationX(view.getWidth() * -position);
            view.setTranslationY(view.getHeight() * position);
        }
    }

    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        // The event is changed in place. On a 1000 by 2000 view, a touch at (500, 1500) becomes
        // (750, 1000), so an upward drag reads as a leftward one.
        event.setLocation((event.getY() / height) * width, (event.getX() / width) * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // This swaps the coordinates back, so children that receive the event afterwards see where
        // the finger really is.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(swapXY(event));
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // The pager's horizontal paging ability is reported as vertical scrolling.
        return super.canScrollHorizontally(direction);
    }
}
