/*
 * Holds one android.media.MediaCodec through its lifecycle. Callers create it by name or by type,
 * configure it as a decoder drawing on a surface or as an encoder, start it, exchange buffers by
 * index, then stop and release it. start, stop and release do nothing when no codec exists. The
 * buffer methods call the codec directly, so they need a created codec. dequeueOutputBuffer copies
 * the offset and size of the latest BufferInfo into public fields. The enumeration methods read
 * the regular codec list and wrap its entries.
 */
package com.teldetor.mobile;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecWrapper {
    /**
     * These equal the MediaCodec INFO_* values, so they can be compared directly with the result
     * of dequeueOutputBuffer.
     */
    static final int INFO_TRY_AGAIN_LATER = -1;
    static final int INFO_OUTPUT_FORMAT_CHANGED = -2;
    static final int INFO_OUTPUT_BUFFERS_CHANGED = -3;
    private MediaCodec mMediaCodec;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * Overwritten by each dequeueOutputBuffer call; they describe valid data only when that call
     * returned an index of zero or more.
     */
    public int     size;
    public int     offset;

    MediaCodecWrapper() {
        init();
    }

    public void init() {
        mBufferInfo = new MediaCodec.BufferInfo();
    }

    public final void start() {
        if (mMediaCodec == null) {
            return;
        }
        mMediaCodec.start();
    }

    public final void stop() {
        if (mMediaCodec == null) {
            return;
        }
        mMediaCodec.stop();
    }

    public final void release() {
        if (mMediaCodec == null) {
            return;
        }
        mMediaCodec.release();
        // Cleared so that isCreated reports false and a second release does nothing.
        mMediaCodec = null;
    }

    /**
     * On IOException no assignment happens, so mMediaCodec keeps its earlier value and false is
     * returned.
     */
    final boolean createByCodecName(final String name) {
        boolean success = false;
        do {
            try {
                mMediaCodec = MediaCodec.createByCodecName(name);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        } while(false);
        return success;
    }

    final boolean createDecoderByType(final String mimeType) {
        boolean success = false;
        do {
            try {
                mMediaCodec = MediaCodec.createDecoderByType(mimeType);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        } while(false);
        return success;
    }

    /**
     * A codec must be created first; an exception here, including one from calling configure
     * before creation, is logged and turns into false.
     */
    boolean configureDecoder(MediaFormatWrapper format, Surface surface) {
        boolean success = false;
        do {
            try {
                mMediaCodec.configure((MediaFormat)format.getNativeObject(), surface, null, 0);
                success = true;
            } catch (Exception e) {
                Log.e("Exception while configuring codec on surface:");
                Log.e(e);
                break;
            }
        } while(false);
        return success;
    }

    boolean configureEncoder(MediaFormatWrapper format) {
        boolean success = false;
        do {
            try {
                // The encoder gets no output surface; CONFIGURE_FLAG_ENCODE is what makes the
                // codec act as an encoder.
                mMediaCodec.configure((MediaFormat)format.getNativeObject(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                success = true;
            } catch (Exception e) {
                Log.e("Exception while configuring codec:");
                Log.e(e);
                break;
            }
        } while(false);
        return success;
    }

    ByteBuffer getInputBuffer(int index) {
        return mMediaCodec.getInputBuffer(index);
    }

    ByteBuffer getOutputBuffer(int index) {
        return mMediaCodec.getOutputBuffer(index);
    }

    final int dequeueInputBuffer() {
        return mMediaCodec.dequeueInputBuffer(VideoCodec.TIMEOUT_USEC);
    }
    final int dequeueOutputBuffer() {
        // A result of zero or more is an output buffer index; a negative result is one of the
        // INFO_* codes above.
        int info = mMediaCodec.dequeueOutputBuffer(mBufferInfo, VideoCodec.TIMEOUT_USEC);
        offset = mBufferInfo.offset;
        size = mBufferInfo.size;
        return info;
    }
    final void queueInputBuffer(int index, int size, long timeUs) {
        // Always queues the buffer from offset 0, with no flags.
        mMediaCodec.queueInputBuffer(index, 0, size, timeUs, 0);
    }
    final void releaseOutputBuffer(int index, boolean render) {
        mMediaCodec.releaseOutputBuffer(index, render);
    }
    final int getCodecCount() {
        // The list is built fresh on each call, so a count and a later index refer to the list at
        // that moment; a valid index runs from 0 to count minus 1.
        MediaCodecList codecList = new  MediaCodecList(MediaCodecList.REGULAR_CODECS);
        return codecList.getCodecInfos().length;
    }

    final MediaCodecInfoWrapper getCodecInfoAt(int index) {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        final MediaCodecInfo[] infos = codecList.getCodecInfos();
        return new MediaCodecInfoWrapper(infos[index]);
    }

    boolean isCreated() {
        return mMediaCodec != null;
    }
}
