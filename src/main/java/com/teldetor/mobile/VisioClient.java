/*
 * Runs a single polling thread that drains the engine's messages, pulls remote video frames and
 * times out photos. The same handle method serves messages from the engine and from the calls made
 * here, on whatever thread they occur. Handle updates the volatile connection, call and session
 * flags before posting to the current screen handler. The screens call init, then connect, then
 * setupCamera and releaseCamera around the camera screen, and destroy at the end. Camera callbacks
 * send local frames to the engine only while a session is on, and pass photo results on as
 * messages.
 */
package com.teldetor.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the visio engine (VisioClientNative) for the screens: connection, calls, camera video and
 * photos. A thread polls the engine's messages, keeps the client's state in step and hands each
 * one on to the handler of the screen in front as a Message whose what is the VisioMessage type.
 *
 * VisioMessage fields by type (from the engine, and from this class for 8, 108 and its own
 * answers), with the bundle keys the handlers read:
 * - VISIO_RESPONSE 104: paramInt the request answered (VISIO_CONNECT, VISIO_UNCALL, ...),
 *   paramObj1 Boolean result. Keys "action" and "result".
 * - VISIO_ERROR 105: paramInt an ERROR_ code. Key "error".
 * - VISIO_UPDATE_CONTACT 100, VISIO_CALLED 106: paramObj1 the Contact (the caller for 106). Key
 *   "contact".
 * - VISIO_SESSION_SHOULD_JOIN 101, VISIO_SESSION_SHOULD_CLOSE 102, VISIO_SESSION_CLOSED 103:
 *   paramInt the session id. No key.
 * - VISIO_PROGRESS 107: paramInt the bytes of the image sent so far, paramObj1 Integer its size.
 *   A size of 0 means nothing is left to send. Keys "progress" and "total".
 * - VISIO_ZOOM 109: paramInt the zoom level asked for. Key "zoom".
 * - VISIO_PHOTO 111: paramInt the whiteboard the photo is asked for. Key "wbId".
 * - VISIO_UPDATE_VIDEO_PREVIEWS 116: paramObj1 String[] the logins whose video the session has.
 * - VISIO_SEND_IMAGE 8: paramObj1 byte[] the JPEG of a photo taken. Key "data".
 * - VISIO_PICTURE_TAKEN 108: paramObj1 Boolean false when the camera gave no picture in time.
 *   Key "result".
 * - VISIO_RESET 110, VISIO_FLASH 112, VISIO_SWITCH_CAMERA 113, VISIO_SERVER_LOST 114,
 *   VISIO_DISCONNECTED 115: nothing.
 * paramObj2 is not used.
 */
class VisioClient implements CameraWrapper.Callback {
    /**
     * This is the shared instance the screens use. It is not final, so a new instance can replace
     * it.
     */
    static VisioClient sInstance = new VisioClient();

    /**
     * A picture not received within this delay is given up, so the camera screen can take another.
     */
    private static final long PHOTO_TIMEOUT = 10 * 1000;

    /**
     * This codec holds the encoder and the four remote video positions across camera setups.
     */
    private final VideoCodec mVideoCodec = new VideoCodec();
    /**
     * It is volatile because screens set it from the main thread while the polling thread reads it
     * in handle.
     */
    private volatile Handler mHandler;
    private Thread mThread;
    /**
     * The polling thread reads this on each pass, so a change takes effect after the current
     * sleep.
     */
    private volatile int mSleep;
    /**
     * These flags are written both by the polling thread in handle and by calls from the screens,
     * so they are volatile.
     */
    private volatile boolean mConnected = false;
    private volatile boolean mConnectionLost = false;
    private volatile boolean mCalled = false;
    private volatile boolean mInSession = false;
    private volatile boolean mTakingPhoto = false;
    private volatile boolean mSendingPhotos = false;
    /**
     * Set when a photo is requested, then compared by the polling thread against PHOTO_TIMEOUT.
     */
    private volatile long mPhotoTime;
    /**
     * Stays null until setupCamera runs, and receiveVideos does nothing until then.
     */
    private volatile byte[] mVideoBuffer;

