/*
 * Builds an android.media.MediaFormat through reflection and hands it out as a plain Object via
 * getNativeObject, which MediaCodecWrapper casts when it configures a codec. The constructor
 * resolves the class and two methods once into static fields. createVideoFormat must succeed
 * before setInteger has any effect, because setInteger does nothing while the format is null.
 * Failures are logged and reported by a false result or a silent skip.
 */
package com.teldetor.mobile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class MediaFormatWrapper {
    /**
     * Set after the first lookup pass regardless of the outcome, so failed lookups are not
     * retried.
     */
    private static boolean sInitialized = false;
    private static Class<?> sMediaFormatClass;
    private static Method sCreateVideoFormatMethod;
    private static Method sSetIntegerMethod;
    private Object mMediaFormat;
    /**
     * Keys passed to setInteger, for example setInteger(KEY_BIT_RATE, value).
     */
    static final  String KEY_FRAME_RATE = "frame-rate";
    static final  String KEY_BIT_RATE = "bitrate";
    static final  String KEY_COLOR_FORMAT = "color-format";
    static final String  KEY_I_FRAME_INTERVAL = "i-frame-interval";

    MediaFormatWrapper() {
        init();
    }

    Object getNativeObject() {
        return mMediaFormat;
    }

    @Override
    public String toString() {
        return (mMediaFormat != null) ? mMediaFormat.toString() : "null";
    }

    boolean isCreated() {
        return mMediaFormat != null;
    }

    /**
     * Only drops the reference: isCreated then reports false and setInteger is skipped until
     * createVideoFormat runs again.
     */
    void release() {
        mMediaFormat = null;
    }

    void init() {
        if (!sInitialized) {
            //  Get class MediaFormat
            do {
                try {
                    sMediaFormatClass = Class.forName("android.media.MediaFormat");
                } catch (ClassNotFoundException e) {
                    Log.e("Can't find MediaFormat class");
                    break;
                }
            } while(false);

            if (sMediaFormatClass != null) {
                //  Get method createVideoFormat from MediaFormat
                do {
                    try {
                        // The (String, int, int) signature matches createVideoFormat(mime, width,
                        // height).
                        sCreateVideoFormatMethod = sMediaFormatClass.getMethod("createVideoFormat", String.class, int.class, int.class);
                    } catch (NoSuchMethodException e) {
                        Log.e("createVideoFormat not found");
                        break;
                    }
                } while(false);

                //  Get method setInteger from MediaFormat
                do {
                    try {
                        sSetIntegerMethod = sMediaFormatClass.getMethod("setInteger", String.class, int.class);
                    } catch (NoSuchMethodException e) {
                        Log.e("createVideoFormat not found");
                        break;
                    }
                } while(false);
            }
            sInitialized = true;
        }
    }

    final boolean createVideoFormat(final String mimeType, int width, int height) {
        boolean success = false;
        if (sCreateVideoFormatMethod != null) {
            do {
                try {
                    // The method is static, so the receiver is null, and the boxed width and
                    // height are unboxed by invoke. On failure mMediaFormat keeps its earlier
                    // value.
                    mMediaFormat = sCreateVideoFormatMethod.invoke(null, mimeType, width, height);
                    success = true;
                } catch (InvocationTargetException e) {
                    Log.c(e);
                    break;
                } catch (Exception e) {
                    Log.e("Unknown exception when creating video format " + mimeType + " " + width + "x" + height);
                    Log.c(e);
                    break;
                }
            } while(false);
        }
        return success;
    }

    /**
     * For example, after createVideoFormat("video/avc", 640, 480), setInteger(KEY_FRAME_RATE, 30)
     * stores one integer entry. The call is skipped silently when the lookup or the format is
     * missing.
     */
    final void setInteger(final String key, final int value) {
        if (sSetIntegerMethod != null && mMediaFormat != null) {
            do {
                try {
                    sSetIntegerMethod.invoke(mMediaFormat, key, value);
                } catch (InvocationTargetException e) {
                    Log.c(e);
                    break;
                } catch (Exception e) {
                    Log.e("Unknown exception when setting integer " + key + " as " + value);
                    Log.c(e);
                    break;
                }
            } while(false);
        }
    }
}
