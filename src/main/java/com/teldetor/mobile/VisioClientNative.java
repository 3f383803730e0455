package com.teldetor.mobile;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Static instance that allows to interact with the visio client.
 */
public class VisioClientNative {
    private static final String sTag = "TeldetorMobile";
    /**
     * Created eagerly when the class loads. releaseInstance destroys only its native side and
     * keeps this object, so init can run on it again later.
     */
    public static VisioClientNative sInstance = new VisioClientNative();
    private boolean mIsInitialized = false;

    /**
     * Static so the static log helpers can read it. Until the first init it is false, so logs go
     * to the Android log under sTag. Only init sets it.
     */
    private static boolean sUseNativeLog = false;

    private native Contact[] nativeListContacts();

    private native VisioParameters nativeGetVisioParameters();

    private native boolean nativeHasJoinedMCU();

    private native boolean nativeHasJoinedWhiteboard();

    private static native boolean nativeLogDebug(String message);

    private static native boolean nativeLogError(String message);

    private static native boolean nativeLogInfo(String message);

    private static native boolean nativeLogVerbose(String message);

    private static native boolean nativeLogWarning(String message);

    private native VisioMessage nativeProcessMessage();

    private native boolean nativeSetSleep(int milliseconds);

    private static native boolean nativeSetInputVideoAspectRatio(int width, int height);

    private native boolean nativeCacheReceiveAudioBuffer(ByteBuffer buffer);

    private native boolean nativeCacheSendAudioBuffer(ByteBuffer buffer);

    private native boolean nativeCall(String contact);

    private native boolean nativeCallMulti(String[] contacts);

    private native boolean nativeCanCall();

    private native boolean nativeDisconnect(boolean waitFinal);

    private native String nativeGetNewVersion(String version, String platformName);

    private native int nativeGetMaxVideos();

    private native int nativeGetSessionId();

    private native int nativeGetSessionJoinedUsersCount();

    private native boolean nativeIsStarted();

    private native boolean nativeJoin();

    private native boolean nativeJoinMCU();

    private native boolean nativeJoinWhiteboard();

    private native boolean nativeMute(boolean mute);

    private native boolean nativeMuteUser(String user, boolean mute);

    private native int nativeReceiveAudioBuffer(int bufferSize);

    private native int nativeReceiveVideoBuffer(byte[] videoBuffer, int index);

    private native void nativeSetCertificatePath(String dataPath);

    /**
     * This is the only caller of destroy. It clears mIsInitialized, so a later init calls
     * nativeInit again.
     */
    static void releaseInstance() {
        sInstance.destroy();
    }

    private native boolean nativeSendAudioBuffer(int bufferSize);

    private native boolean nativeSendImage(byte[] imageBuffer, int imageBufferSize);

    private native boolean nativeSendVideoBuffer(byte[] videoBuffer, int bufferSize);

    private native boolean nativeSetAudioFormats(int inputFormat, int outputFormat);

    private native boolean nativeSetNumVideos(int numVideos);

    private native boolean nativeSetVideo(int index, String callId);

    private native boolean nativeSetVideoFormats(int inputFormat, int outputFormat);

    private native boolean nativeSetVideoResolution(int width, int height);

    private native boolean nativeSwapUV(int videoIndex, ByteBuffer frame);

    private native boolean nativeUncall();

    private native boolean nativeUnjoinMCU();

    private native boolean nativeUnjoinWhiteboard();

    private native boolean nativeUnsetVideo(int index);

    private native long nativeInit(String dataPath, String libPath);

    private native void nativeDestroy();

    private native void nativeUseWhiteboard(boolean use);

    private native void nativeEnableVerboseLogs(boolean enabled);

    private native boolean nativeConnect(String roomUrl, int jwtExpiration, String jwt, String password);

    private native void nativeUseDTLS(boolean use);

    /**
     * Reports only the Java-side flag and does not query native state.
     */
    boolean isInitialized() {
        return mIsInitialized;
    }

    boolean isStarted() {
        return nativeIsStarted();
    }