    VisioClient() {
        // Starts in fast polling, 10 ms per pass.
        setHighPriority(true);
    }

    /**
     * Destroys the engine. This object stays, so init can run on it again.
     */
    static void releaseInstance() {
        VisioClientNative.releaseInstance();
    }

    void setHandler(Handler handler) {
        mHandler = handler;
    }

    void init() {
        // A second init does nothing while the thread exists. Destroy clears the thread, so init
        // can start a new one.
        if (mThread != null) {
            return;
        }

        // The engine writes its logs where Log reads them, and looks for the root certificate
        // where WelcomeActivity installs it, in the internal files directory.
        VisioClientNative.sInstance.init(Log.logsDirectory, Log.application.getApplicationInfo().nativeLibraryDir);
        VisioClientNative.sInstance.setCertificatePath(Log.dataDirectory);

        mThread = new Thread("VisioClient thread") {
            @Override
            public void run() {
                // Each pass drains every pending message first, then reads remote frames, then
                // checks for a photo timeout, then sleeps.
                while (!isInterrupted()) {
                    VisioMessage message;
                    while ((message = VisioClientNative.sInstance.processMessage()) != null) {
                        handle(message);
                    }
                    receiveVideos();
                    // For example, a photo asked for at time T with no picture by T + 10001 ms
                    // yields VISIO_PICTURE_TAKEN with false, and a new photo may then be asked
                    // for.
                    if (mTakingPhoto && System.currentTimeMillis() > mPhotoTime + PHOTO_TIMEOUT) {
                        Log.w("No picture received from the camera");
                        mTakingPhoto = false;
                        handle(new VisioMessage(Messages.VISIO_PICTURE_TAKEN, 0, false, null));
                    }
                    try {
                        // An interrupt during the sleep ends the loop here. An interrupt outside
                        // the sleep is caught by the isInterrupted check.
                        sleep(mSleep);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        mThread.start();
    }

    boolean isIsInitialized() {
        // True from init until destroy.
        return mThread != null;
    }

    /**
     * Polls every 10 ms while the app is in front, so remote video keeps its frame rate, and every
     * second in the background, where an incoming call still rings in time.
     */
    void setHighPriority(boolean highPriority) {
        mSleep = highPriority ? 10 : 1000;
    }

    /**
     * The engine connects to a room address with a token (native names: roomUrl, jwtExpiration,
     * jwt, password). The back-office gives the visio server's host and port and the user's login
     * instead: the address is host:port, the login stands for the token, which then has no
     * expiration (0), and the password goes as it is.
     */
    void connect(String host, int port, String login, String password) {
        // Settings are read after init, so DTLS follows the setting here
        VisioClientNative.sInstance.useDTLS(Log.useDTLS);
        // A refused connect is reported in the same shape as an engine answer, but handle runs
        // here on the caller's thread.
        if (!VisioClientNative.sInstance.connect(host + ":" + port, 0, login, password)) {
            Log.e("Unable to connect to " + host + ":" + port);
            handle(new VisioMessage(Messages.VISIO_RESPONSE, Messages.VISIO_CONNECT, false, null));
        }
    }

    void disconnect(boolean waitFinal) {
        // Cleared before the engine call, so isConnected is false at once, before any answer
        // arrives.
        mConnected = false;
        VisioClientNative.sInstance.disconnect(waitFinal);
    }

    /**
     * Stops the message loop and tells the handler, which then releases the engine. A message the
     * loop has taken is handed on before this returns, none after.
     */
    void destroy() {
        if (mThread != null) {
            mThread.interrupt();
            // The thread gets at most 2 s to stop. The field is cleared even if it did not stop,
            // so a later init starts a fresh thread.
            if (!Utils.joinUninterruptibly(mThread, 2000)) {
                Log.e("VisioClient thread not stopped");
            }
            mThread = null;
        }
        // The VISIO_DESTROY answer is sent even when no thread ran, and it goes to whatever
        // handler is set at that moment.
        handle(new VisioMessage(Messages.VISIO_RESPONSE, Messages.VISIO_DESTROY, true, null));
    }

    boolean isConnected() {
        return mConnected;
    }

    boolean isConnectionLost() {
        return mConnectionLost;
    }

    boolean canCall() {
        return VisioClientNative.sInstance.canCall();
    }

    /**
     * True from an incoming call until its session is closed.
     */
    boolean isCalled() {
        return mCalled;
    }

    Contacts getContacts() {
        // Builds a new Contacts from the engine's current list on each call.
        return Contacts.fromArray(VisioClientNative.sInstance.listContacts());
    }

    void callMulti(ArrayList<String> logins) {
        if (!VisioClientNative.sInstance.callMulti(logins.toArray(new String[0]))) {
            Log.e("Unable to call " + logins);
            // Failure is reported as VISIO_ERROR with ERROR_CANT_CALL, handled on the caller's
            // thread.
            handle(new VisioMessage(Messages.VISIO_ERROR, Messages.ERROR_CANT_CALL, null, null));
        }
    }

    /**
     * Hangs up, and leaves the server too when disconnect is true. Without a session (the camera
     * screen offline) there is nothing to hang up and the session is closed at once.
     */
    void uncall(boolean disconnect) {
        // An incoming call that has not been joined yet is still hung up through the engine.
        if (mInSession || mCalled) {
            if (!VisioClientNative.sInstance.uncall()) {
                Log.e("Unable to hang up");
            }
        } else {
            // Session id 0. The screen closes as if the engine had closed a session.
            handle(new VisioMessage(Messages.VISIO_SESSION_CLOSED, 0, null, null));
        }
        if (disconnect) {
            // Passes true, so the disconnect waits for its final step.
            disconnect(true);
        }
    }

    void sendCameraInformation() {
        WebClient.sInstance.deviceInformation(CameraWrapper.sInstance.getCameraInformation());
    }

    /**
     * Called once the camera screen is up: an answered call joins its session, and the session's
     * audio (MCU) is joined, camera or not. Then the current camera opens with the engine's video
     * parameters, its preview starts once it is opened (onCameraOpened), and the video codec is
     * set up for them. False when no camera opens.
     */
    boolean setupCamera() {
        // Joins at most once. If the join fails, mInSession stays false: no camera frames are sent
        // and the MCU is not joined.
        if (mCalled && !mInSession) {
            mInSession = VisioClientNative.sInstance.join();
        }
        // The check keeps a repeated setupCamera from joining the MCU twice.
        if (mInSession && !VisioClientNative.sInstance.hasJoinedMCU()) {
            VisioClientNative.sInstance.joinMCU();
        }

        CameraWrapper.Interface camera = CameraWrapper.sInstance;
        VisioParameters parameters = VisioClientNative.sInstance.getVisioParameters();
        // Filled by openCamera with the size and format the camera actually gives.
        VisioParameters cameraParameters = new VisioParameters();
        // Without a camera the others' videos are still shown: the remote side is set up anyway
        boolean opened = camera.openCamera(parameters, cameraParameters);
        if (opened) {
            // Frames are handed to the engine at the camera's size and format
            int width = cameraParameters.getWidth();
            int height = cameraParameters.getHeight();
            VisioClientNative.setInputVideoAspectRatio(width, height);
            VisioClientNative.sInstance.setVideoResolution(width, height);
            parameters.setCameraFormat(cameraParameters.getCameraFormat());
        } else {
            Log.e("Unable to open camera " + camera.getCameraId());
        }
        // The engine's parameters, now holding the camera format, are passed as both arguments.
        mVideoCodec.setParameters(parameters, parameters);

        // Frames go out encoded in H.264 when the Android encoder is wanted and works, raw
        // otherwise. Remote videos come in H.264 for the decoders, or raw for the bitmaps.
        int inputFormat = cameraParameters.getCameraFormat();
        if (opened && mVideoCodec.checkEncoderParameters()) {
            mVideoCodec.setEncoderFormat(VisioParameters.convertCameraToEncoderFormat(camera.getCameraInfo().previewFormat));
            if (mVideoCodec.setupEncoder() && mVideoCodec.createEncoder()) {
                inputFormat = VisioParameters.VIDEO_FORMAT_AVC1;
            }
        }
        // Hardware decoders are tried first, and bitmaps only if they fail. The log is written
        // only when neither works.
        if (!mVideoCodec.setupDecoders() && !mVideoCodec.createOutputSurfaceBitmaps()) {
            Log.e("Unable to display remote videos in format " + parameters.getVideoOutputFormat());
        }
        // Told after the codec is settled, so the input format shows whether the encoder came up.
        // For a 640 by 480 session, the buffer below takes 640 * 480 * 4 = 1,228,800 bytes.
        VisioClientNative.sInstance.setVideoFormats(inputFormat, parameters.getVideoOutputFormat());

        // Room for one remote frame of the session's size at 32 bits per pixel, the largest format
        mVideoBuffer = new byte[parameters.getWidth() * parameters.getHeight() * 4];
        return opened;
    }

    void stopCamera() {
        CameraWrapper.sInstance.stopPreview();
    }

    /**
     * The screen's output surfaces go with the camera, so the decoders go too.
     */
    void releaseCamera() {
        // The camera, encoder and decoders all go, so a later setupCamera rebuilds them all.
        CameraWrapper.sInstance.releaseCamera();
        mVideoCodec.destroyEncoder();
        mVideoCodec.destroyDecoders();
    }

    void cameraReset() {
        CameraWrapper.sInstance.resetZoom();
    }

    void zoom(int zoom) {
        CameraWrapper.sInstance.setAbsoluteZoom(zoom);
    }

    /**
     * The picture comes back through onPictureReceived.
     */
    boolean photo(int wbId) {
        // Only one photo at a time. A second request while one is pending returns false and leaves
        // the camera alone.
        if (mTakingPhoto) {
            return false;
        }
        Log.i("Taking a photo for whiteboard " + wbId);
        mTakingPhoto = true;
        // The polling thread compares this time with PHOTO_TIMEOUT.
        mPhotoTime = System.currentTimeMillis();
        // The picture arrives through onPictureReceived. If it does not arrive, the polling thread
        // gives it up.
        CameraWrapper.sInstance.takePhoto();
        return true;
    }

    boolean isTakingOrSendingPhotos() {
        return mTakingPhoto || mSendingPhotos;
    }

    void startSendingPhotos() {
        mSendingPhotos = true;
    }

    void stopSendingPhotos() {
        mSendingPhotos = false;
    }

    /**
     * Sends the image to the session's whiteboard; the engine reports progress (107).
     */
    void sendImageByWhiteboard(byte[] jpeg, int wbId) {
        Log.i("Sending image of " + jpeg.length + " bytes for whiteboard " + wbId);
        // The whiteboard is joined on first use, so an image can be sent before any other
        // whiteboard activity.
        if (!VisioClientNative.sInstance.hasJoinedWhiteboard()) {
            VisioClientNative.sInstance.joinWhiteboard();
        }
        // Set from sendImage's result. It stays true until VISIO_PROGRESS reports a total of 0, or
        // until stopSendingPhotos is called.
        mSendingPhotos = VisioClientNative.sInstance.sendImage(jpeg, jpeg.length);
        if (!mSendingPhotos) {
            Log.e("Unable to send image by whiteboard");
        }
    }

    VideoCodec getVideoCodec() {
        return mVideoCodec;
    }

    void attachCodec(int pos, SurfaceHolder holder) {
        mVideoCodec.setOutputSurfaceHolder(pos, holder);
        // A decoder is created for the position only for hardware decoding. Bitmap output needs
        // only the holder.
        if (mVideoCodec.isUsingHardwareDecoder() && !mVideoCodec.createDecoder(pos)) {
            Log.e("Unable to create decoder " + pos);
        }
    }

    void detachCodec(int pos) {
        // A null holder detaches the surface. The position's decoder is left as it is.
        mVideoCodec.setOutputSurfaceHolder(pos, null);
    }

    @Override
    public void onPictureStarted() {
        Log.d("Picture started");
    }

    @Override
    public void onPictureStopped() {
        Log.d("Picture stopped");
    }

    @Override
    public void onPictureReceived(byte[] data) {
        // Cleared before the messages go out, so a screen reading isTakingOrSendingPhotos on
        // PICTURE_TAKEN already sees false. PICTURE_TAKEN is posted before SEND_IMAGE.
        mTakingPhoto = false;
        handle(new VisioMessage(Messages.VISIO_PICTURE_TAKEN, 0, true, null));
        handle(new VisioMessage(Messages.VISIO_SEND_IMAGE, 0, data, null));
    }

    @Override
    public void onVideoStarted() {
        Log.d("Video started");
    }

    @Override
    public void onVideoStopped() {
        Log.d("Video stopped");
    }

    /**
     * Camera frames are sent only in a session. encodeFrame leaves them raw without an encoder.
     */
    @Override
    public void onVideoReceived(byte[] data) {
        // Frames that arrive before joining or after the session closes are dropped.
        if (!mInSession) {
            return;
        }
        // The first length bytes of data are sent. A length of zero or less drops the frame.
        int length = mVideoCodec.encodeFrame(data);
        if (length > 0) {
            VisioClientNative.sInstance.sendVideoBuffer(data, length);
        }
    }

    /**
     * Camera2 opens asynchronously, so the preview starts here rather than in setupCamera.
     */
    @Override
    public void onCameraOpened() {
        // Failure is only logged, and the camera stays open.
        if (!CameraWrapper.sInstance.startPreview()) {
            Log.e("Unable to start preview");
        }
    }

    @Override
    public void onCameraClosed() {
        Log.d("Camera closed");
    }

    @Override
    public void onFlashChanged(String mode) {
        Log.i("Flash: " + mode);
    }

    /**
     * Keeps the state in step with a message, then hands it on to the handler.
     */
    private void handle(VisioMessage message) {
        // Every type gets a bundle. Types with no keys get an empty one.
        Bundle data = new Bundle();
        switch (message.type) {
            case Messages.VISIO_RESPONSE:
                // Every VISIO_RESPONSE must carry a Boolean here, since unboxing a null would
                // throw.
                boolean result = (Boolean) message.paramObj1;
                if (message.paramInt == Messages.VISIO_CONNECT) {
                    // Only connect answers change the connection state. On success, the video
                    // positions are set up before the screen hears of it.
                    mConnected = result;
                    if (result) {
                        mConnectionLost = false;
                        setupVideos();
                    }
                }
                data.putInt("action", message.paramInt);
                data.putBoolean("result", result);
                break;
            case Messages.VISIO_ERROR:
                data.putInt("error", message.paramInt);
                break;
            case Messages.VISIO_CALLED:
                // Stays true until VISIO_SESSION_CLOSED or VISIO_DISCONNECTED.
                mCalled = true;
                data.putParcelable("contact", (Contact) message.paramObj1);
                break;
            case Messages.VISIO_UPDATE_CONTACT:
                data.putParcelable("contact", (Contact) message.paramObj1);
                break;
            case Messages.VISIO_SESSION_SHOULD_JOIN:
                // Only VISIO_SESSION_CLOSED clears this. VISIO_SESSION_SHOULD_CLOSE leaves it set.
                mInSession = true;
                break;
            case Messages.VISIO_SESSION_CLOSED:
                mInSession = false;
                mCalled = false;
                // The decoders are reset, so the next session's frames start on fresh decoder
                // state.
                mVideoCodec.resetDecoders();
                break;
            case Messages.VISIO_PROGRESS:
                // For example, progress 5000 with total 20000 means a quarter is sent. A total of
                // 0 means sending has ended, so the flag is cleared.
                int total = (Integer) message.paramObj1;
                if (total == 0) {
                    mSendingPhotos = false;
                }
                data.putInt("progress", message.paramInt);
                data.putInt("total", total);
                break;
            case Messages.VISIO_ZOOM:
                data.putInt("zoom", message.paramInt);
                break;
            case Messages.VISIO_PHOTO:
                data.putInt("wbId", message.paramInt);
                break;
            case Messages.VISIO_DISCONNECTED:
                // The session is lost with the connection, so hanging up closes the camera screen
                mConnected = false;
                mConnectionLost = true;
                mInSession = false;
                mCalled = false;
                break;
            case Messages.VISIO_UPDATE_VIDEO_PREVIEWS:
                // The positions are reassigned before the screen is told, so it finds the logins
                // already placed.
                updateVideos((String[]) message.paramObj1);
                break;
            case Messages.VISIO_SEND_IMAGE:
                data.putByteArray("data", (byte[]) message.paramObj1);
                break;
            case Messages.VISIO_PICTURE_TAKEN:
                data.putBoolean("result", (Boolean) message.paramObj1);
                break;
            default:
                break;
        }

        // Read once into a local variable, because setHandler may set the field to null from
        // another thread between the check and the use.
        Handler handler = mHandler;
        if (handler == null) {
            Log.w("No handler for visio message " + message.type);
            return;
        }
        // The Message's what is the VisioMessage type. sendMessage queues it on the handler's
        // looper, so the screen handles it on that thread.
        Message notification = handler.obtainMessage(message.type);
        notification.setData(data);
        handler.sendMessage(notification);
    }

    /**
     * The screen shows as many remote videos as the engine gives, none in cart mode.
     */
    private void setupVideos() {
        // Zero positions in cart mode, so no remote video is set up.
        int maxVideos = Log.useCartMode ? 0 : VisioClientNative.sInstance.getMaxVideos();
        mVideoCodec.setMaxVideos(maxVideos);
        if (!VisioClientNative.sInstance.setNumVideos(maxVideos)) {
            // Reported through handle as VISIO_ERROR with ERROR_SET_NUM_VIDEO.
            handle(new VisioMessage(Messages.VISIO_ERROR, Messages.ERROR_SET_NUM_VIDEO, null, null));
        }
    }

    /**
     * Frees the positions of the videos gone, then gives the new ones the first free positions.
     */
    private void updateVideos(String[] logins) {
        // Freeing comes first, so a new login can take a position just freed. With 0=A and 1=B and
        // logins [B, C], A is freed, B keeps 1, and C gets 0.
        List<String> list = Arrays.asList(logins);
        // Four fixed positions, the same ones that receiveVideos reads.
        for (int pos = 0; pos < 4; pos++) {
            if (mVideoCodec.isUsed(pos) && !list.contains(mVideoCodec.getLoginForPos(pos))) {
                VisioClientNative.sInstance.unsetVideo(pos);
                mVideoCodec.setUsed(pos, false);
                mVideoCodec.setLogin(pos, null);
            }
        }
        for (String login : logins) {
            // A login already shown keeps its position.
            if (mVideoCodec.getPosForLogin(login) != -1) {
                continue;
            }
            int pos = mVideoCodec.getFirstUnusedPos();
            if (pos == -1) {
                Log.w("No position left for the video of " + login);
                // Once the positions are full, the remaining logins get no video.
                break;
            }
            mVideoCodec.setLogin(pos, login);
            mVideoCodec.setUsed(pos, true);
            VisioClientNative.sInstance.setVideo(pos, login);
        }
    }

    private void receiveVideos() {
        // Nothing is read until setupCamera has made the buffer.
        if (mVideoBuffer == null) {
            return;
        }
        for (int pos = 0; pos < 4; pos++) {
            if (mVideoCodec.isUsed(pos)) {
                // The shared buffer is refilled for each position and decoded at once, before the
                // next read overwrites it. A length of 0 means no frame for that position this
                // pass.
                int length = VisioClientNative.sInstance.receiveVideoBuffer(mVideoBuffer, pos);
                if (length > 0) {
                    mVideoCodec.decodeFrame(pos, mVideoBuffer, length);
                }
            }
        }
    }
}
