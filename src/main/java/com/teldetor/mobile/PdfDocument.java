/*
 * Turns native page renders into RGB_565 bitmaps, either for a whole page or for a rectangle of
 * it. Each method fetches a native buffer, copies it into a new bitmap and hands the buffer back
 * through releasePageImage. A null buffer returns null at once, and a failed copy is logged and
 * also yields null.
 */
package com.teldetor.mobile;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

class PdfDocument extends PdfDocumentNative {

    Bitmap getPageBitmap(int position, float scale) {
        ByteBuffer buffer;
        int width;
        int height;
        // The lock is held from the image to its size, so that no other decoder thread renders in
        // between and changes the size.
        lock();
        try {
            buffer = getPageImage(position, scale);
            if (buffer == null) {
                return null;
            }

            width = getPixelsWidth();
            height = getPixelsHeight();
        } finally {
            unlock();
        }

        Bitmap bitmap = null;

        try {
            // RGB_565 takes two bytes per pixel, so a 100×50 render needs a buffer of at least
            // 10000 bytes; copyPixelsFromBuffer throws if it holds fewer, which lands in the catch
            // below.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(buffer);
        } catch (Exception e) {
            Log.e("Unable to create a bitmap from PDF");
            Log.e(e);
        }

        // Released even when bitmap creation failed, since a created bitmap holds its own copy of
        // the pixels.
        releasePageImage(buffer);
        return bitmap;
    }

    /**
     * Unlike the whole-page path, the bitmap size is the requested width and height, so nothing
     * has to be read from the native side under the lock.
     */
    Bitmap getPageRegionBitmap(int position, float scale, int offsetX, int offsetY,
                               int width, int height) {
        ByteBuffer buffer = getPageRegionImage(position, scale, offsetX, offsetY, width, height);
        if (buffer == null) {
            return null;
        }

        Bitmap bitmap = null;

        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(buffer);
        } catch (Exception e) {
            Log.e("Unable to create a bitmap from PDF for size " + width + "x" + height +
                    " with buffer of " + buffer.capacity() + " bytes");
            Log.e(e);
        }

        releasePageImage(buffer);
        return bitmap;
    }

}
