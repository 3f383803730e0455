/*
 * Wraps Android's MediaCodec, through the wrapper classes, for a video session: one H.264 encoder
 * for the outgoing camera stream and four VideoDecoder slots for incoming streams. Each slot also
 * carries bookkeeping: a login, a used flag and a received-frame flag. The encoder is set up in
 * this order: setParameters, then checkEncoderParameters (which picks the MIME type),
 * setEncoderFormat, setupEncoder (which picks a codec and builds the format), createEncoder, and
 * finally encodeFrame. The decoder side runs setMaxVideos and setOutputSurfaceHolder per slot,
 * then setupDecoders, createDecoder(id) and decodeFrame. The encoder state and the one shared
 * decoder format are kept in fields between these calls.
 */
package com.teldetor.mobile;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class VideoCodec {

    /**
     * Static switch read only by checkEncoderParameters; while it is false that method returns
     * false and never sets an encoder MIME type.
     */
    static boolean sUseAndroidH264Encoder;

    /**
     * These are the same values as Android's MediaCodecInfo.CodecCapabilities color-format
     * constants of the same names.
     */
    static final int FormatYUV420Planar		= 19;
    static final int FormatYUV420SemiPlanar	= 21;

    private final MediaCodecWrapper mEncoder;
    /**
     * There are always four slots. Loops bounded by mMaxVideos touch only the first mMaxVideos of
     * them, while createOutputSurfaceBitmaps fills all four.
     */
    private final VideoDecoder[] mDecoders = new VideoDecoder[4];
    private String mEncoderMimeType, mDecoderMimeType;
    private RequestedCodecInfo mCodecInfo;
    private VisioParameters mParamsInput, mParamsOutput;
    private int mMaxVideos = 0;
    private final MediaFormatWrapper mEncoderInputFormat;
    private final MediaFormatWrapper mDecoderInputFormat;
    /**
     * Zero means unset; setupEncoder refuses to run until setEncoderFormat stores a nonzero value.
     */
    private int mEncoderFormat = 0;

    static final long TIMEOUT_USEC = 500000; // 500 ms

    VideoCodec() {
        mEncoderInputFormat	= new MediaFormatWrapper();
        mDecoderInputFormat	= new MediaFormatWrapper();
        mEncoder			= new MediaCodecWrapper();

        for (int i = 0; i < 4; i++) {
            mDecoders[i] = new VideoDecoder();
        }
    }

    /**
     * Maps only RGB565 and ARGB; any other format yields ALPHA_8, which createOutputSurfaceBitmaps
     * treats as "unsupported".
     */
    private Bitmap.Config convertFormatToBitmapConfig(int format) {
        Bitmap.Config config = Bitmap.Config.ALPHA_8;

        switch (format) {
            case VisioParameters.VIDEO_FORMAT_RGB565:
                config = Bitmap.Config.RGB_565;
                break;
            case VisioParameters.VIDEO_FORMAT_ARGB:
                config = Bitmap.Config.ARGB_8888;
                break;
        }

        return config;
    }

    /**
     * Defaults to 0, so until this is set, slot searches return -1, getUsedVideoCount returns 0
     * and destroyDecoders/resetDecoders do nothing.
     */
    void setMaxVideos(int maxVideos) {
        mMaxVideos = maxVideos;
    }

    void setOutputSurfaceHolder(int pos, SurfaceHolder surfaceHolder) {
        mDecoders[pos].setOutputSurfaceHolder(surfaceHolder);
    }

    void setParameters(VisioParameters paramsInput, VisioParameters paramsOutput) {
        if (paramsInput == null || paramsOutput == null) {
            Log.e("VisioParameters null while calling VideoCodec::setParameters");
            return;
        }

        mParamsInput	= paramsInput;
        mParamsOutput	= paramsOutput;
    }

    VisioParameters getParametersInput() {
        return mParamsInput;
    }

    /**
     * Succeeds only if the static switch is on, the input format is AVC1 and both dimensions are
     * multiples of 16. For example, 640x480 passes (480 = 30 x 16), but 1920x1080 fails because
     * 1080 % 16 = 8.
     */
    boolean checkEncoderParameters() {
        if (mParamsInput == null) {
            Log.e("You should call setParameters before calling checkEncoderParameters");
            return false;
        }

        mEncoderMimeType = null;

        if (sUseAndroidH264Encoder == true) {
            if (mParamsInput.getVideoInputFormat() == VisioParameters.VIDEO_FORMAT_AVC1) {
                mEncoderMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

                // The AVC MIME type is already stored at this point, so setupEncoder can still see
                // it even when this size check fails.
                if (mParamsInput.getWidth() % 16 != 0 || mParamsInput.getHeight() % 16 != 0) {
                    Log.e("WARNING: width or height not multiple of 16");
                    return false;
                }

                return true;
            }
		}
		return false;
    }

    void setEncoderFormat(int encoderFormat) {
        mEncoderFormat = encoderFormat;
    }

    /**
     * Needs mParamsInput and mEncoderMimeType from the earlier calls. It only chooses a codec and
     * fills mEncoderInputFormat; the codec itself is created later by createEncoder.
     */
    boolean setupEncoder() {
        if (mEncoderFormat == 0) {
            Log.e("Encoderformat should set before calling setupEncoder");
            return false;
        }

        mCodecInfo = selectCodec(mEncoderMimeType, mEncoderFormat);
        if (mCodecInfo == null) {
            Log.e("Unable to find an appropriate codec for mime type " + mEncoderMimeType + " and color format " + mEncoderFormat);
            return false;
        }

        Log.d("Found codec: " + mCodecInfo.name + " with color " + mCodecInfo.color);

        if (mEncoderInputFormat.createVideoFormat(mEncoderMimeType, mParamsInput.getWidth(), mParamsInput.getHeight()) == false) {
            Log.e("Unable to create encoder video format from mime type " + mEncoderMimeType + " and size " + mParamsInput.getWidth() + "x" + mParamsInput.getHeight());
            return false;
        }

        mEncoderInputFormat.setInteger(MediaFormatWrapper.KEY_COLOR_FORMAT, mCodecInfo.color);
        // The parameter value is scaled by 1000, so 512 becomes 512000.
        mEncoderInputFormat.setInteger(MediaFormatWrapper.KEY_BIT_RATE, mParamsInput.getBitRate() * 1000);
        mEncoderInputFormat.setInteger(MediaFormatWrapper.KEY_FRAME_RATE, mParamsInput.getFps());
        // Integer division turns a frame count into whole seconds, plus one. For example, an
        // interval of 60 frames at 30 fps gives 60/30 + 1 = 3, and 10 frames at 30 fps gives 0 + 1
        // = 1.
        mEncoderInputFormat.setInteger(MediaFormatWrapper.KEY_I_FRAME_INTERVAL, mParamsInput.getIFrameInterval() / mParamsInput.getFps() + 1); // Key frame interval in seconds

        Log.d("Encoder format: " + mEncoderInputFormat);

        return true;
    }

    /**
     * The bitmaps are sized from the input parameters. Once a slot has a bitmap,
     * VideoDecoder.decodeFrame draws raw pixels for it instead of using the codec.
     */
    boolean createOutputSurfaceBitmaps() {
        Bitmap.Config conf = convertFormatToBitmapConfig(mParamsOutput.getVideoOutputFormat());

        if (conf == Bitmap.Config.ALPHA_8)
            return false;

        for (int i = 0; i < 4; i++) {
            if (mDecoders[i].createBitmap(mParamsInput, conf) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * The MIME type is taken from the input parameters' video output format. Only AVC1 yields one;
     * any other value leaves it null, returns false and makes isUsingHardwareDecoder report false.
     */
    boolean setupDecoders() {
        if (mParamsInput == null) {
            Log.e("You should call setParameters before calling setupDecoders");
            return false;
        }

        if (mParamsInput.getVideoOutputFormat() == VisioParameters.VIDEO_FORMAT_AVC1) {
            mDecoderMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        }
        else {
            mDecoderMimeType = null;
        }

        if (mDecoderMimeType == null) {
            return false;
        }

        if (mDecoderInputFormat.createVideoFormat(mDecoderMimeType, mParamsInput.getWidth(), mParamsInput.getHeight()) == false) {
            Log.e("Unable to create decoder video format from mime type " + mDecoderMimeType + " and size " + mParamsInput.getWidth() + "x" + mParamsInput.getHeight());
            return false;
        }

        Log.d("Decoder format: " + mDecoderInputFormat);

        return true;
    }

    /**
     * Requires a successful setupEncoder. Both failure paths call destroyEncoder, which also
     * releases the format, so a retry must run setupEncoder again first.
     */
    boolean createEncoder() {
        if (!mEncoderInputFormat.isCreated() || mCodecInfo == null) {
            return false;
        }

        if (!mEncoder.createByCodecName(mCodecInfo.name)) {
            destroyEncoder();
            return false;
        }

        if (mEncoder.configureEncoder(mEncoderInputFormat) == false) {
            destroyEncoder();
            return false;
        }

        mEncoder.start();

        return true;
    }

    /**
     * The codec is stopped before it is released. Releasing the format here makes createEncoder
     * fail until setupEncoder rebuilds it.
     */
    void destroyEncoder() {
        if (mEncoder.isCreated()) {
            mEncoder.stop();
            mEncoder.release();
        }
        if (mEncoderInputFormat.isCreated()) {
            mEncoderInputFormat.release();
        }
    }

    /**
     * Every slot is handed the same shared format object. The slot additionally needs its surface
     * holder set, or it returns false.
     */
    boolean createDecoder(int id) {
        if (mDecoderMimeType == null || mDecoderInputFormat.isCreated() == false) {
            return false;
        }

        return mDecoders[id].createDecoder(mDecoderMimeType, mDecoderInputFormat);
    }

    boolean isUsingHardwareDecoder() {
        return mDecoderMimeType != null;
    }

    boolean isDecoderCreated(int id) {
        return mDecoders[id].isCreated();
    }

    void destroyDecoders() {
        for (int i = 0; i < mMaxVideos; i++) {
            mDecoders[i].destroyDecoder();
        }
    }

    void resetDecoders() {
        for (int i = 0; i < mMaxVideos; i++) {
            mDecoders[i].resetDecoder();
        }
    }

    /**
     * Feeds one frame in and pulls at most one output buffer per call, so the returned bytes may
     * belong to an earlier frame. The encoded data is written back into buf starting at index 0,
     * and the method returns its length. Every status code, including "no output yet", returns 0.
     */
    int encodeFrame(byte[] buf) {
        if (buf == null) {
            return 0;
        }

        if (!mEncoder.isCreated()) {
            // Without an encoder the frame passes through untouched and its full length is
            // returned.
            return buf.length;
        }

        int inputBufIndex = mEncoder.dequeueInputBuffer();

        if (inputBufIndex >= 0) {
            ByteBuffer inputBuf = mEncoder.getInputBuffer(inputBufIndex);
            inputBuf.clear();
            // ByteBuffer.put throws BufferOverflowException if buf is larger than the codec's
            // input buffer.
            inputBuf.put(buf);

            // Only YV12 and NV21 camera formats are accepted. Any other format drops the frame, gives
            // the buffer back empty and returns 0.
            switch (mParamsInput.getCameraFormat()) {
                case VisioParameters.VIDEO_FORMAT_YV12:
                    if (VisioClientNative.sInstance.swapUV(2, inputBuf) == false) {
                        Log.e("Unable to fix YV12");
                        // The dequeued buffer is queued back with length 0 so that it returns to
                        // the codec instead of being held.
                        mEncoder.queueInputBuffer(inputBufIndex, 0, System.currentTimeMillis() * 1000);
                        return 0;
                    }
                    break;

                case VisioParameters.VIDEO_FORMAT_NV21:
                    if (VisioClientNative.sInstance.swapUV(3, inputBuf) == false) {
                        Log.e("Unable to fix NV21");
                        mEncoder.queueInputBuffer(inputBufIndex, 0, System.currentTimeMillis() * 1000);
                        return 0;
                    }
                    break;

                default:
                    Log.e("Unable to fix unknown camera format " + mParamsInput.getCameraFormat());
                    mEncoder.queueInputBuffer(inputBufIndex, 0, System.currentTimeMillis() * 1000);
                    return 0;
            }

            // The presentation time is in microseconds, derived from wall-clock milliseconds times
            // 1000.
            mEncoder.queueInputBuffer(inputBufIndex, buf.length, System.currentTimeMillis() * 1000);
        } else {
            Log.d("Input buffer not available");
        }

        int outputBufIndex = mEncoder.dequeueOutputBuffer();

        if (outputBufIndex == MediaCodecWrapper.INFO_TRY_AGAIN_LATER) {
            Log.d("No output from encoder available");
        } else if (outputBufIndex == MediaCodecWrapper.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d("Encoder output buffers changed");
        } else if (outputBufIndex == MediaCodecWrapper.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d("Encoder output format changed");
        }
        else if (outputBufIndex >= 0) {
            ByteBuffer encodedData = mEncoder.getOutputBuffer(outputBufIndex);

            if (encodedData == null) {
                Log.e("EncoderOutputBuffer " + outputBufIndex + " was null");
            } else {
                encodedData.position(mEncoder.offset);
                encodedData.limit(mEncoder.offset + mEncoder.size);
                // Position and limit select the encoded span. ByteBuffer.get throws
                // IndexOutOfBoundsException if that size is larger than buf.
                encodedData.get(buf, 0, mEncoder.size);
            }

            mEncoder.releaseOutputBuffer(outputBufIndex, false);

            // The size is read after the buffer is released and is returned even when encodedData
            // was null.
            return mEncoder.size;
        } else {
            Log.e("Unexpected result from encoder.dequeueOutputBuffer: " + outputBufIndex);
        }

        return 0;
    }

    boolean decodeFrame(int pos, byte[] buf, int len) {
        return mDecoders[pos].decodeFrame(buf, len);
    }

    // Returns the first codec capable of encoding the specified MIME type with the given
    // color format, or null if no match was found.
    private RequestedCodecInfo selectCodec(String mimeType, int format) {
        int numCodecs = mEncoder.getCodecCount();

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfoWrapper codecInfo = mEncoder.getCodecInfoAt(i);

            if (!codecInfo.isEncoder())
                continue;

            String[] types = codecInfo.getSupportedTypes();
            if (types == null)
                continue;

            for (String type : types) {
                // MIME types are compared ignoring case. A type whose capabilities are null is
                // skipped, and the search moves on to the next type.
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfoWrapper.Capabilities caps = codecInfo.getCapabilitiesForType(mimeType);
                    if (caps == null)
                        continue;

                    for (int color : caps.colorFormats) {
                        if (color == format) {
                            RequestedCodecInfo result = new RequestedCodecInfo();
                            result.name  = codecInfo.getName();
                            result.color = color;

                            return result;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the union of color formats across every encoder for mimeType, without duplicates, in
     * first-seen order, logging each one as it goes.
     */
    private List<Integer> getSupportedColorFormats(String mimeType)
    {
        int numCodecs = mEncoder.getCodecCount();
        List<Integer> formats = new ArrayList<Integer>();

        for (int i = 0; i < numCodecs; i++)
        {
            MediaCodecInfoWrapper codecInfo = mEncoder.getCodecInfoAt(i);

            if (!codecInfo.isEncoder())
                continue;

            String[] types = codecInfo.getSupportedTypes();
            if (types == null)
                continue;

            for (String type : types)
            {
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfoWrapper.Capabilities caps = codecInfo.getCapabilitiesForType(mimeType);
                    if (caps == null)
                        continue;

                    for (int color : caps.colorFormats)
                    {
                        Log.i("Supported color format for codec " + codecInfo.getName() + ": " + color);

                        if (formats.contains(color) == false)
                            formats.add(color);
                    }
                }
            }
        }

        return formats;
    }

    /**
     * Linear search over the first mMaxVideos slots. A null login or no match returns -1.
     */
    int getPosForLogin(String login) {
        if (login != null) {
            for (int i = 0; i < mMaxVideos; i++) {
                if (login.equals(mDecoders[i].getLogin())) {
                    return i;
                }
            }
        }

        return -1;
    }

    int getFirstUnusedPos() {
        for (int i = 0; i < mMaxVideos; i++) {
            if (!mDecoders[i].isUsed()) {
                return i;
            }
        }

        return -1;
    }

    int getFirstUsedPos() {
        for (int i = 0; i < mMaxVideos; i++) {
            if (mDecoders[i].isUsed()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The login is stored without comparing pos against mMaxVideos.
     */
    boolean setLogin(int pos, String login) {
        if (pos < 0 || pos > 4)
            return false;

        mDecoders[pos].setLogin(login);

        return true;
    }

    boolean setUsed(int pos, boolean used) {
        if (pos < 0 || pos > 4)
            return false;

        // A slot at or beyond mMaxVideos is always stored as unused. For example, with mMaxVideos
        // = 2, setUsed(3, true) stores false but still returns true.
        mDecoders[pos].setUsed(used && pos < mMaxVideos);

        return true;
    }

    boolean isUsed(int pos) {
        return pos >= 0 && pos <= mMaxVideos && mDecoders[pos].isUsed();
    }

    boolean setReceivedFrame(int pos, boolean used) {
        if (pos < 0 || pos > 4)
            return false;

        // Applies the same mMaxVideos cap as setUsed.
        mDecoders[pos].setReceivedFrame(used && pos < mMaxVideos);

        return true;
    }

    boolean hasReceivedFrame(int pos) {
        return pos >= 0 && pos <= mMaxVideos && mDecoders[pos].hasReceivedFrame();
    }

    int getUsedVideoCount() {
        int used = 0;

        for (int i = 0; i < mMaxVideos; i++) {
            if (mDecoders[i].isUsed()) {
                used++;
            }
        }

        return used;
    }

    String getLoginForPos(int pos) {
        if (pos < 0 || pos > mMaxVideos)
            return null;

        return mDecoders[pos].getLogin();
    }

    /**
     * Needs mEncoderMimeType from checkEncoderParameters. Returns the camera-side format values
     * whose encoder equivalent some encoder supports, or null when there are none.
     */
    List<Integer> findCommonEncoderCameraFormats() {
        if (this.mParamsInput == null || this.mEncoderMimeType == null)
            return null;

        List<Integer> commonFormats = new ArrayList<Integer>();

        List<Integer> encFormats = getSupportedColorFormats(this.mEncoderMimeType);
        List<Integer> camFormats = new ArrayList<Integer>();
        // The candidate list holds only the current preview format.
        camFormats.add(CameraWrapper.sInstance.getCameraInfo().previewFormat);

        for (Integer camFormat : camFormats)
        {
            int encFormat = VisioParameters.convertCameraToEncoderFormat(camFormat);
            // A conversion result of 0 means the camera format has no encoder equivalent, so it is
            // skipped.
            if (encFormat == 0)
                continue;

            for (Integer encFormat2 : encFormats)
            {
                // The int is compared with an unboxed Integer. Because encFormats has no
                // duplicates, each camera format is added at most once.
                if (encFormat == encFormat2) {
                    commonFormats.add(camFormat);
                }
            }
        }

        if (commonFormats.size() < 1)
            return null;

        return commonFormats;
    }

    /**
     * Holds the name and the matched color format of the encoder chosen by selectCodec.
     */
    private static class RequestedCodecInfo {
        String name;
        int	color;
    }
}
