/*
 * Builds one pager page per gallery item. A PDF item gets a vertical pager driven by a
 * PdfPageAdapter, which also listens to that pager's page changes and receives the handler
 * reference. Any other file gets a zoomable SubsamplingScaleImageView loaded from its path. With
 * no items, one page with an empty layout is shown. The item count is fixed when the adapter is
 * built.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends PagerAdapter {
    private final List<GalleryItem> mItems;
    private final int mItemsCount;
    /**
     * A weak reference, so the adapter does not by itself keep the handler reachable.
     */
    private final WeakReference<Handler> mHandler;
    private final LayoutInflater mInflater;

    GalleryAdapter(@NonNull final Context context, @NonNull final ArrayList<GalleryItem> items, @NonNull final Handler handler) {
        mItems = items;
        mItemsCount = mItems.size();
        mHandler = new WeakReference<>(handler);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Never reports zero pages, so the empty layout has a page to appear on.
        return mItemsCount == 0 ? 1 : mItemsCount;
    }

    @Override
    public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
        // instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        View view;

        if (mItemsCount == 0) {
            view = mInflater.inflate(R.layout.gallery_empty_page, container, false);
        } else {
            final GalleryItem item = mItems.get(position);

            if (item.isPdf) {
                view = mInflater.inflate(R.layout.gallery_pdf_page, container, false);

                final VerticalViewPager pager = view.findViewById(R.id.vertical_pager);

                final PdfPageAdapter adapter = new PdfPageAdapter(mInflater.getContext(), item, mHandler);
                pager.setAdapter(adapter);
                pager.addOnPageChangeListener(adapter);
            } else {
                view = mInflater.inflate(R.layout.gallery_image_page, container, false);

                final SubsamplingScaleImageView imageView = view.findViewById(R.id.imageView);
                imageView.setImage(ImageSource.uri(item.filename));
            }
        }

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {
        container.removeView((View)object);
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // The title is the item's full path, or empty for the placeholder page.
        return mItemsCount == 0 ? "" : mItems.get(position).filename;
    }

    public int getItemsCount() {
        return mItemsCount;
    }

    public GalleryItem getItem(final int index) {
        // Returns null for any index at or past the count; with no items, even index 0 gives null.
        return index >= mItemsCount ? null : mItems.get(index);
    }
}