    /**
     * All five log helpers follow one rule. Once init has run they log through JNI, and before
     * that through android.util.Log. The boolean from the native logger is discarded.
     */
    static void logError(String toLog) {
        if (sUseNativeLog) {
            nativeLogError(toLog);
        } else {
            Log.e(sTag, toLog);
        }
    }

    static void logWarning(String toLog) {
        if (sUseNativeLog) {
            nativeLogWarning(toLog);
        } else {
            Log.w(sTag, toLog);
        }
    }

    static void logDebug(String toLog) {
        if (sUseNativeLog) {
            nativeLogDebug(toLog);
        } else {
            Log.d(sTag, toLog);
        }
    }

    static void logVerbose(String toLog) {
        if (sUseNativeLog) {
            nativeLogVerbose(toLog);
        } else {
            Log.v(sTag, toLog);
        }
    }

    static void logInfo(String toLog) {
        if (sUseNativeLog) {
            nativeLogInfo(toLog);
        } else {
            Log.i(sTag, toLog);
        }
    }

    /**
     * Idempotent. A second call while initialized returns true at once, even with other paths. The
     * result is always true, and the long from nativeInit is not used.
     */
    public boolean init(String dataPath, String libPath){
        if (mIsInitialized)
            return true;

        // This must come before the log switch. Once sUseNativeLog is true, every log call goes
        // through JNI.
        nativeInit(dataPath, libPath);
        // Since the client is initialized we can use JNI logs
        sUseNativeLog = true;
        mIsInitialized = true;

        return true;
    }



    public void enableVerboseLogs(boolean enable) {
        nativeEnableVerboseLogs(enable);
    }

    private void destroy() {
        nativeDestroy();
        mIsInitialized = false;
    }

    /** Set the base path to look for the CA certificates.
     * @param dataPath The base path to look for the CA certificates.
     * */
    void setCertificatePath(String dataPath) {
        nativeSetCertificatePath(dataPath);
    }

    /**  Set if DTLS is used for calls.
     * @param use DTLS is used if true, TLS is used if false. */
    void useDTLS(boolean use) {
        nativeUseDTLS(use);
    }

    /** Connects to a specified room.
     * @param roomUrl The address of the room to connect to.
     * @param jwtExpiration The expiration date of the jwt.
     * @param jwt A valid jwt token allowing access to room.
     * @param password The password for the room to connect to. Empty string
     * means the room is unprotected.
     * @return True on success and false on failure. */
    public boolean connect(String roomUrl, int jwtExpiration, String jwt, String password) {
        return nativeConnect(roomUrl, jwtExpiration, jwt, password);
    }

    /** Tells if the client is yet able to make calls.
     * @return Whether the user can take call. */
    boolean canCall() {
        return nativeCanCall();
    }

    /**
     * Disconnect the client.
     * @param rejoin Whether the user will try to reconnect.
     * @return True on success and false on failure.
     */
    public boolean disconnect(boolean rejoin) {
        // The flag is handed to nativeDisconnect as its waitFinal argument.
        return nativeDisconnect(rejoin);
    }

    /** Gets the new version of the client, from its provided version and its name.
     * @param localVersion Local version of the client.
     * @param clientName Name to use for the client (e.g. android).
     * @return The new version of the platform. */
    public String getNewVersion(String localVersion, String clientName) {
        return nativeGetNewVersion(localVersion, clientName);
    }

    /** Returns the contact list (must be connected).
     * @return The list of contacts known by the client. */
    Contact[] listContacts() {
        return nativeListContacts();
    }

    /** Calls a specified sip uri.
     * @param uri The uri to call.
     * @return True on success and false on failure. */
    public boolean call(String uri) {
        // A null uri returns false without reaching native code.
        return (uri != null) && nativeCall(uri);
    }

    /** Call multiple contacts at once. If call is already in progress use the join() instead.
     * @param uriArray An array of uris to call.
     * @return True on success and false on failure. */
    boolean callMulti(String[] uriArray) {
        // Only null is rejected. An empty array is passed on as is.
        return (uriArray != null) && nativeCallMulti(uriArray);
    }

    /** Hangs up the current call.
     * @return True on success and false on failure. */
    boolean uncall() {
        return nativeUncall();
    }

