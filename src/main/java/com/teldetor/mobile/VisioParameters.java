package com.teldetor.mobile;

import android.graphics.ImageFormat;

import java.io.Serializable;

/**
 * Keeps visio client parameters set by the user (resolution etc.)
 */
class VisioParameters implements Serializable
{

    /**
     * A fixed id keeps serialized instances readable after compatible field changes. Bump it when
     * a change breaks the stored form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These codes are their own numbering, separate from android ImageFormat constants.
     * convertCameraToVideoFormat maps from ImageFormat to these. Codes 18 and 19 are unassigned.
     */
    static final int VIDEO_FORMAT_NONE = 0;
    static final int VIDEO_FORMAT_I420 = 1;
    static final int VIDEO_FORMAT_YV12 = 2;
    static final int VIDEO_FORMAT_NV21 = 3;
    static final int VIDEO_FORMAT_NV12 = 4;
    static final int VIDEO_FORMAT_YUY2 = 5;
    static final int VIDEO_FORMAT_YVYU = 6;
    static final int VIDEO_FORMAT_YUYV = 7;
    static final int VIDEO_FORMAT_UYVY = 8;
    static final int VIDEO_FORMAT_NV16 = 9; // as in android's NV16
    static final int VIDEO_FORMAT_RGB555 = 10;
    static final int VIDEO_FORMAT_RGB565 = 11; // as in android's RGB_565
    static final int VIDEO_FORMAT_RGB = 12; // as in android's RGB_888
    static final int VIDEO_FORMAT_BGR = 13;
    static final int VIDEO_FORMAT_RGBA = 14;
    static final int VIDEO_FORMAT_BGRA = 15;
    static final int VIDEO_FORMAT_ABGR = 16;
    static final int VIDEO_FORMAT_ARGB = 17;
    static final int VIDEO_FORMAT_AVC1 = 20;

    /**
     * Audio codes use their own numbering. Zero means none, as for video.
     */
    static final int AUDIO_FORMAT_NONE = 0;
    static final int AUDIO_FORMAT_PCM = 1;

    /** Max width for photo capture, which will then be downscaled to maintain ratio*/
    static final int MAX_PHOTO_WIDTH = 1280;

    /** Max height for photo capture, which will then be downscaled to maintain ratio*/
    static final int MAX_PHOTO_HEIGHT = 1280;

    /** Max quality for jpeg photo capture from 0 (worst) to 100 (best).*/
    static final int JPEG_QUALITY = 100;

    /** Width of the output (after scaling). */
    private int mWidth;

    /** Height of the output (after scaling). */
    private int mHeight;

    /** Target video fps*/
    private final int mFps;

    /**  Target camera input format. */
    private int mCameraFormat;

    /**  Target video input format. */
    private int mVideoInputFormat;

    /**  Target video output format. */
    private int mVideoOutputFormat;

    /**  video bit rate.  */
    private final int mBitRate;

    /**  Interval between iframes. */
    private final int mIFrameInterval;

    /** Constructs default instance. */
    VisioParameters() {
        // Defaults are 640x480 at 15 fps, both formats NONE, bitrate 0 and I-frame interval 0.
        // mCameraFormat is never set by a constructor, so it stays 0 until setCameraFormat is
        // called.
        this(640, 480, 15, VIDEO_FORMAT_NONE, VIDEO_FORMAT_NONE, 0, 0);
    }

