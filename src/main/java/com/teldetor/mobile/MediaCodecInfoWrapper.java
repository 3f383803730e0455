/*
 * Wraps an android.media.MediaCodecInfo object that is reached only through reflection, so callers
 * such as MediaCodecWrapper.getCodecInfoAt can ask for a codec's name, encoder flag, supported
 * types and color formats. The first constructor call resolves the two classes, four methods and
 * one field, and stores them in static fields that every later instance reuses. Each query checks
 * that its cached member and the wrapped object exist, then invokes the member inside a catch-all.
 * It returns false or null when anything is missing or throws, so callers must treat those results
 * as "unknown".
 */
package com.teldetor.mobile;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

public class MediaCodecInfoWrapper {
    /**
     * Set after the whole lookup pass whether or not the lookups succeed, so a failed lookup is
     * never retried and its member stays null for the life of the process.
     */
    private static boolean sInitialized = false;
    private static Class<?> sMediaCodecInfoClass;
    private static Class<?> sCodecCapabilitiesClass;
    /**
     * Read by getCapabilitiesForType from the CodecCapabilities object returned for a MIME type.
     */
    private static Field sColorFormatsField;
    private static Method sIsEncoderMethod;
    private static Method sGetSupportedTypesMethod;
    private static Method sGetCapabilitiesForTypeMethod;
    private static Method sGetNameMethod;
    /**
     * The wrapped codec info; when it is null, every query returns its default of false or null.
     */
    private final Object mMediaCodecInfo;

    /**
     * Holds only the color format list read from a CodecCapabilities object; colorFormats is null
     * when that field holds null.
     */
    public static class Capabilities {

        public int[] colorFormats = null;

        Capabilities(int[] colorFormats) {
            this.colorFormats = colorFormats;
        }
    }

    /**
     * Runs the one-time reflective setup before storing the object, so the static lookups are
     * filled before any query reads them.
     */
    MediaCodecInfoWrapper(Object object) {
        init();
        mMediaCodecInfo = object;
    }

    private void init() {
        if (!sInitialized) {
            //  Get class MediaCodecInfo
            do {
                try {
                    sMediaCodecInfoClass = Class.forName("android.media.MediaCodecInfo");
                } catch (ClassNotFoundException e) {
                    Log.e("Can't find MediaFormatInfo class");
                    break;
                }
            } while(false);

            //  Get class CodecCapabilities
            do {
                try {
                    sCodecCapabilitiesClass = Class.forName("android.media.MediaCodecInfo$CodecCapabilities");
                } catch (ClassNotFoundException e) {
                    Log.e("Can't find MediaCodecInfo.CodecCapabilities class");
                    break;
                }
            } while(false);

            //  Get field colorFormats from CodecCapabilities
            if (sCodecCapabilitiesClass != null) {
                do {
                    try {
                        sColorFormatsField = sCodecCapabilitiesClass.getDeclaredField("colorFormats");
                    } catch (NoSuchFieldException e) {
                        Log.e("Unable to find CodecCapabilities colorFormats field");
                        break;
                    }
                } while(false);
            }

            // Get method isEncoder from MediaCodecInfo
            if (sMediaCodecInfoClass != null) {
                do {
                    try {
                        sIsEncoderMethod = sMediaCodecInfoClass.getMethod("isEncoder");
                    } catch (NoSuchMethodException e) {
                        Log.e("MediaCodecInfo isEncoder not found");
                        break;
                    }
                } while(false);

                //  Get method getSupportedTypes from MediaCodecInfo
                do {
                    try {
                        sGetSupportedTypesMethod = sMediaCodecInfoClass.getMethod("getSupportedTypes");
                    } catch (NoSuchMethodException e) {
                        Log.e("MediaCodecInfo getSupportedTypes not found");
                        break;
                    }
                } while(false);

                //  Get method getCapabilitiesForType from MediaCodecInfo
                do {
                    try {
                        sGetCapabilitiesForTypeMethod = sMediaCodecInfoClass.getMethod("getCapabilitiesForType", String.class);
                    } catch (NoSuchMethodException e) {
                        Log.e("MediaCodecInfo getCapabilitiesForType not found");
                        break;
                    }
                } while (false);

                //  Get method getName from MediaCodecInfo
                do {
                    try {
                        sGetNameMethod = sMediaCodecInfoClass.getMethod("getName");
                    } catch (NoSuchMethodException e) {
                        Log.e("MediaCodecInfo getName not found");
                        break;
                    }
                } while(false);
            }

            sInitialized = true;
        }
    }

    /**
     * Returns false both for a decoder and when the answer cannot be obtained. For example, if
     * invoke returns null, requireNonNull throws NullPointerException, the generic branch catches
     * it, and false is returned.
     */
    public final boolean isEncoder() {
        boolean isEncoder = false;
        if (sIsEncoderMethod != null && mMediaCodecInfo != null) {
            do {
                try {
                    // An exception thrown inside isEncoder itself arrives wrapped in
                    // InvocationTargetException and is handled by the first catch.
                    final Object object = sIsEncoderMethod.invoke(mMediaCodecInfo);
                    isEncoder = (Boolean)Objects.requireNonNull(object);
                } catch (InvocationTargetException e) {
                    Log.c(e);
                    break;
                } catch (Exception e) {
                    Log.e("Unknown exception when calling MediaCodecInfo isEncoder");
                    Log.c(e);
                    break;
                }
            } while(false);
        }

        return isEncoder;
    }

    /**
     * Returns the MIME type strings reported by the codec info, or null when the lookup or the
     * object is missing or the call fails.
     */
    public final String[] getSupportedTypes() {
        String[] supportedTypes = null;
        if (sGetSupportedTypesMethod != null && mMediaCodecInfo != null) {
            do {
                try {
                    supportedTypes = (String[])sGetSupportedTypesMethod.invoke(mMediaCodecInfo);
                } catch (InvocationTargetException e) {
                    Log.c(e);
                    break;
                } catch (Exception e) {
                    Log.e("Unknown exception when calling MediaCodecInfo getSupportedTypes");
                    Log.c(e);
                    break;
                }
            } while(false);
        }

        return supportedTypes;
    }

    /**
     * Calls getCapabilitiesForType(type) and then reads colorFormats from the result. Any failure
     * in either step, including a null lookup, is caught, and the method returns null instead of a
     * Capabilities object.
     */
    public final Capabilities getCapabilitiesForType(final String type) {
        Capabilities capabilities = null;

        if (sGetSupportedTypesMethod != null && mMediaCodecInfo != null) {
            do {
                try {
                    Object codecCapabilities = sGetCapabilitiesForTypeMethod.invoke(mMediaCodecInfo, type);
                    int[] colorFormats = (int[])sColorFormatsField.get(codecCapabilities);
                    capabilities = new Capabilities(colorFormats);
                } catch (InvocationTargetException e) {
                    Log.c(e);
                    break;
                } catch (Exception e) {
                    Log.e("Unknown exception when calling MediaCodecInfo getSupportedTypes");
                    Log.c(e);
                    break;
                }
            } while(false);
        }

        return capabilities;
    }

    /**
     * Returns the codec's name string, or null when it cannot be read.
     */
    public final String getName() {
        String name = null;
        if (sGetNameMethod != null && mMediaCodecInfo != null) {
            do {
                try {
                    name = (String)sGetNameMethod.invoke(mMediaCodecInfo);
                } catch (InvocationTargetException e) {
                    Log.c(e);
                    break;
                } catch (Exception e) {
                    Log.e("Unknown exception when calling MediaCodecInfo getName");
                    Log.c(e);
                    break;
                }
            } while(false);
        }

        return name;
    }
}
