/*
 * Shows each page of one PDF as a ViewPager page, opening the document once in the constructor and
 * sharing it with every page's decoders. Each instantiated page gets a zoomable image view whose
 * whole-page and region decoders render its position from that document at a fixed scale. As a
 * page-change listener it records the current page on the gallery item and posts page-changed and
 * ready messages to the handler.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.lang.ref.WeakReference;

public class PdfPageAdapter extends PagerAdapter
        implements ViewPager.OnPageChangeListener {

    /**
     * Passed to both decoder factories; the region decoder further turns it into SCALE * 100 /
     * sampleSize for its renders.
     */
    private static final float SCALE = 8.0f;

    private final GalleryItem mItem;

    private final int mItemsCount;

    private final LayoutInflater mInflater;

    private final WeakReference<Handler> mHandler;

    private final PdfDocument mDocument;

    PdfPageAdapter(@NonNull Context context, @NonNull GalleryItem item,
                   WeakReference<Handler> handler) {
        super();
        mItem = item;
        mHandler = handler;

        mDocument = new PdfDocument();
        // A file that fails to load throws, so an adapter never exists without an open document.
        if (!mDocument.load(item.filename)) {
            throw new RuntimeException("Skia image region decoder returned null bitmap - image " +
                    "format may not be supported");
        }
        mItemsCount = mDocument.getPagesCount();
        // The page count is written back onto the gallery item, and it is the ymax sent with every
        // page-change message.
        item.pages = mItemsCount;

        mInflater = LayoutInflater.from(context);

        // Starts on page 0: records it on the item and sends the change message before any scroll,
        // so the handler gets the page count at once.
        onPageSelected(0);
        sendPageChanged();
    }

    @Override
    public int getCount() {
        return mItemsCount;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page is keyed by its own root view, which instantiateItem returns and destroyItem
        // removes.
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = mInflater.inflate(R.layout.gallery_image_page, container, false);

        SubsamplingScaleImageView imageView = page.findViewById(R.id.imageView);
        // Factories rather than decoders are handed over, so the view can build fresh decoders
        // whenever it needs them; all of them share mDocument.
        imageView.setBitmapDecoderFactory(new PdfDecoderFactory(mDocument, position, SCALE));
        imageView.setRegionDecoderFactory(new PdfRegionDecoderFactory(mDocument, position, SCALE));
        // The uri only starts loading; both decoders ignore it and render from the document
        // instead.
        imageView.setImage(ImageSource.uri(mItem.filename));

        container.addView(page);
        return page;
    }

    @NonNull
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are one-based: position 0 shows "1".
        return String.valueOf(position + 1);
    }

    @Override
    public void onPageSelected(int position) {
        mItem.page = position;
        Log.d("Pdf page selected " + position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Ignore
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only an idle pager reports the page as changed and ready; dragging or settling sends
        // ready false.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            sendPageChanged();
            sendPageReady(true);
        } else {
            sendPageReady(false);
        }
        Log.d("Pdf page scrolled " + mItem.page + " state " + state);
    }

    private void sendPageChanged() {
        // The weak handler must still be reachable here, since get() is dereferenced directly in
        // both senders.
        Message msg = mHandler.get().obtainMessage(Messages.MESSAGE_CHANGE_PDF_PAGE);
        // For item 2 on its third page of 10 this sends x=2, y=2, ymax=10.
        msg.getData().putInt("x", mItem.index);
        msg.getData().putInt("y", mItem.page);
        msg.getData().putInt("ymax", mItemsCount);
        mHandler.get().sendMessage(msg);
    }

    private void sendPageReady(boolean ready) {
        Message msg = mHandler.get().obtainMessage(Messages.MESSAGE_PDF_READY);
        msg.getData().putInt("x", mItem.index);
        msg.getData().putBoolean("ready", ready);
        mHandler.get().sendMessage(msg);
    }

}
