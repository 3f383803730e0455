/*
 * Handles one incoming video slot and renders it on a SurfaceHolder in one of two ways. If a
 * bitmap exists, decodeFrame copies raw pixels into it and draws them on a locked canvas.
 * Otherwise it feeds the bytes to a MediaCodec decoder configured to render straight to the
 * holder's surface. The slot's login, used and received-frame flags live here too. Public-facing
 * methods synchronize on the instance, so decoding, setup and flag changes never overlap.
 */
package com.teldetor.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class VideoDecoder {

    /**
     * The holder is weakly referenced and re-read on each use; if it is null, creating or decoding
     * returns false.
     */
    private WeakReference<SurfaceHolder> mOutputSurfaceHolder;
    private MediaFormatWrapper mMediaFormat;
    private Bitmap mOutputBitmap;
    private final MediaCodecWrapper mDecoder;
    private String mMimeType;
    private String mLogin;
    private boolean mUsed, mReceivedFrame;
    /**
     * Guards the lock-draw-post sequence on the canvas as a separate monitor from the instance
     * lock.
     */
    private final Object mLock;

    VideoDecoder() {
        mOutputSurfaceHolder = new WeakReference<SurfaceHolder>(null);
        mLock = new Object();
        mUsed = false;
        mReceivedFrame = false;
        mDecoder = new MediaCodecWrapper();
    }

    /**
     * The bitmap is sized from params. Its presence switches decodeFrame to the raw-pixel path.
     */
    synchronized boolean createBitmap(VisioParameters params, Bitmap.Config conf) {
        mOutputBitmap = Bitmap.createBitmap(params.getWidth(), params.getHeight(), conf);
        return mOutputBitmap != null;
    }

    /**
     * The MIME type and format are kept so that recreateDecoder can rebuild the codec after a
     * failure.
     */
    synchronized boolean createDecoder(String mimeType, MediaFormatWrapper mediaFormat) {
        mMimeType = mimeType;
        mMediaFormat = mediaFormat;

        return recreateDecoder();
    }

    /**
     * Needs a surface holder, because the codec is configured to render to its surface. start runs
     * only after configure has succeeded.
     */
    private boolean recreateDecoder() {
        if (mOutputSurfaceHolder.get() == null) {
            return false;
        }

        if (mDecoder.createDecoderByType(mMimeType) == false) {
            Log.c("Unable to create decoder with " + mMimeType);
            return false;
        }

        if (mDecoder.configureDecoder(mMediaFormat, mOutputSurfaceHolder.get().getSurface()) == false) {
            Log.c("Unable to configure decoder with " + mMediaFormat);
            return false;
        }

        mDecoder.start();

        return true;
    }

    public synchronized boolean isCreated() {
        return this.mDecoder.isCreated();
    }

    /**
     * Clears the holder, so a later createDecoder returns false until setOutputSurfaceHolder is
     * called again. Recycling the bitmap sends later frames to the codec path.
     */
    synchronized void destroyDecoder() {
        mOutputSurfaceHolder = new WeakReference<SurfaceHolder>(null);

        mDecoder.stop();
        mDecoder.release();

        if (mOutputBitmap != null) {
            mOutputBitmap.recycle();
            mOutputBitmap = null;
        }

        Log.d("Destroy decoder");
    }

    /**
     * Clears only the slot bookkeeping; the codec and the surface holder stay as they are.
     */
    synchronized void resetDecoder() {
        mUsed = false;
        mReceivedFrame = false;
        mLogin = null;

        Log.d("Reset decoder");
    }

    synchronized boolean decodeFrame(byte[] inbuf, int inlen) {
        final SurfaceHolder surfaceHolder = mOutputSurfaceHolder.get();

        if (surfaceHolder == null) {
            return false;
        }

        if (mOutputBitmap != null) {
            synchronized (mLock) {
                Canvas canvas = mOutputSurfaceHolder.get().lockCanvas();

                if (canvas != null) {
                    // Bitmap.copyPixelsFromBuffer throws if inlen is smaller than the bitmap's
                    // byte size.
                    mOutputBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(inbuf, 0, inlen));

                    // With a null source rectangle, the whole bitmap is scaled to the canvas clip
                    // bounds.
                    canvas.drawBitmap(mOutputBitmap, null, canvas.getClipBounds(), null);
                    mOutputSurfaceHolder.get().unlockCanvasAndPost(canvas);
                }
            }

            return true;
        }

        if (mDecoder.isCreated() == false) {
            return false;
        }

        int inputBufIndex;
        try {
            inputBufIndex = mDecoder.dequeueInputBuffer();
        }
        catch (IllegalStateException e) {
            Log.w("Unable to dequeue decoder input buffer");

            // On a dequeue failure the codec is released, rebuilt from the stored MIME type and
            // format, and the same frame is retried through a recursive call.
            mDecoder.release();

            if (recreateDecoder() && decodeFrame(inbuf, inlen))
                return true;

            return false;
        }

        if (inputBufIndex >= 0) {
            ByteBuffer inputBuf = mDecoder.getInputBuffer(inputBufIndex);
            inputBuf.clear();

            inputBuf.put(inbuf, 0, inlen);
            mDecoder.queueInputBuffer(inputBufIndex, inlen, System.currentTimeMillis() * 1000);
        } else {
            Log.d("No input index buffer for decoder");
        }

        int outputBufIndex;
        try {
            outputBufIndex = mDecoder.dequeueOutputBuffer();
        } catch (IllegalStateException e) {
            Log.w("Unable to dequeue decoder output buffer");

            return false;
        }

        if (outputBufIndex == MediaCodecWrapper.INFO_TRY_AGAIN_LATER) {
            Log.d("No output from decoder available");
        } else if (outputBufIndex == MediaCodecWrapper.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d("Decoder output buffers changed");
        } else if (outputBufIndex == MediaCodecWrapper.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d("Decoder output format changed");
        }
        else if (outputBufIndex >= 0) {
            // Passing render=true sends the decoded buffer to the configured surface.
            mDecoder.releaseOutputBuffer(outputBufIndex, true /* render */);
        } else {
            Log.e("Unexpected result from decoder.dequeueOutputBuffer: " + outputBufIndex);
        }

        // Returns true even when no input buffer was free or no output was ready.
        return true;
    }

    synchronized boolean isUsed() {
        return mUsed;
    }

    synchronized void setUsed(boolean used) {
        mUsed = used;
    }

    synchronized String getLogin() {
        return mLogin;
    }

    synchronized void setLogin(String login) {
        mLogin = login;
    }

    synchronized boolean hasReceivedFrame() {
        return mReceivedFrame;
    }

    synchronized void setReceivedFrame(boolean receivedFrame) {
        mReceivedFrame = receivedFrame;
    }

    synchronized void setOutputSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.mOutputSurfaceHolder = new WeakReference<SurfaceHolder>(surfaceHolder);
    }
}
