// Stand-in for the visio engine (JNI library visio-client-jni) and the visio server behind it: a
// Robolectric shadow of VisioClientNative's native methods. No media: audio and video are dropped. Passwords are
// checked against the accounts of the back-office stand-in (BackOfficeServer), in the same JVM.
package com.teldetor.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Answers requests with the messages VisioClient reads (its comment gives their fields). A run or a
 * test sets the contacts and raises an incoming call, the remote commands, a received file or a
 * lost connection through the static methods at the end. The others of a session joined are
 * reported as video previews (their logins; no frames come).
 */
@Implements(VisioClientNative.class)
public class ShadowVisioClientNative {

    /**
     * Remote videos the session can show, as many as the camera screen's output positions.
     */
    private static final int MAX_VIDEOS = 4;

    /**
     * Images are reported sent in chunks of this size.
     */
    private static final int CHUNK_SIZE = 16 * 1024;

    private static Writer sLog;
    private static boolean sVerboseLogs;

    private static final Queue<VisioMessage> sMessages = new ConcurrentLinkedQueue<>();
    private static Contact[] sContacts = new Contact[0];
    private static Contact sCaller;
    private static boolean sConnected;
    private static boolean sRinging;
    private static boolean sInSession;
    private static boolean sJoinedMCU;
    private static boolean sJoinedWhiteboard;
    private static int sSessionId;

    /**
     * Each start logs to a new file of dataPath, named by its date so that the last is the newest.
     */
    @Implementation
    protected long nativeInit(String dataPath, String libPath) {
        try {
            sLog = new FileWriter(new File(dataPath, String.format("%tY%<tm%<td-%<tH%<tM%<tS.log", new Date())), true);
        } catch (IOException e) {
            log("E", "No log file in " + dataPath + ": " + e);
        }
        log("I", "Visio engine started, libraries in " + libPath);
        return 1;
    }

    @Implementation
    protected void nativeDestroy() {
        log("I", "Visio engine stopped");
        if (sLog != null) {
            try {
                sLog.close();
            } catch (IOException e) {
                log("E", "Log file not closed: " + e);
            }
            sLog = null;
        }
        reset();
    }

    @Implementation
    protected void nativeSetCertificatePath(String dataPath) {
        log("I", "Root certificates in " + dataPath);
    }

    @Implementation
    protected void nativeUseDTLS(boolean use) {
        log("I", "Calls use " + (use ? "DTLS" : "TLS"));
    }

    @Implementation
    protected void nativeEnableVerboseLogs(boolean enabled) {
        sVerboseLogs = enabled;
    }

    /**
     * A login is accepted with its account's password on the back-office stand-in.
     */
    @Implementation
    protected boolean nativeConnect(String roomUrl, int jwtExpiration, String jwt, String password) {
        log("I", "Connecting to " + roomUrl + " as " + jwt);
        sConnected = BackOfficeServer.checkPassword(jwt, password);
        if (!sConnected) {
            sMessages.add(new VisioMessage(Messages.VISIO_ERROR, Messages.ERROR_BAD_LOGIN_OR_PASSWORD, null, null));
        }
        sMessages.add(new VisioMessage(Messages.VISIO_RESPONSE, Messages.VISIO_CONNECT, sConnected, null));
        return true;
    }

    @Implementation
    protected boolean nativeDisconnect(boolean waitFinal) {
        if (sInSession || sRinging) {
            sMessages.add(new VisioMessage(Messages.VISIO_SESSION_CLOSED, sSessionId, null, null));
            endSession();
        }
        sConnected = false;
        sMessages.add(new VisioMessage(Messages.VISIO_RESPONSE, Messages.VISIO_DISCONNECT, true, null));
        return true;
    }

    @Implementation
    protected boolean nativeCanCall() {
        return isFree();
    }

    @Implementation
    protected Contact[] nativeListContacts() {
        return sConnected ? sContacts.clone() : new Contact[0];
    }

