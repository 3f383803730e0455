/*
 * Streams two-way call audio between the device and a native client. Microphone audio is captured
 * with AudioRecord, and received audio is played through AudioTrack. start() sets muting and the
 * speaker route. It then prepares the recorder, effects and player, and hands each a direct
 * ByteBuffer that VisioClientNative caches. Two urgent-priority threads then move data through
 * those buffers: one reads the microphone and asks native code to send it, the other asks native
 * code to fill its buffer and plays it. stop() clears the listener and halts each thread by flag,
 * interrupt and timed join, then releases devices. mInSession drives audio focus and the phone
 * mode. setContext must run before an audio-enabled start(), because initRecording uses the
 * context without a null check.
 */
package com.teldetor.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Implements the focus listener only so that updatePhoneMode can pass this object to
 * requestAudioFocus and abandonAudioFocus.
 */
public class AudioClient implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Both callbacks run on AudioTrackThread, not the caller's thread. onStarted fires once
     * playout is confirmed playing, and onStopped fires after the track has been stopped.
     */
    interface Listener {
        void onStarted();
        void onStopped();
    }

    private Listener mListener;
    /**
     * A weak reference keeps the process-wide instance from holding the Context. The routing and
     * mode helpers return early once the reference is cleared.
     */
    private WeakReference<Context> mContext;

    /**
     * Only these two types are handled by setAudioType. Any other value is stored, but the speaker
     * flag stays as it was and an error is logged.
     */
    static final int AUDIO_NONE = 0;
    static final int AUDIO_MCU = 2;

    /**
     * Shared by both stop paths. If a thread is still running after this wait, only an error is
     * logged and resource release continues.
     */
    private final static long THREAD_JOIN_TIMEOUT_MS = 2000;
    /**
     * The device-side buffer is this multiple of the minimum, while the Java ByteBuffer stays at
     * the minimum. If the minimum were 3528 bytes, AudioRecord would get 7056 bytes and each read
     * would still move 3528.
     */
    private final static int BUFFER_SIZE_FACTOR = 2;

    /**
     * Single shared instance; the private constructor prevents others.
     */
    public static AudioClient sInstance = new AudioClient();

    /**
     * Mono 16-bit PCM at this rate is 88200 bytes per second, for both capture and playout.
     */
    private final int mSamplingRate = 44100;
    private AudioRecord mAudioRecord;
    private AudioTrack mAudioTrack;
    private AcousticEchoCanceler mAcousticEchoCanceler;
    private NoiseSuppressor mNoiseSuppressor;
    private AudioRecordThread mAudioRecordThread;
    private AudioTrackThread mAudioTrackThread;
    /**
     * These are direct buffers registered with native code. Native code reads the record buffer
     * after each full read and fills the track buffer before each write, so both sides use the
     * same memory.
     */
    private ByteBuffer mAudioRecordBuffer;
    private ByteBuffer mAudioTrackBuffer;

    /**
     * These two flags are set once per session by the worker threads, only to log the first send
     * and the first receive. start() resets them.
     */
    private boolean mSentAudio = false;
    private boolean mReceivedAudio = false;
    /**
     * Set true by initRecording and false by releaseRecordingResources. updatePhoneMode reads it
     * to choose between taking or giving up focus and the communication mode.
     */
    private boolean mInSession = false;
    private boolean mSpeakerEnabled = false;

    /**
     * Holds the mode to restore when the session ends. MODE_INVALID marks that there is nothing to
     * restore.
     */
    private int mOldMode = AudioManager.MODE_CURRENT;
    private int mAudioType = AUDIO_NONE;

    private AudioClient() {
    }

    void setContext(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * For MCU audio this only sets the speaker flag. The route is applied later by start() through
     * updateAudioRoute, or at once through setSpeakerEnabled.
     */
    void setAudioType(int audioType) {
        mAudioType = audioType;
        if (mAudioType == AUDIO_MCU) {
            Log.i("Using audio from MCU");
            mSpeakerEnabled = true;
        } else if (mAudioType == AUDIO_NONE) {
            Log.i("Using no audio");
            mSpeakerEnabled = false;
        } else {
            Log.e("Twilio not supported");
        }
    }
    int getAudioType() {
        return mAudioType;
    }

    boolean isSpeakerEnabled() {
        return mSpeakerEnabled;
    }

    /**
     * Unlike setAudioType, this applies the new route immediately if a Context is available.
     */
    void setSpeakerEnabled(boolean enabled) {
        mSpeakerEnabled = enabled;
        updateAudioRoute();
    }

    private void updateAudioRoute() {
        if (mContext == null || mContext.get() == null) {
            Log.e("Context is null when calling updateAudioRoute()");
            return;
        }
        AudioManager manager = (AudioManager)mContext.get().getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            Log.e("AudioManager is null when calling updateAudioRoute()");
            return;
        }

        manager.setSpeakerphoneOn(mSpeakerEnabled);
    }

    // Requests audio focus and switches to MODE_IN_COMMUNICATION while in session,
    // abandons the focus and restores the previous mode afterwards
    private void updatePhoneMode() {
        if (mContext == null || mContext.get() == null) {
            return;
        }

        AudioManager manager = (AudioManager)mContext.get().getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            Log.e("Unable to get audio manager");
            return;
        }

        if (mInSession) {
            int result = manager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("Unable to request audio focus gain");
            }
            int mode = manager.getMode();

            // The old mode is saved only when this call actually changes the mode. If the device
            // was already in communication mode, mOldMode keeps its earlier value.
            if (mode != AudioManager.MODE_IN_COMMUNICATION) {
                manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mOldMode = mode;
                Log.d("Changed AudioManager mode to MODE_IN_COMMUNICATION");
            }
        } else {
            manager.abandonAudioFocus(this);
            // Resetting to MODE_INVALID makes the restore happen once. releaseRecordingResources
            // can run twice in one failed start, and the second run then leaves the mode alone.
            if (mOldMode != AudioManager.MODE_INVALID) {
                manager.setMode(mOldMode);
                mOldMode = AudioManager.MODE_INVALID;
            }
        }
    }

    void setListeners(Listener listener) { mListener = listener; }

    /**
     * Returns true without touching any device when the audio type is NONE or cart mode is on.
     * Only the native mute state changes in that case.
     */
    public boolean start() {
        mInSession = false;
        mReceivedAudio = false;
        mSentAudio = false;
        // Cart mode mutes as well, even when the type is MCU.
        if (mAudioType != AUDIO_MCU || Log.useCartMode) {
            // Mute natively cached audio buffers if no MCU audio
            VisioClientNative.sInstance.mute(true);
        } else {
            VisioClientNative.sInstance.mute(false);
        }
        if (mAudioType != AUDIO_NONE && !Log.useCartMode) {
            updateAudioRoute();
            // Short-circuit: if initRecording fails, initPlayout never runs. stopRecording then
            // releases any recorder and ends the session mode.
            if (!initRecording() || !initPlayout()) {
                Log.e("Unable to initialize audio");
                stopRecording();
                return false;
            }

            // startPlayout is skipped if recording fails to start. Both stop calls are safe here
            // because each checks its own thread and device for null.
            if (!startRecording() || !startPlayout()) {
                Log.e("Unable to start audio");
                stopRecording();
                stopPlayout();
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same condition as start(), so it has no effect when no devices were opened. The
     * listener is cleared before the threads stop, so the track thread's final onStopped check may
     * find it null.
     */
    public void stop() {
        if (mAudioType != AUDIO_NONE && !Log.useCartMode) {
            setListeners(null);

            stopRecording();
            stopPlayout();
        }
    }

    /**
     * Makes the hardware volume keys adjust the voice call stream for that activity.
     */
    static void setActivityVoiceVolume(AppCompatActivity activity) {
        // Volume keys control the voice call stream
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

    }

    /**
     * Focus changes are received but ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * mInSession is set before the permission check. A denied permission returns false with the
     * flag still true, and start() clears it through stopRecording. The phone mode changes only
     * after permission is confirmed.
     */
    private boolean initRecording() {
        mInSession = true;

        if (ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        updatePhoneMode();

        int minRecordingBufferSize = AudioRecord.getMinBufferSize(mSamplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports failure through these negative codes instead of throwing.
        if (minRecordingBufferSize == AudioRecord.ERROR || minRecordingBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e("AudioRecord.getMinBufferSize failed: " + minRecordingBufferSize);
            releaseRecordingResources();
            return false;
        }
        Log.i("AudioRecord using at least " + minRecordingBufferSize + " bytes buffer");
        mAudioRecordBuffer = ByteBuffer.allocateDirect(minRecordingBufferSize);
        // The buffer is registered with native code before the recorder exists, sized to exactly
        // one minimum read.
        VisioClientNative.sInstance.cacheSendAudioBuffer(mAudioRecordBuffer);

        // The buffer size passed to AudioRecord is twice the minimum reported by getMinBufferSize.
        int recordingBufferSize = minRecordingBufferSize * BUFFER_SIZE_FACTOR;
        try {
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        mSamplingRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        recordingBufferSize);
        } catch (IllegalArgumentException e) {
            Log.e("AudioRecord error: " + e.getMessage());
            releaseRecordingResources();
            return false;
        }
        // The constructor can return an object that never initialized, for example when the
        // microphone is unavailable, so the state is checked explicitly.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("Failed to create a new AudioRecord instance");
            releaseRecordingResources();
            return false;
        }

        // Noise suppression and echo cancellation are optional. A failure is only logged and
        // recording still proceeds.
        if (!enableNoiseSuppressor()) {
            Log.i("NS not enabled");
        }
        if (!enableAEC()) {
            Log.i("AEC not enabled");
        }

        return true;
    }

    /**
     * Attaches to the recorder's session id, so it must run after mAudioRecord is created.
     * setEnabled returns 0 on success. The effect stays in its field even when enabling fails, so
     * stopRecording still releases it.
     */
    private boolean enableNoiseSuppressor() {
        if (!NoiseSuppressor.isAvailable()) {
            Log.i("NS not available on this device");
            return false;
        }
        Log.i("NS available");

        mNoiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
        if (mNoiseSuppressor == null) {
            Log.i("NS not enabled (AcousticEchoCanceler.create returned null)");
            return false;
        }
        Log.i("NS not already enabled, enabling it");

        int enabled = mNoiseSuppressor.setEnabled(true);
        if (enabled != 0) {
            Log.i("Unable to enable NS, setEnabled returned: " + enabled);
            return false;
        }
        AudioEffect.Descriptor descriptor = mNoiseSuppressor.getDescriptor();
        Log.i("NS successfully enabled, name: " + descriptor.name + ", implementor: " + descriptor.implementor + ", uuid: " + descriptor.uuid);

        return true;
    }

    /**
     * Works like enableNoiseSuppressor, but for the echo canceler on the same recorder session.
     */
    private boolean enableAEC() {
        if (!AcousticEchoCanceler.isAvailable()) {
            Log.i("AEC not available on this device");
            return false;
        }
        Log.i("AEC available");

        mAcousticEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
        if (mAcousticEchoCanceler == null) {
            Log.i("AEC not enabled (AcousticEchoCanceler.create returned null)");
            return false;
        }
        Log.i("AEC not already enabled, enabling it");

        int enabled = mAcousticEchoCanceler.setEnabled(true);
        if (enabled != 0) {
            Log.i("Unable to enable AEC, setEnabled returned: " + enabled);
            return false;
        }
        AudioEffect.Descriptor descriptor = mAcousticEchoCanceler.getDescriptor();
        Log.i("AEC successfully enabled, name: " + descriptor.name + ", implementor: " + descriptor.implementor + ", uuid: " + descriptor.uuid);

        return true;
    }

    /**
     * Requires a prepared recorder and no existing record thread, so two threads never share the
     * buffer. Any failure releases the recorder and ends the session mode.
     */
    private boolean startRecording() {
        if (mAudioRecord == null) {
            Log.e("AudioRecord shouldn't be null");
            return false;
        }
        if (mAudioRecordThread != null) {
            Log.e("SendAudioThread should be null");
            return false;
        }
        try {
            mAudioRecord.startRecording();
        } catch (IllegalStateException e) {
            Log.e("AudioRecord.startRecording failed: " + e.getMessage());
            releaseRecordingResources();
            return false;
        }
        // startRecording can return without throwing and still not be recording, so the state is
        // checked before the thread is created.
        if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Log.e("AudioRecord.startRecording failed - incorrect state :" + mAudioRecord.getRecordingState());
            releaseRecordingResources();
            return false;
        }
        mAudioRecordThread = new AudioRecordThread();
        mAudioRecordThread.start();

        return true;
    }

    /**
     * The thread is stopped first because it reads mAudioRecord. The interrupt is followed by a
     * join, and effects and the recorder are released only after the join returns or times out.
     */
    private void stopRecording() {
        Log.d("Stop recording");
        if (mAudioRecordThread != null) {
            mAudioRecordThread.stopThread();
            Log.d("Stopping the AudioRecordThread...");
            mAudioRecordThread.interrupt();
            if (!Utils.joinUninterruptibly(mAudioRecordThread, THREAD_JOIN_TIMEOUT_MS)) {
                Log.e("Join of AudioRecordThread timed out.");
            }
            Log.d("AudioRecordThread has now been stopped.");
            mAudioRecordThread = null;
        }

        if (mAcousticEchoCanceler != null) {
            mAcousticEchoCanceler.setEnabled(false);
            mAcousticEchoCanceler.release();
            mAcousticEchoCanceler = null;
        }

        if (mNoiseSuppressor != null) {
            mNoiseSuppressor.setEnabled(false);
            mNoiseSuppressor.release();
            mNoiseSuppressor = null;
        }

        releaseRecordingResources();
    }

    /**
     * Besides freeing the recorder, this ends the session: focus is abandoned and the saved mode
     * is restored. Playout release has no such step.
     */
    private void releaseRecordingResources() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        mInSession = false;
        updatePhoneMode();
    }

    private boolean initPlayout() {
        // The playout buffer is registered with native code before checking for an existing track,
        // mirroring the recording path.
        int minPlayoutBufferSize = AudioTrack.getMinBufferSize(mSamplingRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.i("AudioTrack using at least " + minPlayoutBufferSize + " bytes buffer");
        mAudioTrackBuffer = ByteBuffer.allocateDirect(minPlayoutBufferSize);
        VisioClientNative.sInstance.cacheReceiveAudioBuffer(mAudioTrackBuffer);
        int mode = AudioTrack.MODE_STREAM;
        int playoutBufferSize = minPlayoutBufferSize * BUFFER_SIZE_FACTOR;
        if (mAudioTrack != null) {
            Log.e("Conflict with existing AudioTrack");
            return false;
        }
        try {
            // The native rate is only compared and logged. The track is built at mSamplingRate
            // either way.
            int nativeOutputSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
            Log.d("nativeOutputSampleRate: " + nativeOutputSampleRate);
            if (nativeOutputSampleRate != mSamplingRate) {
                Log.w("Unable to use fast mode since requested sample rate is not native");
            }

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(mSamplingRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();

            // Streaming mode with voice-communication attributes; the buffer is twice the minimum,
            // per BUFFER_SIZE_FACTOR.
            mAudioTrack = new AudioTrack(audioAttributes, audioFormat,
                    playoutBufferSize, mode,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
        } catch (IllegalArgumentException e) {
            Log.e("Unable to create audio track: " + e.getMessage());
            releasePlayoutResources();
            return false;
        }
        // As with AudioRecord, a constructed track may still be uninitialized, so its state is
        // checked.
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e("Initialization of audio track failed.");
            releasePlayoutResources();
            return false;
        }

        return true;
    }

    /**
     * Mirrors startRecording: it needs a prepared track and no existing thread, and releases the
     * track on any failure.
     */
    private boolean startPlayout() {
        Log.d("startPlayout");
        if (mAudioTrack == null) {
            Log.e("AudioTrack shouldn't be null");
            return false;
        }
        if (mAudioTrackThread != null) {
            Log.e("AudioTrackThread should be null");
            return false;
        }
        try {
            mAudioTrack.play();
        } catch (IllegalStateException e) {
            Log.e("AudioTrack.play failed: " + e.getMessage());
            releasePlayoutResources();
            return false;
        }
        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            Log.e("AudioTrack.play failed - incorrect state :" + mAudioTrack.getPlayState());
            releasePlayoutResources();
            return false;
        }
        mAudioTrackThread = new AudioTrackThread();
        mAudioTrackThread.start();

        return true;
    }

    /**
     * Same stop order as stopRecording. The thread calls AudioTrack.stop itself, and release
     * happens here after the join.
     */
    private void stopPlayout() {
        Log.d("stopPlayout");
        if (mAudioTrackThread != null) {
            mAudioTrackThread.stopThread();
            Log.d("Stopping the AudioTrackThread...");
            mAudioTrackThread.interrupt();
            if (!Utils.joinUninterruptibly(mAudioTrackThread, THREAD_JOIN_TIMEOUT_MS)) {
                Log.e("Join of AudioTrackThread timed out.");
            }
            Log.d("AudioTrackThread has now been stopped.");
            mAudioTrackThread = null;
        }
        releasePlayoutResources();
    }

    private void releasePlayoutResources() {
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Loops on full-buffer reads. Only reads that return the whole capacity are passed to native
     * code. Short or failed reads are logged, and only ERROR_INVALID_OPERATION ends the loop on
     * its own.
     */
    final class AudioRecordThread extends Thread {
        /**
         * volatile so that stopThread, called from another thread, is seen by the loop.
         */
        private volatile boolean keepAlive = true;

        AudioRecordThread() {
            super("AudioRecordThread");
        }

        @Override
        public void run() {
            Log.d("Start audio recording thread");
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Log.e("Error: AudioRecord not recording...");
                return;
            }

            while (keepAlive) {
                // The ByteBuffer overload of read fills the buffer from its start, and native code
                // then sends bytesRead bytes of the cached buffer.
                int bytesRead = mAudioRecord.read(mAudioRecordBuffer, mAudioRecordBuffer.capacity());
                if (bytesRead == mAudioRecordBuffer.capacity()) {
                    if (VisioClientNative.sInstance.sendAudioBuffer(bytesRead)) {
                        if (!mSentAudio) {
                            mSentAudio = true;
                            Log.d("Sent audio");
                        }
                    }
                } else {
                    Log.w("AudioRecord.read failed: " + bytesRead);
                    if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        keepAlive = false;
                        Log.e("AudioRecord.read returned invalid operation");
                    }
                }
            }
            // The recorder is stopped on this thread after the loop. Releasing it is left to the
            // caller of stopRecording.
            if (mAudioRecord != null) {
                try {
                    mAudioRecord.stop();
                    Log.d("Stop audio recording thread");
                } catch (IllegalStateException e) {
                    Log.e("AudioRecord.stop failed: " + e.getMessage());
                }
            }
        }
        void stopThread() { keepAlive = false; }
    }

    /**
     * Polls native code for received audio and plays it. The listener is bracketed by onStarted
     * and onStopped around the loop.
     */
    final class AudioTrackThread extends Thread {
        private volatile boolean keepAlive = true;

        AudioTrackThread() {
            super("AudioTrackThread");
        }

        @Override
        public void run() {
            Log.d("Start audio track thread");
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                Log.e("Error: AudioTrack not playing...");
                return;
            }

            if (mListener != null) {
                mListener.onStarted();
            }
            // Each write sends the full buffer capacity, whatever count receiveAudioBuffer
            // reported, as long as that count is positive.
            int sizeInBytes = mAudioTrackBuffer.capacity();
            while (keepAlive) {
                int receivedBytes = VisioClientNative.sInstance.receiveAudioBuffer(mAudioTrackBuffer.capacity());

                if (receivedBytes > 0) {
                    if (!mReceivedAudio) {
                        mReceivedAudio = true;
                        Log.d("Received first audio buffer");
                    }
                    // WRITE_BLOCKING waits until the whole buffer is queued, so the loop is paced
                    // by the playback rate of 88200 bytes per second.
                    int written = mAudioTrack.write(mAudioTrackBuffer, sizeInBytes, AudioTrack.WRITE_BLOCKING);
                    // A negative result is an AudioTrack error and ends the loop. A short positive
                    // write is only logged.
                    if (written != sizeInBytes) {
                        if (written < 0) {
                            keepAlive = false;
                            Log.e("AudioTrack.write failed: " + written);
                        } else {
                            Log.w("Return length different from sent buffer (" + written + " and " + sizeInBytes + ")");
                        }
                    }
                    ((Buffer) mAudioTrackBuffer).rewind();
                } else {
                    try {
                        // When native code has nothing, the thread waits 1 ms before polling
                        // again. An interrupt from stopPlayout cuts the wait short, and the loop
                        // then rechecks keepAlive.
                        sleep(1);
                    } catch (InterruptedException e) {
                        Log.w("Sleep interrupted");
                    }
                }
            }

            // The track is stopped here on the worker thread, before onStopped is delivered.
            if (mAudioTrack != null) {
                try {
                    mAudioTrack.stop();
                    Log.d("Stop receiving audio");
                } catch (IllegalStateException e) {
                    Log.e("AudioTrack.stop failed: " + e.getMessage());
                }
            }

            if (mListener != null) {
                mListener.onStopped();
            }
        }
        void stopThread() { keepAlive = false; }
    }
}