    /** Adds an uri to the current group call in progress, and switches to it.
     * @return True on success and false on failure. */
    boolean join() {
        return nativeJoin();
    }

    /** Joins a MCU call.
     * @return True on success and false on failure.*/
    boolean joinMCU() {
        return nativeJoinMCU();
    }
    boolean hasJoinedMCU(){ return nativeHasJoinedMCU();}

    /** Leaves a MCU call.
     * @return True on success and false on failure. */
    boolean unjoinMCU() {
        return nativeUnjoinMCU();
    }

    /** Joins the session mcu's whiteboard.
     * @return True on success and false on failure. */
    boolean joinWhiteboard() {
        return nativeJoinWhiteboard();
    }

    boolean hasJoinedWhiteboard(){ return nativeHasJoinedWhiteboard();}

    /** Leaves a MCU Whiteboard session.
     * @return True on success and false on failure. */
    boolean unjoinWhiteboard() {
        return nativeUnjoinWhiteboard();
    }

    /** Gets the id of the current session.
     * @return The session id. */
    int getSessionId() {
        return nativeGetSessionId();
    }


    int getMaxVideos() {
        return nativeGetMaxVideos();
    }

    boolean setNumVideos(int numVideos) {
        return nativeSetNumVideos(numVideos);
    }

    int getSessionJoinedUsersCount() {
        return nativeGetSessionJoinedUsersCount();
    }

    VisioParameters getVisioParameters() {
        return nativeGetVisioParameters();
    }

    boolean setVideoResolution(int width, int height) {
        return nativeSetVideoResolution(width, height);
    }

    boolean setVideoFormats(int inputFormat, int outputFormat) {
        return nativeSetVideoFormats(inputFormat, outputFormat);
    }

    boolean setAudioFormats(int inputFormat, int outputFormat) {
        return nativeSetAudioFormats(inputFormat, outputFormat);
    }

    boolean sendVideoBuffer(byte[] videoBuffer, int bufferSize) {
        return nativeSendVideoBuffer(videoBuffer, bufferSize);
    }

    boolean cacheSendAudioBuffer(ByteBuffer audioBuffer) {
        return nativeCacheSendAudioBuffer(audioBuffer);
    }

    boolean sendAudioBuffer(int bufferSize) {
        return nativeSendAudioBuffer(bufferSize);
    }

    int receiveVideoBuffer(byte[] videoBuffer, int index) {
        return nativeReceiveVideoBuffer(videoBuffer, index);
    }

    boolean cacheReceiveAudioBuffer(ByteBuffer audioBuffer) {
        return nativeCacheReceiveAudioBuffer(audioBuffer);
    }

    int receiveAudioBuffer(int bufferSize) {
        return nativeReceiveAudioBuffer(bufferSize);
    }

    boolean sendImage(byte[] imageBuffer, int imageBufferSize) {
        // Only a null buffer is rejected. imageBufferSize is not checked against the array length.
        return (imageBuffer != null) && nativeSendImage(imageBuffer, imageBufferSize);
    }

    void useWhiteboard(boolean enabled) {
        nativeUseWhiteboard(enabled);
    }

    VisioMessage processMessage() {
        return nativeProcessMessage();
    }

    boolean swapUV(int index, ByteBuffer yBuffer) {
        return nativeSwapUV(index, yBuffer);
    }

    boolean setVideo(int index, String login) {
        return nativeSetVideo(index, login);
    }

    boolean unsetVideo(int index) {
        return nativeUnsetVideo(index);
    }

    boolean mute(boolean mute) {
        return nativeMute(mute);
    }

    boolean muteUser(String user, boolean mute) {
        return nativeMuteUser(user, mute);
    }

    /**
     * Static, unlike most wrappers, so it needs no instance.
     */
    static boolean setInputVideoAspectRatio(int width, int height) {
        return nativeSetInputVideoAspectRatio(width, height);
    }

    static {
        // Static initializers run in source order, so sInstance already exists here. Its
        // constructor calls no native method.
        try {
            System.loadLibrary("visio-client-jni");
        }
        catch (UnsatisfiedLinkError e) {
            // Log.e is called directly because the native logger cannot exist if loading failed.
            Log.e(sTag, "visio-client-jni not loaded: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