    @Implementation
    protected boolean nativeCallMulti(String[] contacts) {
        if (!isFree() || contacts.length == 0) {
            return false;
        }
        log("I", "Calling " + String.join(", ", contacts));
        sInSession = true;
        sSessionId++;
        sMessages.add(new VisioMessage(Messages.VISIO_RESPONSE, Messages.VISIO_CALL_MULTI, true, null));
        sMessages.add(new VisioMessage(Messages.VISIO_SESSION_SHOULD_JOIN, sSessionId, null, null));
        sMessages.add(new VisioMessage(Messages.VISIO_UPDATE_VIDEO_PREVIEWS, 0, contacts.clone(), null));
        return true;
    }

    /**
     * Answers the ringing call.
     */
    @Implementation
    protected boolean nativeJoin() {
        if (!sRinging) {
            return false;
        }
        sRinging = false;
        sInSession = true;
        sMessages.add(new VisioMessage(Messages.VISIO_RESPONSE, Messages.VISIO_JOIN, true, null));
        sMessages.add(new VisioMessage(Messages.VISIO_UPDATE_VIDEO_PREVIEWS, 0, new String[] {sCaller.getLogin()}, null));
        return true;
    }

    @Implementation
    protected boolean nativeUncall() {
        if (!sInSession && !sRinging) {
            return false;
        }
        sMessages.add(new VisioMessage(Messages.VISIO_RESPONSE, Messages.VISIO_UNCALL, true, null));
        sMessages.add(new VisioMessage(Messages.VISIO_SESSION_CLOSED, sSessionId, null, null));
        endSession();
        return true;
    }

    @Implementation
    protected boolean nativeJoinMCU() {
        sJoinedMCU = sInSession;
        sMessages.add(new VisioMessage(Messages.VISIO_RESPONSE, Messages.VISIO_JOIN_MCU, sJoinedMCU, null));
        return sJoinedMCU;
    }

    @Implementation
    protected boolean nativeHasJoinedMCU() {
        return sJoinedMCU;
    }

    @Implementation
    protected boolean nativeJoinWhiteboard() {
        sJoinedWhiteboard = sInSession;
        return sJoinedWhiteboard;
    }

    @Implementation
    protected boolean nativeHasJoinedWhiteboard() {
        return sJoinedWhiteboard;
    }

    /**
     * Takes the image in chunks, reporting each, then reports that nothing is left to send.
     */
    @Implementation
    protected boolean nativeSendImage(byte[] imageBuffer, int imageBufferSize) {
        if (!sJoinedWhiteboard) {
            return false;
        }
        log("I", "Image of " + imageBufferSize + " bytes sent to the whiteboard");
        for (int sent = 0; sent < imageBufferSize; sent += CHUNK_SIZE) {
            sMessages.add(new VisioMessage(Messages.VISIO_PROGRESS, sent, imageBufferSize, null));
        }
        sMessages.add(new VisioMessage(Messages.VISIO_PROGRESS, imageBufferSize, imageBufferSize, null));
        sMessages.add(new VisioMessage(Messages.VISIO_RESPONSE, Messages.VISIO_SEND_IMAGE, true, null));
        sMessages.add(new VisioMessage(Messages.VISIO_PROGRESS, 0, 0, null));
        return true;
    }

    @Implementation
    protected VisioMessage nativeProcessMessage() {
        return sMessages.poll();
    }

    /**
     * The session's video: 640x480 at 15 fps, taken raw and given as RGB 565.
     */
    @Implementation
    protected VisioParameters nativeGetVisioParameters() {
        VisioParameters parameters = new VisioParameters();
        parameters.setVideoOutputFormat(VisioParameters.VIDEO_FORMAT_RGB565);
        return parameters;
    }

    @Implementation
    protected int nativeGetMaxVideos() {
        return MAX_VIDEOS;
    }

    @Implementation
    protected boolean nativeSetNumVideos(int numVideos) {
        return numVideos >= 0 && numVideos <= MAX_VIDEOS;
    }

    @Implementation
    protected static boolean nativeSetInputVideoAspectRatio(int width, int height) {
        return width > 0 && height > 0;
    }

    @Implementation
    protected boolean nativeSetVideoResolution(int width, int height) {
        log("I", "Camera video " + width + "x" + height);
        return width > 0 && height > 0;
    }

