/*
 * Wraps a native PDF library loaded from pdf-jni: one process-wide init flag plus one native
 * document handle per instance. Each native call that takes the handle runs under a per-instance
 * ReentrantLock, so renders from several decoder threads are serialized and a subclass can hold
 * the lock across several calls. Calls go load first, then page queries and renders, then close; a
 * zero handle means no document is open.
 */
package com.teldetor.mobile;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class PdfDocumentNative {

    /**
     * Written by each constructor's nativeInit; releaseInstance calls nativeDestroy only while it
     * is true.
     */
    private static boolean sInitialized;

    static {
        try {
            // A failed load is only logged, so the class still initializes and the first native
            // call then throws UnsatisfiedLinkError.
            System.loadLibrary("pdf-jni");
        }
        catch (UnsatisfiedLinkError e) {
            android.util.Log.e("NeoMobile", "pdf-jni not loaded: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private final ReentrantLock mDecoderLock = new ReentrantLock();

    /**
     * Native document handle; 0 means nothing is loaded, which is what load and isLoaded test.
     */
    private long mNativePointer;

    PdfDocumentNative() {
        lock();
        try {
            // Every new instance runs nativeInit again and overwrites the shared static flag with
            // its result.
            sInitialized = nativeInit();
        } finally {
            unlock();
        }
    }

    /**
     * Static and handle-free, so it ends native state for the process rather than for one
     * document.
     */
    static void releaseInstance() {
        if (sInitialized) {
            nativeDestroy();
        }
    }

    boolean load(@NonNull String filename) {
        lock();
        try {
            mNativePointer = nativeLoad(filename);
        } finally {
            unlock();
        }
        return mNativePointer != 0;
    }

    boolean isLoaded() {
        return mNativePointer != 0;
    }

    void close() {
        lock();
        try {
            nativeClose(mNativePointer);
        } finally {
            unlock();
            // Zeroed after the unlock and even if nativeClose throws, so isLoaded reports false
            // afterwards either way.
            mNativePointer = 0;
        }
    }

    int getPagesCount() {
        lock();
        try {
            return nativeGetPagesCount(mNativePointer);
        } finally {
            unlock();
        }
    }

    ByteBuffer getPageImage(int position, float scale) {
        lock();
        try {
            return nativeGetPageImage(mNativePointer, position, scale, 0);
        } finally {
            unlock();
        }
    }

    ByteBuffer getPageRegionImage(int position, float scale, int offsetX, int offsetY,
                                  int width, int height) {
        lock();
        try {
            return nativeGetPageRegionImage(mNativePointer, position, scale,
                    0, offsetX, offsetY, width, height);
        } finally {
            unlock();
        }
    }

    int getPixelsWidth() {
        lock();
        try {
            return nativeGetPixelsWidth(mNativePointer);
        } finally {
            unlock();
        }
    }

    int getPixelsHeight() {
        lock();
        try {
            return nativeGetPixelsHeight(mNativePointer);
        } finally {
            unlock();
        }
    }

    double getPageWidth(int position) {
        lock();
        try {
            return nativeGetPageWidth(mNativePointer, position);
        } finally {
            unlock();
        }
    }

    double getPageHeight(int position) {
        lock();
        try {
            return nativeGetPageHeight(mNativePointer, position);
        } finally {
            unlock();
        }
    }

    /**
     * Not locked: only the buffer goes to native code, not the document handle.
     */
    void releasePageImage(@NonNull ByteBuffer buffer) {
        nativeReleasePageImage(buffer);
    }

    /**
     * Reentrant, so a thread already holding it, as PdfDocument.getPageBitmap does, can call the
     * locked getters without blocking itself.
     */
    void lock() {
        mDecoderLock.lock();
    }

    void unlock() {
        mDecoderLock.unlock();
    }

    /**
     * isLocked reports whether any thread holds the lock, so the answer is only a snapshot that
     * may change as soon as it returns.
     */
    boolean isReady() {
        return !mDecoderLock.isLocked();
    }

    protected native boolean nativeInit();

    protected static native void nativeDestroy();

    protected native long nativeLoad(@NonNull String filename);

    protected native void nativeClose(long nativePointer);

    protected native int nativeGetPagesCount(long nativePointer);

    protected native ByteBuffer nativeGetPageImage(long nativePointer, int position, float scale,
                                                 int format);

    protected native ByteBuffer nativeGetPageRegionImage(long nativePointer, int position,
                                                         float scale, int format,
                                                         int offsetX, int offsetY,
                                                         int width, int height);

    protected native int nativeGetPixelsWidth(long nativePointer);

    protected native int nativeGetPixelsHeight(long nativePointer);

    protected native double nativeGetPageWidth(long nativePointer, int position);

    protected native double nativeGetPageHeight(long nativePointer, int position);

    protected native boolean nativeReleasePageImage(@NonNull ByteBuffer byteBuffer);

}
