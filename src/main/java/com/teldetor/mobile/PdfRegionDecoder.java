/*
 * Renders tiles of one PDF page for the image view's tiled mode. init reports the full page size
 * at mScale, and decodeRegion maps each source rectangle and sample size onto a region render from
 * the shared document. Recycling only detaches this decoder from that document.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder;

public class PdfRegionDecoder implements ImageRegionDecoder {

    private final int mPosition;

    private final float mScale;

    private PdfDocument mDocument;

    PdfRegionDecoder(int position, @NonNull PdfDocument document, float scale) {
        mPosition = position;
        mDocument = document;
        mScale = scale;
    }

    @Override
    public Point init(Context context, Uri uri) throws Exception {
        // Sizes are rounded up: a page 595.3 wide at scale 8 gives ceil(4762.4) = 4763 pixels.
        return new Point(
                (int)Math.ceil(mDocument.getPageWidth(mPosition + 1) * mScale),
                (int)Math.ceil(mDocument.getPageHeight(mPosition + 1) * mScale)
        );
    }

    @Override
    public Bitmap decodeRegion(@NonNull Rect sRect, int sampleSize) {
        if (mDocument == null) {
            throw new IllegalStateException("Cannot decode region after decoder has been recycled");
        } else {
            // Each coordinate is divided by the sample size and rounded up: left 1001 at sample
            // size 4 gives offset ceil(250.25) = 251.
            int offsetX = (int)Math.ceil(sRect.left / (float)sampleSize);
            int offsetY = (int)Math.ceil(sRect.top / (float)sampleSize);
            int width = (int)Math.ceil(sRect.width() / (float)sampleSize);
            int height = (int)Math.ceil(sRect.height() / (float)sampleSize);
            Log.d("Display PDF region (" + offsetX + "," + offsetY + "-"
                    + width + "," + height + ")");
            // The scale sent is mScale * 100 / sampleSize, so 8 at sample size 2 becomes 400,
            // unlike the plain mScale used by init and the whole-page decoder.
            return mDocument.getPageRegionBitmap(mPosition + 1, mScale * 100 / sampleSize,
                    offsetX, offsetY, width, height);
        }
    }

    @Override
    public synchronized boolean isReady() {
        return mDocument != null;
    }

    @Override
    public synchronized void recycle() {
        // The document is shared with every decoder the adapter built (the view recycles this one
        // when it switches to PdfDecoder for a whole page), so it stays open for them.
        mDocument = null;
    }
}