    @Implementation
    protected boolean nativeSetVideoFormats(int inputFormat, int outputFormat) {
        log("I", "Video formats " + inputFormat + " in, " + outputFormat + " out");
        return true;
    }

    @Implementation
    protected boolean nativeSendVideoBuffer(byte[] videoBuffer, int bufferSize) {
        return sInSession;
    }

    @Implementation
    protected int nativeReceiveVideoBuffer(byte[] videoBuffer, int index) {
        return 0;
    }

    @Implementation
    protected boolean nativeMute(boolean mute) {
        return true;
    }

    @Implementation
    protected boolean nativeCacheSendAudioBuffer(ByteBuffer buffer) {
        return true;
    }

    @Implementation
    protected boolean nativeCacheReceiveAudioBuffer(ByteBuffer buffer) {
        return true;
    }

    @Implementation
    protected boolean nativeSendAudioBuffer(int size) {
        return sInSession;
    }

    @Implementation
    protected int nativeReceiveAudioBuffer(int size) {
        return 0;
    }

    @Implementation
    protected static boolean nativeLogError(String message) {
        return log("E", message);
    }

    @Implementation
    protected static boolean nativeLogWarning(String message) {
        return log("W", message);
    }

    @Implementation
    protected static boolean nativeLogInfo(String message) {
        return log("I", message);
    }

    @Implementation
    protected static boolean nativeLogDebug(String message) {
        return log("D", message);
    }

    @Implementation
    protected static boolean nativeLogVerbose(String message) {
        return sVerboseLogs && log("V", message);
    }

    /**
     * Prints the line and adds it to the log file that Log reads back (debug screen, log upload).
     */
    private static synchronized boolean log(String level, String message) {
        String line = String.format("%tT %s/visio: %s", new Date(), level, message);
        System.out.println(line);
        if (sLog != null) {
            try {
                sLog.write(line + "\n");
                sLog.flush();
            } catch (IOException e) {
                sLog = null;
            }
        }
        return true;
    }

    private static boolean isFree() {
        return sConnected && !sInSession && !sRinging;
    }

    private static void endSession() {
        sRinging = false;
        sInSession = false;
        sJoinedMCU = false;
        sJoinedWhiteboard = false;
    }

    // ---- for runs and tests ----

    /**
     * Back to a server with no one connected. Robolectric does not reset an app shadow's static
     * state between tests, so a test calls this first.
     */
    static void reset() {
        sMessages.clear();
        sConnected = false;
        endSession();
    }

    static void setContacts(Contact... contacts) {
        sContacts = contacts;
    }

    /**
     * Rings the connected user, as the caller would.
     */
    static void raiseIncomingCall(Contact caller) {
        if (!isFree()) {
            log("W", "No incoming call: not connected or busy");
            return;
        }
        sRinging = true;
        sCaller = caller;
        sSessionId++;
        sMessages.add(new VisioMessage(Messages.VISIO_CALLED, 0, caller, null));
    }

    /**
     * A command from the session's other side: VISIO_ZOOM (paramInt the level), VISIO_FLASH,
     * VISIO_SWITCH_CAMERA, VISIO_PHOTO (paramInt the whiteboard) or VISIO_RESET.
     */
    static void raiseRemoteCommand(int type, int paramInt) {
        if (!sInSession) {
            log("W", "No remote command " + type + " out of a session");
            return;
        }
        sMessages.add(new VisioMessage(type, paramInt, null, null));
    }

    /**
     * A file sent by the session's other side: written where the app looks for received files,
     * then the camera screen is told it has some to show.
     */
    static void receiveFile(String name, byte[] content) throws IOException {
        if (!sInSession) {
            log("W", "No file " + name + " out of a session");
            return;
        }
        Files.write(new File(Log.receivedFilesDirectory, name).toPath(), content);
        log("I", "File " + name + " of " + content.length + " bytes received");
        sMessages.add(new VisioMessage(Messages.MESSAGE_SHOW_PHOTOS, 0, null, null));
    }

    static void loseConnection() {
        sConnected = false;
        endSession();
        sMessages.add(new VisioMessage(Messages.VISIO_DISCONNECTED, 0, null, null));
    }
}