    /** Constructs a parameters instance.
     * @param width Width of the output (after scaling).
     * @param height Height of the output (after scaling).
     * @param fps Target video fps.
     * @param videoInputFormat Current video input format used.
     * @param videoOutputFormat Current video output format used.
     * @param bitRate Target video bitrate.
     * @param iFrameInterval Interval between iframes. */
    private VisioParameters(int width, int height, int fps, int videoInputFormat,
                            int videoOutputFormat, int bitRate, int iFrameInterval) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
        mVideoInputFormat = videoInputFormat;
        mVideoOutputFormat = videoOutputFormat;
        mBitRate = bitRate;
        mIFrameInterval = iFrameInterval;
    }

    /** return the Width of the output (after scaling). */
    public int getWidth() {
        return mWidth;
    }

    /** set the Width of the output (after scaling). */
    public void setWidth(int width) {
        mWidth = width;
    }

    /** return the Height of the output (after scaling). */
    public int getHeight() {
        return mHeight;
    }

    /** set the Height of the output (after scaling). */
    public void setHeight(int height) {
        mHeight = height;
    }

    /** return the Target video fps. */
    int getFps() {
        return mFps;
    }

    /**  return the Current camera format used. */
    int getCameraFormat() {
        return mCameraFormat;
    }

    /**  set The Current camera format. */
    void setCameraFormat(int cameraFormat) {
        mCameraFormat = cameraFormat;
    }

    /**  return the Current video input format used. */
    int getVideoInputFormat() {
        return mVideoInputFormat;
    }

    /**  Set the Current video input format used. */
    void setVideoInputFormat(int videoInputFormat) {
        mVideoInputFormat = videoInputFormat;
    }

    /**  return the Current video output format used. */
    int getVideoOutputFormat() {
        return mVideoOutputFormat;
    }

    /**  set the Current video output format used. */
    void setVideoOutputFormat(int videoOutputFormat) {
        mVideoOutputFormat = videoOutputFormat;
    }

    /**  return the Target video bitrate. */
    int getBitRate() {
        return mBitRate;
    }

    /**  return the Interval between iframes. */
    int getIFrameInterval() {
        return mIFrameInterval;
    }

    /**  return the Current camera format bits per pixel. */
    int getCameraFormatBitsPerPixel() {
        // The lookup is keyed on VIDEO_FORMAT_ codes, so the result is meaningful only if
        // mCameraFormat holds one of them. With the default 0 it returns 0.
        return getFormatBitsPerPixel(mCameraFormat);
    }

    /**
     * Converts camera format to encoder format.
     * @param cameraFormat Format to convert.
     * @return The video encoder format if valid, 0 if unknown. */
    static int convertCameraToEncoderFormat(int cameraFormat) {
        // Only NV21 and YV12 have MediaCodec equivalents here. NV21 maps to semi-planar 4:2:0 and
        // YV12 to planar 4:2:0. Callers must treat 0 as unsupported.
        switch (cameraFormat) {
            case ImageFormat.NV21:
                return android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            case ImageFormat.YV12:
                return android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            default:
                return 0;
        }
    }

    /**
     * Converts camera format to video format.
     * @param cameraFormat Format to convert.
     * @return The video format if valid, VIDEO_FORMAT_NONE if unknown. */
    static int convertCameraToVideoFormat(int cameraFormat) {
        // YUV_420_888 is mapped to I420. Any format not listed gives VIDEO_FORMAT_NONE rather than
        // an error.
        switch (cameraFormat) {
            case ImageFormat.NV21:
                return VIDEO_FORMAT_NV21;
            case ImageFormat.RGB_565:
                return VIDEO_FORMAT_RGB565;
            case ImageFormat.YV12:
                return VIDEO_FORMAT_YV12;
            case ImageFormat.NV16:
                return VIDEO_FORMAT_NV16;
            case ImageFormat.YUV_420_888:
                return VIDEO_FORMAT_I420;
            case ImageFormat.YUY2:
                return VIDEO_FORMAT_YUY2;
            case ImageFormat.FLEX_RGB_888:
                return VIDEO_FORMAT_RGB;
            case ImageFormat.FLEX_RGBA_8888:
                return VIDEO_FORMAT_RGBA;
            default:
                return VIDEO_FORMAT_NONE;
        }
    }

    /**
     * Return the number of bits per pixel of a video format.
     * @param videoFormat Format to check
     * @return The bits per pixel of a specific video format. */
    private static int getFormatBitsPerPixel(int videoFormat) {
        // Use this to size raw frames as width * height * bpp / 8. For example, 640x480 in NV21 is
        // 640 * 480 * 12 / 8 = 460800 bytes. NONE, AVC1 and unknown codes give 0, so any size
        // computed from them is 0.
        switch (videoFormat) {
            case VIDEO_FORMAT_RGB:
            case VIDEO_FORMAT_BGR:
                return 24;
            case VIDEO_FORMAT_RGBA:
            case VIDEO_FORMAT_BGRA:
            case VIDEO_FORMAT_ARGB:
            case VIDEO_FORMAT_ABGR:
                return 32;
            case VIDEO_FORMAT_RGB555:
            case VIDEO_FORMAT_RGB565:
            case VIDEO_FORMAT_YUY2:
            case VIDEO_FORMAT_YVYU:
            case VIDEO_FORMAT_YUYV:
            case VIDEO_FORMAT_UYVY:
            case VIDEO_FORMAT_NV16:
                return 16;
            case VIDEO_FORMAT_I420:
            case VIDEO_FORMAT_YV12:
            case VIDEO_FORMAT_NV21:
            case VIDEO_FORMAT_NV12:
                return 12;
            default:
                return 0;
        }
    }
}
