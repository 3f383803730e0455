/*
 * Wraps the Twilio Client SDK in one shared instance that logs in, places calls, and joins or
 * creates conferences, then forwards SDK events to three app listener interfaces. Login runs in
 * stages. login() normalises the caller number; if the SDK isn't yet initialised it starts
 * Twilio.initialize, whose onInitialized callback runs reallyLogin, and otherwise reallyLogin runs
 * at once. LoginTask then fetches a capability token over HTTP and creates or updates the Device.
 * Callers set URLs, numbers, names and a call action through the package setters, and
 * processCallAction then starts CallTask or ConferenceTask, which queue a fresh login when the
 * token has expired. Connection callbacks set mInCall, which drives the audio mode and speaker
 * route through AudioManager. setContext must come before login, since login and the audio helpers
 * do nothing without a live context.
 */
package com.teldetor.mobile;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object serves as the device, connection and SDK-init listener, so every SDK event lands on
 * the same instance and its shared state.
 */
public class BasicPhone implements DeviceListener,
									ConnectionListener,
									Twilio.InitListener {

	/**
	 * Static flags: sTwilioSdkInited is set by onInitialized and cleared by destroy.
	 * sTwilioSdkInitInProgress stops a second initialize while one is pending, and either
	 * onInitialized or onError clears it.
	 */
	private static boolean sTwilioSdkInited;
    private static boolean sTwilioSdkInitInProgress;

    /**
     * Created eagerly; releaseInstance tears down its device and connections but keeps the object,
     * so a later login reuses it.
     */
    public static BasicPhone sInstance = new BasicPhone();

	/**
	 * Held weakly because the instance is static; each use checks get() for null and silently
	 * skips the work when the context is gone.
	 */
	private WeakReference<Context> mContext;
	/**
	 * CallTask dials only the first entry; ConferenceTask sends all of them as participants when
	 * creating a conference.
	 */
	private List<String> mPhoneNumbers;

    private String mAuthUrl;
    private String mConferenceUrl;
    /**
     * Stored already URL-encoded by login(), so getCapabilityToken and getRestUrl append it
     * without encoding it again.
     */
    private String mCallerPhoneNumber;
    private String mLogin;
    private String mConferenceName;
    private String mSessionId;

    private LoginListener mLoginListener;
    private BasicConnectionListener mBasicConnectionListener;
    private BasicDeviceListener mBasicDeviceListener;
    
    private Device mDevice;
    private Connection mConnection;
    private Connection mPendingIncomingConnection;

    private boolean mSpeakerEnabled = false;
    /**
     * Set by the call tasks when the token has expired. After the next successful LoginTask,
     * processCallAction runs once more and the flag is cleared.
     */
    private boolean mQueuedConnect;
    /**
     * Set by leaveConference to cut short ConferenceTask's polling wait, and reset at the start of
     * each ConferenceTask run.
     */
    private boolean mLeaveConference = false;
    /**
     * Sent to the auth URL as askValidationCode=1 or 0.
     */
    private boolean mAskValidationCode = true;

    /**
     * Values for setCallAction; with CALL_NONE or any other unlisted value, processCallAction
     * starts nothing.
     */
    final static int CALL_NONE = 0;
    final static int CALL_DIAL = 1;
    final static int CALL_CREATE_CONFERENCE = 2;
    final static int CALL_JOIN_CONFERENCE = 3;

    private boolean mRinging = false;
    private boolean mInCall = false;
    private int mCallAction = CALL_NONE;

    /**
     * Tears down the shared instance's SDK state; a later login initialises the SDK again because
     * destroy clears sTwilioSdkInited.
     */
    static void releaseInstance() {
        sInstance.destroy();
    }

    public void setContext(Context context) {
        mContext = new WeakReference<Context>(context);
    }

	/**
	 * Listeners are cleared first, so any disconnect callback arriving during or after the
	 * teardown finds no listener to notify.
	 */
	private void destroy() {
		setListeners(null, null, null);
		
        if (mConnection != null) { 
            mConnection.disconnect(); 
            mConnection = null;
        }

        if (mPendingIncomingConnection != null) {
        	mPendingIncomingConnection.disconnect();
        	mPendingIncomingConnection = null;
        }
        
        if (mDevice != null) {
        	mDevice.release();
        	mDevice = null;
        }
        
        // Shutting down the SDK and clearing the flag makes the next login() call
        // Twilio.initialize again.
        if (Twilio.isInitialized()) Twilio.shutdown();
        
        sTwilioSdkInited = false;
	}

    void setAuthUrl (String authUrl) { mAuthUrl = authUrl; }
    void setConferenceUrl (String conferenceUrl) { mConferenceUrl = conferenceUrl; }
    void setConferenceName (String conferenceName) { mConferenceName = conferenceName; }
    void setPhoneNumbers (List<String> phoneNumbers) { mPhoneNumbers = phoneNumbers; }
    void setSessionId(String sessionId) { mSessionId = sessionId; }
    void setLogin(String login) { mLogin = login; }
    void setCallAction(int callAction) { mCallAction = callAction; }

    /**
     * Only starts an AsyncTask; the network and connect work runs off the calling thread, and the
     * outcome reaches the app through the listener callbacks.
     */
    void processCallAction() {
        switch (mCallAction) {
            case CALL_DIAL:
                new CallTask().execute();
                break;

            case CALL_CREATE_CONFERENCE:
            case CALL_JOIN_CONFERENCE:
                new ConferenceTask().execute();
                break;
        }
    }

    void setListeners (LoginListener loginListener,
					   BasicConnectionListener basicConnectionListener,
					   BasicDeviceListener basicDeviceListener) {
		mLoginListener = loginListener;
		mBasicConnectionListener = basicConnectionListener;
        mBasicDeviceListener = basicDeviceListener;
	}
    void askValidationCode (boolean askValidationCode) {    mAskValidationCode = askValidationCode; }

    /**
     * Blocking HTTP call, used only from LoginTask's background step. For example, with
     * mAskValidationCode true and login "a b", the query ends "&askValidationCode=1&login=a%20b".
     * The response may be "token#code", which LoginTask splits.
     */
    private String getCapabilityToken () {
        // mCallerPhoneNumber is already encoded by login(). mLogin is encoded here.
        return Utils.httpGet (mAuthUrl + "?caller=" + mCallerPhoneNumber +
                              "&askValidationCode=" + (mAskValidationCode ? "1" : "0") +
                              "&login=" + Uri.encode (mLogin));
    }

	/**
	 * An auth URL of four or fewer characters counts as unset.
	 */
	boolean isValid () { return mAuthUrl != null && mAuthUrl.length() > 4; }

	/**
	 * EXPIRATION is read as epoch seconds and compared with the current time in seconds. For
	 * example, expiry 1000 at 999999 ms gives 1000 - 999 = 1, which is valid; at 1000000 ms the
	 * difference is 0, which is expired. No device, no capabilities or no expiry entry all give
	 * false.
	 */
	private boolean isCapabilityTokenValid () {
        long expTime;
        boolean result = false;

        if (mDevice != null && mDevice.getCapabilities () != null) {
            Object obj = mDevice.getCapabilities ().get (Device.Capability.EXPIRATION);
            if (obj != null) {
                expTime = (Long) obj;
                if ((expTime - (System.currentTimeMillis () / 1000)) > 0) {
                    result = true;
                }
            }
        }

        return (result);
    }

    /**
     * For example, conference name "x" and participants ["+1 555"] give the conference URL plus
     * "?conferenceName=x&caller=…" followed by "&participants[]=%2B1%20555"; login and sessionId
     * are added only when set.
     */
    private String getRestUrl (final String conferenceName, final List<String> participants) {
        String result = null;

        // Returns null unless the conference URL, caller number and name are all set. Each value
        // but the already encoded caller is encoded; each participant is a repeated
        // participants[] key.
        if (mConferenceUrl != null && mCallerPhoneNumber != null && conferenceName != null) {
            StringBuilder sb = new StringBuilder (mConferenceUrl);
            sb.append ("?conferenceName=").append (Uri.encode (conferenceName));
            sb.append ("&caller=").append (mCallerPhoneNumber);

            if (mLogin != null){
                sb.append ("&login=").append(Uri.encode (mLogin));
            }
            if (mSessionId != null){
                sb.append ("&sessionId=").append(Uri.encode (mSessionId));
            }

            if (participants != null) {
                for (String num : participants) {
                    sb.append ("&participants[]=").append (Uri.encode (num));
                }
            }

            result = sb.toString ();
        }

        return (result);
    }

    /**
     * Queries the conference URL without participants. Only a reply of exactly "1" means the
     * conference is in progress. A null URL, any other reply or an exception gives false, and an
     * exception is also reported as a connection failure.
     */
    private boolean isInProgressConference (final String conferenceName) {
        try {
            String joinUrl = getRestUrl (conferenceName, null);
            if (joinUrl != null) {
                String responseString = Utils.httpGet (joinUrl);
                Log.i ("Conference " + conferenceName + " in progress: " + responseString);
                return (responseString != null && responseString.equals ("1"));
            }
        }
        catch (Exception ex) {
            if (mBasicConnectionListener != null) {
                mBasicConnectionListener.onConnectionFailedConnecting (ex.toString ());
            }
        }

        return (false);
    }


    void leaveConference () { mLeaveConference = true; }

	/**
	 * Applies mSpeakerEnabled to the speakerphone; it is called after each mode change so the
	 * route matches the current mode.
	 */
	private void updateAudioRoute () {
        if (mContext != null && mContext.get() != null) {
            AudioManager audioManager = (AudioManager) mContext.get().getSystemService (Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn (mSpeakerEnabled);
        }
	}

    /**
     * The lint suppression covers MODE_IN_COMMUNICATION; the SDK_INT check selects it only on
     * Honeycomb or later and falls back to MODE_IN_CALL before that.
     */
    @SuppressLint ("InlinedApi")
    private void updatePhoneMode () {
        int mode = AudioManager.MODE_NORMAL;

        if (mContext != null && mContext.get() != null) {
            AudioManager audioManager = (AudioManager) mContext.get().getSystemService (Context.AUDIO_SERVICE);

            // In-call takes priority over ringing, and otherwise the mode returns to normal. Audio
            // focus is requested only while in a call, and abandoned otherwise.
            if (mInCall) {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mode = AudioManager.MODE_IN_COMMUNICATION;
                }
                else {
                    mode = AudioManager.MODE_IN_CALL;
                }
            }
            else if (mRinging) {
                mode = AudioManager.MODE_RINGTONE;
            }
            // Audio focus is released whenever not in a call, so ringing or idle never keeps the
            // transient voice-call focus requested above.
            if (! mInCall) audioManager.abandonAudioFocus (null);

            audioManager.setMode(mode);
        }
    }

    /**
     * Does nothing without a live context. A number starting with "%" is treated as already
     * encoded and kept as is, so a requeued login(mCallerPhoneNumber) doesn't encode it twice. Any
     * other number is normalised by Utils.fixPhoneNumber and then URL-encoded.
     */
    public void login (String phoneNumber) {
        if (mContext != null && mContext.get() != null) {
            if (phoneNumber == null) {
                Log.e ("Phone number is null");
            }
            else {
                if (! phoneNumber.startsWith ("%")) {
                    phoneNumber = Utils.fixPhoneNumber (phoneNumber, true);
                    phoneNumber = Uri.encode (phoneNumber);
                }
                mCallerPhoneNumber = phoneNumber;

                if (mAuthUrl == null) {
                    if (mLoginListener != null) {
                        mLoginListener.onLoginError ("AuthURL not defined");
                    }
                }
                else {
                    Log.i ("Login to Twilio with URL " + mAuthUrl + " and phone number " + phoneNumber);
                    if (mLoginListener != null) {
                        mLoginListener.onLoginStarted ();
                    }

                    // While an initialize is already pending, this call goes no further; the
                    // pending onInitialized runs reallyLogin instead.
                    if (! sTwilioSdkInited) {
                        if (!sTwilioSdkInitInProgress) {
                            sTwilioSdkInitInProgress = true;

                            // If the SDK reports itself initialised but this class hasn't recorded
                            // it, it is shut down first so that initialize runs and calls back
                            // onInitialized on this instance.
                            if (Twilio.isInitialized ()) {
                                Twilio.shutdown ();
                            }

                            Twilio.initialize (mContext.get (), this);
                        }
                    }
                    else {
                        reallyLogin ();
                    }
                }

            }
        }
    }

    private void reallyLogin () {
        new LoginTask ().execute ();
    }

    /**
     * The mode is set before the speaker route so that the route applies to the current mode.
     */
    void setSpeakerEnabled (boolean enable) {
        mSpeakerEnabled = enable;
        updatePhoneMode ();
        updateAudioRoute ();
    }
    boolean isSpeakerEnabled () { return (mSpeakerEnabled); }

    /**
     * Only asks the SDK to disconnect; mConnection is cleared later, when onDisconnected reports
     * that same connection.
     */
    public void disconnect () {
        if (mConnection != null) {
            mConnection.disconnect();

            if (mBasicConnectionListener != null) {
                mBasicConnectionListener.onConnectionDisconnecting();
            }
        }
    }

    /**
     * Ends the active call and every device connection but keeps the device, so isLogged stays
     * true.
     */
    void shutdown() {
        disconnect ();

        if (mDevice != null) {
            mDevice.disconnectAll ();
        }
    }

    /**
     * True once LoginTask has created a device, until a device error in LoginTask or destroy
     * clears it.
     */
    boolean isLogged() {
        return mDevice != null;
    }
    boolean isConnected() {
        return mConnection != null && mConnection.getState() == Connection.State.CONNECTED;
    }
    Connection.State getConnectionState () {
        return mConnection != null ? mConnection.getState() : Connection.State.DISCONNECTED;
    }
    boolean hasPendingConnection() {
        return mPendingIncomingConnection != null;
    }

    /**
     * The OUTGOING capability must be present and true; a missing entry counts as no outgoing
     * permission.
     */
    private boolean canMakeOutgoing () {
        boolean result = false;

        if (mDevice != null) {
            Map<Device.Capability, Object> caps = mDevice.getCapabilities ();
            result = caps.containsKey (Device.Capability.OUTGOING) &&
                     (Boolean) caps.get (Device.Capability.OUTGOING);
        }

        return (result);
    }

	
    //-----------------------------------------------------------------------
    //  Device interface [DeviceListener]
    //-----------------------------------------------------------------------
    @Override
    public void onStartListening (Device inDevice) {
        if (mBasicDeviceListener != null) {
            mBasicDeviceListener.onDeviceStartedListening ();
        }
    }

    @Override
    public void onStopListening (Device inDevice) {
        if (mBasicDeviceListener != null) {
            mBasicDeviceListener.onDeviceStoppedListening(null);
        }
    }

    @Override
    public void onStopListening (Device inDevice, int inErrorCode, String inErrorMessage) {
        if (mBasicDeviceListener != null) {
            mBasicDeviceListener.onDeviceStoppedListening(inErrorMessage);
        }
    }

    /**
     * Returning false declines presence events from the device.
     */
    @Override
    public boolean receivePresenceEvents(Device inDevice) {
        return false;
    }

    @Override
    public void onPresenceChanged(Device inDevice, PresenceEvent inPresenceEvent) {
        Log.d ("onPresenceChanged " + inPresenceEvent.toString ());
    }


    //-----------------------------------------------------------------------
    //  Connection interface [ConnectionListener]
    //-----------------------------------------------------------------------
    @Override
    public void onConnecting (Connection inConnection) {
        if (mBasicConnectionListener != null) {
            mBasicConnectionListener.onConnectionConnecting ();
        }
    }

    /**
     * The mode is updated only on the first transition into a call, but the speaker route is
     * reapplied on every connected event.
     */
    @Override
    public void onConnected(Connection inConnection) {
        if (mInCall == false) {
            mInCall = true;
            updatePhoneMode ();
        }

        updateAudioRoute ();
        if (mBasicConnectionListener != null) {
            mBasicConnectionListener.onConnectionConnected();
        }
    }

    /**
     * Matched by identity: the active call clears mConnection and leaves in-call mode, and the
     * pending incoming call clears only its own field. Events for any other connection are
     * ignored.
     */
    @Override
    public void onDisconnected(Connection inConnection) {
        if (inConnection == mConnection) {
            mConnection = null;

            if (mInCall) {
                mInCall = false;
                updatePhoneMode ();
            }

            if (mBasicConnectionListener != null) {
                mBasicConnectionListener.onConnectionDisconnected ();
            }
        }
        else if (inConnection == mPendingIncomingConnection) {
            mPendingIncomingConnection = null;

            if (mBasicConnectionListener != null) {
                mBasicConnectionListener.onIncomingConnectionDisconnected ();
            }
        }
    }
    /**
     * The error variant matches only the active connection and reports the SDK message as a failed
     * connection rather than a normal disconnect.
     */
    @Override
    public void onDisconnected(Connection inConnection, int inErrorCode, String inErrorMessage) {
        if (inConnection == mConnection) {
            mConnection = null;

            if (mInCall) {
                mInCall = false;
                updatePhoneMode ();
            }

            if (mBasicConnectionListener != null) {
                mBasicConnectionListener.onConnectionFailedConnecting(inErrorMessage);
            }
        }
    }


    //-----------------------------------------------------------------------
	//  Twilio SDK Initialize Listener
	//-----------------------------------------------------------------------
	@Override
	public void onError (Exception error) {
		// Clearing the in-progress flag lets a later login() try initialize again.
		sTwilioSdkInitInProgress = false;
		
		if (mLoginListener != null) {
			mLoginListener.onLoginError (error);
		}
	}

	@Override
	public void onInitialized () {
        // Records the SDK as ready so that later login() calls skip straight to reallyLogin.
        sTwilioSdkInited = true;
        sTwilioSdkInitInProgress = false;
        reallyLogin ();
	}


    //-----------------------------------------------------------------------
    //  Tasks
    //-----------------------------------------------------------------------
    private class LoginTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground (Void... args) {
            return getCapabilityToken ();
        }

        /**
         * Runs on the main thread. A null token from the HTTP request is reported as a login error
         * and the device is left unchanged.
         */
        @Override
        protected void onPostExecute(String capabilityToken) {
            if (mContext != null && mContext.get () != null) {

                if (capabilityToken == null) {
                    if (mLoginListener != null) {
                        mLoginListener.onLoginError ("Capability token is null");
                    }
                }
                else {
                	String validationCode = null;
                	// A response of exactly two '#'-separated fields is split into a token and a
                	// validation code. For example, "abc#1234" gives token "abc" and code "1234".
                	// "abc" or "a#b#c" is used whole as the token, with no code.
                	String[] fields     = capabilityToken.split ("#");
                	
                	if (fields.length == 2) {
                		capabilityToken = fields [0];
                		validationCode = fields [1];
                	}
                	
                    try {
                        // The first login creates the device; later logins only refresh its token,
                        // which keeps existing listeners and connections.
                        if (mDevice == null) {
                        	mDevice = Twilio.createDevice (capabilityToken,
                                                           BasicPhone.this);

                        	if (mDevice != null) {
                                Intent intent = new Intent (mContext.get (), WelcomeActivity.class);
                                // Incoming calls open WelcomeActivity; request code 0 with
                                // FLAG_UPDATE_CURRENT reuses one PendingIntent across logins.
                                PendingIntent pendingIntent = PendingIntent.getActivity (mContext.get (), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                mDevice.setIncomingIntent(pendingIntent);
                        	}
                            else {
                                // Returns without calling any login listener, so the app receives
                                // neither onLoginFinished nor onLoginError in this case.
                                Log.e ("Unable to call Twilio.createDevice because Twilio.initialize() not called");
                                return;
                            }
                        }
                        else {
                            mDevice.updateCapabilityToken (capabilityToken);
                        }

	                    if (mLoginListener != null) {
	                    	if (validationCode != null) {
	                    		mLoginListener.onLoginValidationCode (validationCode);
	                    	}
	                    	
	                        // The argument is true exactly when the token response carried a
	                        // validation code.
	                        mLoginListener.onLoginFinished (validationCode != null);
	                    }

	                    // Runs an action left waiting by a task whose token had expired; the flag
	                    // is cleared afterwards, so the action runs once per queued request.
	                    if (mQueuedConnect) {
                            processCallAction ();
		                    mQueuedConnect = false;
	                    }
                    }
                    catch (Exception ex) {
                    	// Any device created before the failure is released and dropped, so
                    	// isLogged returns false and the next login creates a new one.
                    	if (mDevice != null) {
                    		mDevice.release ();
                    	}
                    	
                        mDevice = null;

                        if (mLoginListener != null) {
                            mLoginListener.onLoginError (ex);
                        }
                    }
                }
            }
        }
    }
    
    private class CallTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground (Void... args) {
            boolean result = false;
            // mPhoneNumbers must be set and non-empty before this task runs; only the first number
            // is dialled.
            String dialPhoneNumber = mPhoneNumbers.get (0);

            Log.i ("Calling phone number " + dialPhoneNumber);
            if (dialPhoneNumber == null || dialPhoneNumber.length () < 1) {
                Log.e ("Phone number is null or empty");
            }
            else {
                // A fresh login is posted to the main looper because login() starts SDK init or a
                // LoginTask, and mQueuedConnect makes that login rerun the call action. The code
                // below still tries to connect with the current device when one exists.
                if (! isCapabilityTokenValid ()) {
                    mQueuedConnect = true;
                    new Handler (Looper.getMainLooper ()).post (() -> login (mCallerPhoneNumber));
                }

                if (mDevice != null && canMakeOutgoing ()) {
                    //make the call	                
                    disconnect ();
		            // Connect parameters: PhoneNumber is always sent, and SessionId and Login only
		            // when set.
		            Map<String, String> params = new HashMap<String, String>();
                    params.put("PhoneNumber", dialPhoneNumber);
                    if (mSessionId != null) {
                        params.put("SessionId", mSessionId);
                    }
                    if (mLogin != null) {
                        params.put("Login", mLogin);
                    }
                    mConnection = mDevice.connect (params, BasicPhone.this);

		            if (mConnection == null) {
		                if (mBasicConnectionListener != null) {
		                    mBasicConnectionListener.onConnectionFailedConnecting ("Couldn't create new connection");
		                }
                    }

                    result = true;
                }
            }

            return (result);
        }

        @Override
        protected void onPostExecute (Boolean result) {
        }
    }

    private class ConferenceTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground (Void... args) {
            boolean result = true;

            mLeaveConference = false;

            Log.i ("Joining conference " + mConferenceName);
            if (mConferenceName == null || mConferenceName.length () < 1) {
                Log.e ("Conference name null or empty");
            	result = false;
            }
            else {
                if (! isCapabilityTokenValid ()) {
                    mQueuedConnect = true;
                    new Handler (Looper.getMainLooper ()).post (() -> login (mCallerPhoneNumber));
                }

                if (mDevice != null && canMakeOutgoing ()) {
                    // Joining waits for the conference to start, while creating connects straight
                    // away.
                    if (mCallAction != CALL_CREATE_CONFERENCE) {
                        boolean mustJoinConference = false;

                        //wait until the conference is in progress before joining
                        int n = 0;
                        int m = 0;
                        while (n < 5) {
                            //check if the conference exists and has started
                            mustJoinConference = isInProgressConference(mConferenceName);
                            if (!mustJoinConference) {
                                m = 0;
                                while (m < 5) {
                                    //wait 1 second
                                    try {
                                        if (mLeaveConference) {
                                            return (false);
                                        }

                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        result = false;
                                        break;
                                    }
                                    m++;
                                }
                                if (!result) {
                                    break;
                                }
                            } else {
                                break;
                            }
                            n++;
                        }

                        // A conference never seen in progress leaves result false, so no
                        // connection is made.
                        if (!mustJoinConference) {
                            result = false;
                        }
                    }

                    if (result) {
                        disconnect ();
                        //join the conference
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("ConferenceName", mConferenceName);
                        if (mSessionId != null) {
                            parameters.put("SessionId", mSessionId);
                        }
                        if (mLogin != null) {
                            parameters.put("Login", mLogin);
                        }

                        mConnection = mDevice.connect(parameters, BasicPhone.this);

                        if (mConnection == null) {
                            if (mBasicConnectionListener != null) {
                                mBasicConnectionListener.onConnectionFailedConnecting("Couldn't create new connection");
                            }
                        }

                        // After joining, the creator sends the participant list to the conference
                        // URL. A null URL or an exception sets result false but leaves the new
                        // connection in place.
                        if (mCallAction == CALL_CREATE_CONFERENCE && mPhoneNumbers != null) {
                            try {
                                String joinUrl = getRestUrl(mConferenceName, mPhoneNumbers);

                                if (joinUrl == null) {
                                    result = false;
                                } else {
                                    String responseString = Utils.httpGet(joinUrl);
                                    Log.i("Calling conference " + mConferenceName + " returned " + responseString);
                                }
                            }
                            catch (Exception ex) {
                                if (mBasicConnectionListener != null) {
                                    mBasicConnectionListener.onConnectionFailedConnecting (ex.toString ());
                                }
                                result = false;
                            }
                        }
                    }
                }
                else {
                    result = false;
                }
            }

            return (result);
        }

        @Override
        protected void onPostExecute (Boolean result) {
        }
    }
	
	
    //-----------------------------------------------------------------------
	//  Interfaces
	//-----------------------------------------------------------------------
	interface LoginListener {
		void onLoginStarted ();
		void onLoginValidationCode (String validationCode);
		/**
		 * showValidationCode is true when the token response carried a code, which was passed to
		 * onLoginValidationCode just before.
		 */
		void onLoginFinished (boolean showValidationCode);
		void onLoginError (String error);
		/**
		 * Receives SDK initialisation errors and exceptions thrown while creating or updating the
		 * device.
		 */
		void onLoginError (Throwable error);
	}

    interface BasicConnectionListener {
        void onConnectionConnecting ();
        void onConnectionConnected ();
        void onConnectionDisconnected ();
        void onConnectionDisconnecting ();
        /**
         * Gets the SDK error message, the exception text from conference requests, or a fixed
         * message when connect returns null.
         */
        void onConnectionFailedConnecting (String errorMessage);
        void onConnectionFailed (String errorMessage);
        void onIncomingConnectionDisconnected ();
    }

    interface BasicDeviceListener {
        void onDeviceStartedListening ();
        /**
         * errorMessage is null on a normal stop and holds the SDK message when listening stops on
         * an error.
         */
        void onDeviceStoppedListening (String errorMessage);
    }
}
