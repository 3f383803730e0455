/*
 * Holds one camera and encoder setup: target size, frame rate, bitrate, I-frame interval,
 * orientation, and audio and video format codes in the class's own numbering. The setSupported*
 * methods take the lists a camera reports and turn them into ordered candidates of what this setup
 * prefers; a caller then reads them back through the getSupported* getters. Static converters
 * translate between three numbering schemes: Android ImageFormat values (camera), the
 * VIDEO_FORMAT_* codes, and MediaCodec color formats (encoder). The nested Size and FpsRange value
 * types are serializable along with the whole object.
 */
package com.teldetor.mobile;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CameraParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * setSupportedPictureSizes uses these as a lower bound: a photo size must reach both values to
     * be kept. They do not cap anything.
     */
    static final int MAX_PHOTO_WIDTH = 1280;
    static final int MAX_PHOTO_HEIGHT = 1280;

    /**
     * Format codes in the class's own numbering, separate from ImageFormat and MediaCodec values;
     * the converters below map between them.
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
    static final int VIDEO_FORMAT_NV16 = 9;
    static final int VIDEO_FORMAT_RGB555 = 10;
    static final int VIDEO_FORMAT_RGB565 = 11;
    static final int VIDEO_FORMAT_RGB = 12;
    static final int VIDEO_FORMAT_BGR = 13;
    static final int VIDEO_FORMAT_RGBA = 14;
    static final int VIDEO_FORMAT_BGRA = 15;
    static final int VIDEO_FORMAT_ABGR = 16;
    static final int VIDEO_FORMAT_ARGB = 17;
    static final int VIDEO_FORMAT_XVID = 18;
    static final int VIDEO_FORMAT_H264 = 19;
    static final int VIDEO_FORMAT_AVC1 = 20;

    /**
     * Audio codes are only stored and returned here; nothing in this class converts or checks
     * them.
     */
    static final int AUDIO_FORMAT_NONE = 0;
    static final int AUDIO_FORMAT_PCM = 1;
    static final int AUDIO_FORMAT_SPEEX = 2;
    static final int AUDIO_FORMAT_OPUS = 3;

    /**
     * Build.MODEL strings for which setSupportedVideoCameraFormats leaves YV12 out of the
     * preferred formats.
     */
    private static final String[] COLORSPACE_BUGGY_DEVICE_LIST = new String[] {
        "SAMSUNG-SGH-I747",
        "ODROID-U2",
        "GT-I9100",
        "GT-N7000",
    };

    private int mWidth;
    private int mHeight;
    private int mFps;
    /**
     * getCameraFormatBitsPerPixel looks this value up against the VIDEO_FORMAT_* codes, so any
     * other value yields 0 there. The default constructor never sets it, so it starts at 0.
     */
    private int mCameraFormat;
    private int mVideoInputFormat;
    private int mVideoOutputFormat;
    private int mBitRate;
    private int mIFrameInterval;
    private int mAudioInputFormat;
    private int mAudioOutputFormat;
    private int mOrientation;

    /**
     * These lists stay null until the matching setSupported* call gets a non-null list. The
     * getters return these same list objects, so callers see later rebuilds only if they fetch
     * again.
     */
    private List<Integer> mCameraFormats; // List of (Android format)
    private List<FpsRange> mVideoFpsRanges;
    private List<Size> mVideoSizes;
    private List<Size> mPictureSizes;

    /**
     * Defaults to 640x480 at 15 fps, with no formats, bitrate 0 and I-frame interval 0;
     * orientation and camera format keep the int default 0.
     */
    CameraParameters() {
        this(640, 480, 15, VIDEO_FORMAT_NONE, VIDEO_FORMAT_NONE, 0, 0, AUDIO_FORMAT_NONE, AUDIO_FORMAT_NONE);
    }

    private CameraParameters(
        int width,
        int height,
        int fps,
        int videoInputFormat,
        int videoOutputFormat,
        int bitrate,
        int iframeInterval,
        int audioInputFormat,
        int audioOutputFormat) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
        mVideoInputFormat = videoInputFormat;
        mVideoOutputFormat = videoOutputFormat;
        mBitRate = bitrate;
        mIFrameInterval = iframeInterval;
        mAudioInputFormat = audioInputFormat;
        mAudioOutputFormat = audioOutputFormat;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    int getFps() {
        return mFps;
    }

    public void setFps(int fps) {
        mFps = fps;
    }

    int getCameraFormat() {
        return mCameraFormat;
    }

    void setCameraFormat(int format) {
        mCameraFormat = format;
    }

    int getVideoInputFormat() {
        return mVideoInputFormat;
    }

    void setVideoInputFormat(int format) {
        mVideoInputFormat = format;
    }

    int getVideoOutputFormat() {
        return mVideoOutputFormat;
    }

    void setVideoOutputFormat(int format) {
        mVideoOutputFormat = format;
    }

    int getAudioInputFormat() {
        return mAudioInputFormat;
    }

    void setAudioInputFormat(int format) {
        mAudioInputFormat = format;
    }

    int getAudioOutputFormat() {
        return mAudioOutputFormat;
    }

    void setAudioOutputFormat(int format) {
        mAudioOutputFormat = format;
    }

    int getBitRate() {
        return mBitRate;
    }

    public void setBitRate(int bitrate) {
        mBitRate = bitrate;
    }

    int getIFrameInterval() {
        return mIFrameInterval;
    }

    public void setIFrameInterval(int interval) {
        mIFrameInterval = interval;
    }

    int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Gives the average bits per pixel: 12 for the 4:2:0 formats, 16 for packed 4:2:2, NV16 and
     * 16-bit RGB, 24 for RGB/BGR and 32 for the four-channel layouts. Anything else, including
     * NONE and the compressed codes XVID, H264 and AVC1, returns 0. At 12 bits a 640x480 frame
     * holds 640*480*12/8 = 460800 bytes.
     */
    private static int getFormatBitsPerPixel(int format) {
        int result;

        switch (format) {
        default:
            result = 0;
            break;
        case CameraParameters.VIDEO_FORMAT_NV16:
        case CameraParameters.VIDEO_FORMAT_RGB555:
        case CameraParameters.VIDEO_FORMAT_RGB565:
        case CameraParameters.VIDEO_FORMAT_YUYV:
        case CameraParameters.VIDEO_FORMAT_UYVY:
        case CameraParameters.VIDEO_FORMAT_YUY2:
        case CameraParameters.VIDEO_FORMAT_YVYU:
            result = 16;
            break;
        case CameraParameters.VIDEO_FORMAT_ARGB:
        case CameraParameters.VIDEO_FORMAT_ABGR:
        case CameraParameters.VIDEO_FORMAT_RGBA:
        case CameraParameters.VIDEO_FORMAT_BGRA:
            result = 32;
            break;
        case CameraParameters.VIDEO_FORMAT_RGB:
        case CameraParameters.VIDEO_FORMAT_BGR:
            result = 24;
            break;
        case CameraParameters.VIDEO_FORMAT_NV21:
        case CameraParameters.VIDEO_FORMAT_NV12:
        case CameraParameters.VIDEO_FORMAT_YV12:
        case CameraParameters.VIDEO_FORMAT_I420:
            result = 12;
            break;
        }
        return result;
    }

    /**
     * Returns 0 whenever mCameraFormat is not one of the uncompressed VIDEO_FORMAT_* codes above.
     */
    int getCameraFormatBitsPerPixel() {
        return getFormatBitsPerPixel(mCameraFormat);
    }

    /**
     * Maps the five camera formats this class handles to its own codes; any other ImageFormat
     * gives VIDEO_FORMAT_NONE.
     */
    static int convertCameraToVideoFormat(int cameraFormat) {
        int format;

        switch (cameraFormat) {
        default:
            format = VIDEO_FORMAT_NONE;
            break;
        case ImageFormat.NV21:
            format = VIDEO_FORMAT_NV21;
            break;
        case ImageFormat.YV12:
            format = VIDEO_FORMAT_YV12;
            break;
        case ImageFormat.NV16:
            format = VIDEO_FORMAT_NV16;
            break;
        case ImageFormat.YUY2:
            format = VIDEO_FORMAT_YUY2;
            break;
        case ImageFormat.RGB_565:
            format = VIDEO_FORMAT_RGB565;
            break;
        }
        return format;
    }

    /**
     * Only NV21 (semi-planar) and YV12 (planar) have an encoder color format; every other input
     * returns 0.
     */
    static int convertCameraToEncoderFormat(int cameraFormat) {
        int format;

        switch (cameraFormat) {
        default:
            format = 0;
            break;
        case ImageFormat.NV21:
            format = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            break;
        case ImageFormat.YV12:
            format = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            break;
        }
        return format;
    }

    /**
     * Reverse of convertCameraToVideoFormat for the same five formats; unmatched codes, such as
     * NV12 or I420, give ImageFormat.UNKNOWN.
     */
    public static int convertVideoToCameraFormat(int videoFormat) {
        int format;

        switch (videoFormat) {
        default:
            format = ImageFormat.UNKNOWN;
            break;
        case CameraParameters.VIDEO_FORMAT_YV12:
            format = ImageFormat.YV12;
            break;
        case CameraParameters.VIDEO_FORMAT_NV21:
            format = ImageFormat.NV21;
            break;
        case CameraParameters.VIDEO_FORMAT_NV16:
            format = ImageFormat.NV16;
            break;
        case CameraParameters.VIDEO_FORMAT_RGB565:
            format = ImageFormat.RGB_565;
            break;
        case CameraParameters.VIDEO_FORMAT_YUY2:
            format = ImageFormat.YUY2;
            break;
        }
        return format;
    }

    /**
     * Both standard YUV420 encoder layouts map back to NV21 and YV12. Several other encoder
     * values, listed below, map to NV12, which has no camera or encoder mapping back in this
     * class.
     */
    public static int convertEncoderToVideoFormat(int encoderFormat) {
        int format;

        switch (encoderFormat) {
        default:
            format = VIDEO_FORMAT_NONE;
            break;
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            format = VIDEO_FORMAT_NV21;
            break;
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            format = VIDEO_FORMAT_YV12;
            break;
        // Vendor specific semi-planar formats
        case 2130706433:
        case 2130706434:
        case 2130706435:
        case 2143289346:
            format = VIDEO_FORMAT_NV12;
            break;
        }
        return format;
    }

    /**
     * Only the two standard YUV420 layouts are accepted; vendor values that
     * convertEncoderToVideoFormat accepts give UNKNOWN here.
     */
    public static int convertEncoderToCameraFormat(int encoderFormat) {
        int format;

        switch (encoderFormat) {
        default:
            format = ImageFormat.UNKNOWN;
            break;
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            format = ImageFormat.NV21;
            break;
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            format = ImageFormat.YV12;
            break;
        }
        return format;
    }

    /**
     * Same pairing as convertCameraToEncoderFormat, but keyed by VIDEO_FORMAT_* codes; NV12 and
     * everything else give 0.
     */
    public static int convertVideoToEncoderFormat(int videoFormat) {
        int format;

        switch (videoFormat) {
        default:
            format = 0;
            break;
        case CameraParameters.VIDEO_FORMAT_NV21:
            format = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            break;
        case CameraParameters.VIDEO_FORMAT_YV12:
            format = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            break;
        }
        return format;
    }

    /**
     * Rebuilds mCameraFormats in a fixed order of preference, YV12, YUY2, NV21, NV16, whatever
     * order the camera reports. Formats outside these four are dropped, and a format listed twice
     * in the input is added twice. A null input leaves the old list in place and returns false;
     * otherwise the result is true only if at least one format matched.
     */
    boolean setSupportedVideoCameraFormats(final List<Integer> supportedFormats) {
        boolean success = false;

        if (supportedFormats != null) {
            // Initialize format list
            mCameraFormats = new ArrayList<>();

            // Check if color space format is not used on devices with known buggy driver
            boolean buggyDevice = false;
            // The match is exact and case-sensitive. A listed model sets buggyDevice, which skips
            // YV12 entirely.
            final String model = Build.MODEL;
            for (String buggyModel : COLORSPACE_BUGGY_DEVICE_LIST) {
                if (buggyModel.contentEquals(model))
                    buggyDevice = true;
            }

            // Add supported planar formats
            if (!buggyDevice) {
                // The list is scanned once per format so that the output order follows the
                // preference order and not the input order.
                for (Integer format : supportedFormats) {
                    if (format.intValue() == ImageFormat.YV12) {
                        mCameraFormats.add(format);
                    }
                }
            }

            // Add supported packed formats
            for (Integer format : supportedFormats) {
                if (format.intValue() == ImageFormat.YUY2) {
                    mCameraFormats.add(format);
                }
            }

            // Add supported semi-planar formats
            for (Integer format : supportedFormats) {
                if (format.intValue() == ImageFormat.NV21) {
                    mCameraFormats.add(format);
                }
            }

            // Add supported semi-planar 4:2:2 formats
            for (Integer format : supportedFormats) {
                if (format.intValue() == ImageFormat.NV16) {
                    mCameraFormats.add(format);
                }
            }

            // For example, input {NV21, JPEG, YV12} on an unlisted model gives [YV12, NV21]; on a
            // listed model it gives [NV21].
            success = (mCameraFormats.size() > 0);
        }
        return success;
    }

    /**
     * Builds an ordered list of candidate video sizes around mWidth x mHeight: first exact, half
     * and double sizes the camera reports, then the target, double and half sizes whether reported
     * or not, then the smallest same-ratio size and the smallest size overall. Entries can repeat.
     * For 640x480 with camera sizes {1280x960, 320x240}, the list is [320x240, 1280x960, 640x480,
     * 1280x960, 320x240, 320x240, 320x240]. A null input returns false and leaves the old list
     * alone.
     */
    boolean setSupportedVideoSizes(final List<Camera.Size> supportedSizes) {
        boolean success;

        if (supportedSizes != null) {
            // Initialize video size list
            mVideoSizes = new ArrayList<>();

            // Add the same size as the requested one
            for (Camera.Size size : supportedSizes) {
                // Each of these three searches stops at the first match in camera order and adds
                // at most one entry.
                if (size.width == mWidth && size.height == mHeight) {
                    mVideoSizes.add(new Size(size));
                    break;
                }
            }

            // Add half the requested size
            for (Camera.Size size : supportedSizes) {
                // Shifting the camera size left by one requires it to be exactly half the target,
                // so 320x240 matches 640x480 but 321x240 does not.
                if (size.width << 1 == mWidth && size.height << 1 == mHeight) {
                    mVideoSizes.add(new Size(size));
                    break;
                }
            }

            // Add double the requested size
            for (Camera.Size size : supportedSizes) {
                // Right shift truncates, so an odd camera size can count as double: 1281x961 >> 1
                // is 640x480.
                if (size.width >> 1 == mWidth && size.height >> 1 == mHeight) {
                    mVideoSizes.add(new Size(size));
                    break;
                }
            }

            // Add original target resolution
            mVideoSizes.add(new Size(mWidth, mHeight));

            // Add up-sampled target resolution
            mVideoSizes.add(new Size(mWidth << 1, mHeight << 1));

            // Add down-sampled target resolution
            mVideoSizes.add(new Size(mWidth >> 1, mHeight >> 1));

            // Add the lowest available size of same ratio if supported
            Camera.Size lowestSize = null;
            // Ratios are compared as exact floats, so 1280x720 and 640x360 match each other, while
            // 854x480 does not match either.
            float ratio = getRatio(mWidth, mHeight);
            // Among sizes of the same ratio, the smallest width wins; on equal widths the first
            // one seen is kept.
            for (Camera.Size size : supportedSizes) {
                if (getRatio(size.width, size.height) == ratio) {
                    if (lowestSize == null) {
                        lowestSize = size;
                    } else if (size.width < lowestSize.width) {
                        lowestSize = size;
                    }
                }
            }
            if (lowestSize != null) {
                mVideoSizes.add(new Size(lowestSize));
            }

            // Add the overall lowest available size
            for (Camera.Size size : supportedSizes) {
                // This loop starts from the same-ratio pick, so it adds the smallest width of all
                // sizes, which can be the same size as the one just added.
                if (lowestSize == null) {
                    lowestSize = size;
                } else if (size.width < lowestSize.width) {
                    lowestSize = size;
                }
            }
            mVideoSizes.add(new Size(lowestSize));

            success = true;
        } else
            success = false;
        return success;
    }

    /**
     * Keeps, in ascending order, the camera photo sizes that reach MAX_PHOTO_WIDTH and
     * MAX_PHOTO_HEIGHT in both dimensions. If none do, it keeps the one smaller size it remembered
     * instead. Returns true only if the list ends up non-empty; a null input returns false and
     * keeps the old list.
     */
    boolean setSupportedPictureSizes(final List<Camera.Size> supportedSizes) {
        boolean success;

        if (supportedSizes != null) {
            // Initialize photo size list
            mPictureSizes = new ArrayList<>();
            Size maxPhotoSize = null;

            // Add supported photo sizes of at least 1280x1280, remember the largest smaller one
            for (Camera.Size size : supportedSizes) {
                // A size below the limit in either dimension is skipped. For example, 1920x1080
                // fails on height and 1280x1280 is kept.
                if (size.width < MAX_PHOTO_WIDTH || size.height < MAX_PHOTO_HEIGHT) {
                    // The remembered size changes only when the new one is strictly larger in both
                    // width and height. From {800x600, 1024x768, 1200x1000} it ends at 1200x1000,
                    // but a later 1600x900 would not replace 1024x768.
                    if (maxPhotoSize == null || size.width > maxPhotoSize.width && size.height > maxPhotoSize.height)
                        maxPhotoSize = new Size(size);
                    continue;
                }
                mPictureSizes.add(new Size(size));
            }

            // Add largest photo size if nothing available
            if (mPictureSizes.size() < 1 && maxPhotoSize != null) {
                // Reached only when no size qualified. Otherwise the else branch sorts the kept
                // sizes by width, then height, using Size.compareTo.
                mPictureSizes.add(maxPhotoSize);
            } else
                Collections.sort(mPictureSizes);

            success = (mPictureSizes.size() > 0);
        } else
            success = false;
        return success;
    }

    /**
     * Null until setSupportedVideoSizes has received a non-null list.
     */
    List<Size> getSupportedVideoSizes() {
        return mVideoSizes;
    }

    List<Size> getSupportedPictureSizes() {
        return mPictureSizes;
    }

    List<FpsRange> getSupportedVideoFpsRanges() {
        return mVideoFpsRanges;
    }

    List<Integer> getSupportedVideoFormats() {
        return mCameraFormats;
    }

    /**
     * Reorders the camera's frame rate ranges, which are in thousandths of a frame per second as
     * FpsRange stores them. Ranges whose minimum is at least mFps*1000 come first, widest first,
     * and all the others follow, also widest first. On equal width the earlier range wins. For
     * mFps 15 and ranges [7000-30000, 30000-30000, 15000-30000], the result is [15000-30000,
     * 30000-30000, 7000-30000]. The input list itself is left unchanged.
     */
    boolean setSupportedVideoFpsRanges(final List<FpsRange> supportedFpsRanges) {
        boolean success;

        if (supportedFpsRanges != null) {
            // Get requested FPS value
            int fps = mFps * 1000;

            // Duplicate the array to keep our supported FPS ranges as is
            List<FpsRange> fpsRanges = new ArrayList<>();
            // Picks are removed from this working copy so that each selection loop only sees
            // ranges not yet placed.
            fpsRanges.addAll(supportedFpsRanges);

            // Initialize FPS range array
            mVideoFpsRanges = new ArrayList<>();

            // Count FPS ranges reaching the requested FPS value
            int maxSize = 0;
            // maxSize counts how many picks the first phase makes, so that phase stops before it
            // would take ranges below the requested rate.
            for (FpsRange fpsRange : fpsRanges) {
                if (fpsRange.min >= fps) {
                    maxSize++;
                }
            }

            // First we order FPS range with bigger changeable ranges
            while (mVideoFpsRanges.size() < maxSize) {
                // A selection sort: each pass scans what is left and takes the widest qualifying
                // range, which costs quadratic time in the number of ranges.
                FpsRange bestFpsRange = null;
                for (FpsRange currentFpsRange : fpsRanges) {
                    if (currentFpsRange.min >= fps) {
                        if (bestFpsRange == null) {
                            bestFpsRange = currentFpsRange;
                        } else if (currentFpsRange.getDistance() > bestFpsRange.getDistance()) {
                            // Get the widest FPS range
                            bestFpsRange = currentFpsRange;
                        }
                    }
                }

                // Update FPS range array
                fpsRanges.remove(bestFpsRange);
                // remove() matches by FpsRange.equals and drops the first equal entry, so
                // duplicate ranges are placed one per pass.
                mVideoFpsRanges.add(bestFpsRange);
            }

            // Second we order FPS range with the rest of the set
            maxSize = mVideoFpsRanges.size() + fpsRanges.size();
            // Every remaining range is placed regardless of its minimum, so the output has as many
            // entries as the input.
            while (mVideoFpsRanges.size() < maxSize) {
                FpsRange bestFpsRange = null;
                for (FpsRange currentFpsRange : fpsRanges) {
                    if (bestFpsRange == null) {
                        bestFpsRange = currentFpsRange;
                    } else if (currentFpsRange.getDistance() > bestFpsRange.getDistance()) {
                        // Get the widest FPS range
                        bestFpsRange = currentFpsRange;
                    }
                }

                // Update FPS range array
                fpsRanges.remove(bestFpsRange);
                mVideoFpsRanges.add(bestFpsRange);
            }

            // Check of search success
            success = (mVideoFpsRanges.size() > 0);
        } else
            success = false;
        return success;
    }

    /**
     * Float division, so ratios of different integer pairs can compare equal only when the rounded
     * floats are identical.
     */
    private static float getRatio(int width, int height) {
        return (float) width / (float) height;
    }

    /**
     * A frame rate range stored in thousandths of a frame per second, the unit the Camera API
     * reports.
     */
    static class FpsRange implements Comparable<FpsRange>, Serializable {
        final int min;
        final int max;

        /**
         * Builds a fixed range: 25 gives min = max = 25000.
         */
        public FpsRange(int fps) {
            min = fps * 1000;
            max = fps * 1000;
        }

        /**
         * Reads the pair at the Camera API's own index positions from an array such as
         * getSupportedPreviewFpsRange returns.
         */
        FpsRange(int[] range) {
            min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
        }

        /**
         * Width of the range; the ordering in setSupportedVideoFpsRanges prefers larger values.
         */
        int getDistance() {
            return max - min;
        }

        @Override
        public String toString() {
            // Integer division drops fractions: 7500-30000 prints as 7-30.
            return String.valueOf(min / 1000) + "-" + String.valueOf(max / 1000);
        }

        /**
         * Orders by min, then max, both ascending.
         */
        @Override
        public int compareTo(final FpsRange another) {
            int result;
            if (min == another.min) {
                if (max == another.max)
                    result = 0;
                else
                    result = (max >= another.max) ? 1 : -1;
            } else
                result = (min >= another.min) ? 1 : -1;
            return result;
        }

        @Override
        public boolean equals(Object object) {
            boolean result;

            if (object == null || !(object instanceof FpsRange))
                result = false;
            else {
                FpsRange another = (FpsRange)object;
                result = (min == another.min) && (max == another.max);
            }
            return result;
        }
    }

    /**
     * An immutable width and height, so it can be built from a Camera.Size and serialized with the
     * rest of the object.
     */
    static class Size implements Comparable<Size>, Serializable {
        final int width;
        final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Copies the two fields, so the result does not hold on to the Camera.Size.
         */
        Size(Camera.Size size) {
            width = size.width;
            height = size.height;
        }

        @Override
        public String toString() {
            return String.valueOf(width) + "x" + String.valueOf(height);
        }

        /**
         * Orders by width, then height, both ascending; setSupportedPictureSizes relies on this
         * for its sort.
         */
        @Override
        public int compareTo(Size another) {
            int result;
            if (width == another.width) {
                if (height == another.height)
                    result = 0;
                else
                    result = (height >= another.height) ? 1 : -1;
            } else
                result = (width >= another.width) ? 1 : -1;
            return result;
        }

        @Override
        public boolean equals(Object object) {
            boolean result;

            if (object == null || !(object instanceof Size))
                result = false;
            else {
                Size another = (Size)object;
                result = (width == another.width) && (height == another.height);
            }
            return result;
        }
    }
}
