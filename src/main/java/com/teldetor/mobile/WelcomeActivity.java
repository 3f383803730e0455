/*
 * Runs the app's home screen. It creates the shared web and visio clients and requests runtime
 * permissions. It then loads settings and login preferences on background threads and logs in with
 * either a phone number or a login and password. Results come back as messages through this
 * activity's Handler: a connection check leads to a web login, then to a visio connection, and a
 * successful visio connection enables calling. Login, status and sensor fields are saved to and
 * restored from the instance Bundle. Battery, cellular and Wi-Fi receivers push changes to
 * WebClient as device information, and the login, contacts and camera screens return through
 * result launchers registered in onCreate.
 */
package com.teldetor.mobile;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One object serves as the click, sensor, Handler, dialog-cancel, GPS and navigation callback, so
 * every event ends up in the fields below on the main thread.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener, SensorEventListener, Handler.Callback, DialogInterface.OnCancelListener, GpsManager.Listener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes given to ActivityCompat.requestPermissions. onRequestPermissionsResult uses
     * them to tell the first pass, which may run again with denied permissions skipped, from the
     * rationale pass, which always ends the permission flow.
     */
    static final int REQUEST_ALL_PERMISSIONS = 1;
    static final int REQUEST_ALL_PERMISSIONS_RATIONALE = 2;

    /**
     * Error code sent to LoginActivity as the "error" extra. It is reset to LOGIN_ERROR_NONE after
     * the login screen succeeds, or when that screen opens only because credentials are missing.
     */
    private int mLoginError = LoginActivity.LOGIN_ERROR_NONE;
    /**
     * Set at the end of applyLoadedPreferences. Until then, onResume does not reload settings, and
     * loadSettingsPreferences goes on into loadLoginPreferences. Login preferences are therefore
     * read once per activity, and the flag survives recreation through the Bundle.
     */
    private boolean mLoginInitialized = false;
    /**
     * Caller of the latest incoming call, replaced from the VISIO_CALLED message. It becomes null
     * if that message has no "contact", which is why applyLoadedPreferences checks it.
     */
    private Contact mContact = new Contact();
    /**
     * Looping ringtone, built on the main thread in loadSettingsPreferences. It is null in cart
     * mode or when creation fails, so every use checks for null. After stop() it is prepared again
     * with prepareAsync so the next call can start it.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Credentials last accepted from settings or from the login screen. They prefill
     * LoginActivity, savePreferences writes them to shared preferences, and the instance Bundle
     * keeps them across recreation.
     */
    private String mSavedLogin;
    private String mSavedPassword;
    /**
     * Filled from a successful WEB_LOGIN reply. connectGCLib refuses to connect while the host is
     * null or empty, or the port is 0.
     */
    protected String mServerHost;
    protected int mServerPort;
    /**
     * Chooses phone-number login over login and password. It decides which identity label is
     * shown, how loginServer sets up WebClient, and whether received files are cleared after a
     * session.
     */
    private boolean mSavedUsePhoneNumber = false;
    /**
     * Login recorded after a successful VISIO_CONNECT; here it is only saved and restored.
     */
    private String mPreviousLogin;
    private TextView mMessageLabel;
    private AnswerButton mAnswerButton;
    private DrawerLayout mDrawerLayout;
    /**
     * Latest accelerometer and magnetic-field readings. Each sensor event carries only one of
     * them, but getRotationMatrix needs both.
     */
    private final float[] mGravity = new float[3];
    private final float[] mGeoMagnetic = new float[3];
    /**
     * Delivers WebClient and VisioClient messages to handleMessage on the main thread. It is set
     * to null once the visio client is destroyed, so later posts through it are skipped.
     */
    private Handler mHandler;
    private ProgressDialog mProgressDialog;
    private BroadcastReceiver mBatteryReceiver;
    /**
     * Last battery percentage sent, or -1 until the first battery broadcast arrives.
     * WEB_DEVICE_INFORMATION does not send it while it is -1.
     */
    private int mBattery = -1;
    private BroadcastReceiver mWifiBroadcastReceiver;
    private PhoneStateReceiver mPhoneStateReceiver;
    /**
     * Only one of these two is used: TelephonyCallback from API 31, PhoneStateListener before
     * that. A non-null value means the callback is registered.
     */
    private PhoneStateListener mPhoneStateListener;
    private TelephonyCallback mPhoneCallback;
    /**
     * Registered in onCreate, because the Activity Result API needs that before the activity
     * starts. Each launcher hands its child's result to the matching on...ResultReturned method.
     */
    private ActivityResultLauncher<Intent> mLoginActivityResultLauncher;
    private ActivityResultLauncher<Intent> mCallContactsActivityResultLauncher;
    private ActivityResultLauncher<Intent> mCameraActivityResultLauncher;
    /**
     * -1 means there is no ringer mode to restore. Otherwise unregisterBroadcastReceiver restores
     * it and sets it back to -1.
     */
    private int mPreviousRingerMode = -1;
    /**
     * Static so other classes can reach it through getConnectivityManager. It is refreshed on
     * every onResume and stays null before the first one.
     */
    private static ConnectivityManager mConnectivityManager;

    /**
     * Last signal level sent to WebClient, on a 0-100 scale, or -1 while unknown. The cellular
     * path and the Wi-Fi path share it, and each reports only values that differ from it.
     */
    private int mSignal = -1;

    /**
     * Set by onUserLeaveHint or quit. While it is set, onPause stops location updates and lowers
     * client priority; the next onResume undoes both and clears it.
     */
    private boolean mBackground = false;
    /**
     * True while this activity opens one of the app's own screens, so that onUserLeaveHint does
     * not take the switch for going to background. onResume clears it.
     */
    private boolean mOtherActivity = false;
    /**
     * Whether outgoing calls are offered. It is computed on VISIO_CONNECT and cleared on
     * VISIO_DISCONNECT, and updateMessage passes it to the answer button.
     */
    private boolean mCanCall = false;

    /**
     * Setup order matters here. The handler and the WebClient instance must exist before onResume
     * hands the handler to the clients. The launchers are registered here, in the same call that
     * starts the permission flow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setScreenLandscapeOrientation(this, Log.useReverseLandscapeScreenOrientation);

        // The activity itself is the Handler.Callback, and the handler is built on the main
        // thread, so messages land in handleMessage on the main looper.
        mHandler = new Handler(this);

        AudioClient.sInstance.setContext(getApplicationContext());

        // Initialize web client
        WebClient.createInstance();
        // WebClient.sInstance exists from here on; the endpoint is overridden only when one is
        // configured.
        if (Log.internalEndpoint != null) {
            WebClient.sInstance.setInternalEndpoint(Log.internalEndpoint);
        }
        WebClient.sInstance.setOfflineUseWhiteboard(Log.offlineUseWhiteboard);

        // Load content from layout
        setContentView(R.layout.activity_welcome);

        // Avoid going to sleep
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Update message
        mMessageLabel = findViewById(R.id.message);
        if (mMessageLabel != null) {
            if (!Log.useEmail) {
                // Converts dp to pixels with rounding. At density 2.0, 10 dp gives (int)(20.5) =
                // 20 px and 30 dp gives 60 px. The larger top padding is applied only when email
                // use is off.
                float scale = getResources().getDisplayMetrics().density;
                int sidesPadding = (int) (10 * scale + 0.5f);
                int topPadding = (int) (30 * scale + 0.5f);
                mMessageLabel.setPadding(sidesPadding, topPadding, sidesPadding, sidesPadding);
            }
        }

        // Set listener for reply button
        mAnswerButton = findViewById(R.id.reply);
        if (mAnswerButton != null) {
            mAnswerButton.setOnClickListener(this);
        }

        // Both identity labels start hidden. Once credentials are known, updateLogin or
        // updatePhoneNumber shows exactly one of them.
        TextView loginLabel = findViewById(R.id.login);
        if (loginLabel != null) {
            loginLabel.setVisibility(View.GONE);
        }

        TextView phoneNumberLabel = findViewById(R.id.phone_number);
        if (phoneNumberLabel != null) {
            phoneNumberLabel.setVisibility(View.GONE);
        }

        // Update drawer button
        ImageButton menuButton = findViewById(R.id.menu);
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }

        // Set listener for menu
        mDrawerLayout = findViewById (R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        CameraActivity.setCanHangUp(Log.canHangUp);

        AudioClient.setActivityVoiceVolume(this);

        // These receivers start here and stop only in onDestroy, so battery and signal changes
        // keep being reported while the activity is in background.
        registerBatteryCallback();
        registerSignalCallback();
        registerBroadcastReceiver();

        // Restores what onSaveInstanceState wrote, so the keys must match the ones used there. A
        // missing key falls back to its unknown value: -1, false or LOGIN_ERROR_NONE.
        if (savedInstanceState != null) {
            mSavedLogin = savedInstanceState.getString("savedLogin");
            mPreviousLogin = savedInstanceState.getString("previousLogin");
            mSavedPassword = savedInstanceState.getString("savedPassword");
            mLoginError = savedInstanceState.getInt("loginError", LoginActivity.LOGIN_ERROR_NONE);
            mLoginInitialized = savedInstanceState.getBoolean("loginInitialized", false);
            mSavedUsePhoneNumber = savedInstanceState.getBoolean("savedUsePhoneNumber");
            mBattery = savedInstanceState.getInt("battery", -1);
            mPreviousRingerMode = savedInstanceState.getInt("previousRingerMode", -1);
            mSignal = savedInstanceState.getInt("signal", -1);
            mBackground = savedInstanceState.getBoolean("background", false);
            mOtherActivity = savedInstanceState.getBoolean("otherActivity", false);
            mCanCall = savedInstanceState.getBoolean("canCall", false);
            mServerHost = savedInstanceState.getString("serverHost");
            mServerPort = savedInstanceState.getInt("serverPort");
        }

        // initLogs may start the permission flow, which ends in loadSettingsPreferences. Its
        // main-thread part is posted, so it runs after onCreate returns, when the launchers below
        // are already registered.
        initLogs();

        mLoginActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLoginActivityResultReturned);

        mCallContactsActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCallContactsActivityResultReturned);

        mCameraActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCameraActivityResultReturned);
    }

    /**
     * Per-activity resources are released on every destroy. The shared singletons are torn down
     * only when isFinishing() is true, so a configuration change keeps the clients and their
     * connection.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // Location updates stop with this activity; the GpsManager instance itself is checked for
        // null first.
        GpsManager gpsManager = GpsManager.sInstance;
        if (gpsManager != null) {
            gpsManager.unregisterLocationCallback();
        }

        unregisterBatteryCallback();
        unregisterSignalCallback();
        unregisterBroadcastReceiver();

        if (isFinishing()) {
            CameraWrapper.releaseInstance();
            WebClient.releaseInstance();
            PdfDocumentNative.releaseInstance();
            VisioClient.sInstance.disconnect(true);
            VisioClient.sInstance.destroy();
        }
    }

    /**
     * Runs each time the activity comes back to the front. It makes this activity the target of
     * GPS, web and visio messages again, since screens opened meanwhile may have taken them over.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Utils.setCurrentActivity(this);

        GpsManager.sInstance.setListener(this);

        mConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

        mOtherActivity = false;

        // If the handler was cleared by VISIO_DESTROY, the clients keep their previous target and
        // only a warning is logged.
        if (mHandler != null) {
            WebClient.sInstance.setMainActivityHandler(mHandler);
            WebClient.sInstance.setCurrentActivityHandler(mHandler);
            VisioClient.sInstance.setHandler(mHandler);
        } else {
            Log.w("Handler from WelcomeActivity is null!");
        }

        updateMessage();

        // Reload settings preferences once login preferences have been loaded
        if (mLoginInitialized) {
            loadSettingsPreferences();
        }

        // Brings the answer button in line with a call that may have come in while another screen
        // was in front.
        mAnswerButton.setCalled(VisioClient.sInstance.isCalled());

        // Coming back from background: location updates resume if location was in use or a session
        // join is waiting, and the waiting join is done now. Both clients get high priority back,
        // and the flag is cleared.
        if (mBackground) {
            if (GpsManager.sInstance.isLocationEnabled() || GpsManager.sInstance.shouldJoinSession()) {
                GpsManager.sInstance.registerLocationCallback(false);
                if (GpsManager.sInstance.shouldJoinSession()) {
                    joinSession();
                }
            }
            WebClient.sInstance.setHighPriority(true);
            VisioClient.sInstance.setHighPriority(true);
            mBackground = false;
        }
    }

    /**
     * Only a real move to background, marked by onUserLeaveHint or quit, lowers priority and stops
     * location updates. Opening the app's own screens leaves both running.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mBackground) {
            GpsManager.sInstance.unregisterLocationCallback();
            WebClient.sInstance.setHighPriority(false);
            VisioClient.sInstance.setHighPriority(false);
        }
    }

    @Override
    public void onUserLeaveHint() {
        // onUserLeaveHint also fires when this activity starts one of the app's screens;
        // mOtherActivity filters those cases out.
        if (mOtherActivity) {
            // Do nothing if user is in another activity
            return;
        }

        // Application is going to background
        mBackground = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Stores every field that onCreate restores, under the same keys.
        super.onSaveInstanceState(bundle);

        // Save current context
        bundle.putString("savedLogin", mSavedLogin);
        bundle.putString("previousLogin", mPreviousLogin);
        bundle.putString("savedPassword", mSavedPassword);
        bundle.putInt("loginError", mLoginError);
        bundle.putBoolean("loginInitialized", mLoginInitialized);
        bundle.putBoolean("savedUsePhoneNumber", mSavedUsePhoneNumber);
        bundle.putInt("battery", mBattery);
        bundle.putInt("previousRingerMode", mPreviousRingerMode);
        bundle.putInt("signal", mSignal);
        bundle.putBoolean("background", mBackground);
        bundle.putBoolean("otherActivity", mOtherActivity);
        bundle.putBoolean("canCall", mCanCall);
        bundle.putString("serverHost", mServerHost);
        bundle.putInt("serverPort", mServerPort);
    }

    /**
     * Initializes the visio client once per process. It starts the permission flow unless an
     * earlier pass already finished it, since Log.permissionsRequested is set at the end of that
     * flow.
     */
    private void initLogs() {
        if (!VisioClient.sInstance.isIsInitialized()) {
            VisioClient.sInstance.init();
        }

        // Request permissions once
        if (!Log.permissionsRequested) {
            requestPermissions(false, false);
        }
    }

    /**
     * Received files are deleted after each session in cart mode, or when deletion is configured
     * and phone-number login is in use.
     */
    private void clearReceivedFilesIfNeeded() {
        if (Log.useCartMode || (Log.deleteReceivedFiles && mSavedUsePhoneNumber)) {
            Log.deleteReceivedFiles();
        }
    }

    /**
     * Logs only when sendRtmpLinkByEmail reports success; nothing is logged on failure.
     */
    private void sendEmail() {
        if (WebClient.sInstance.sendRtmpLinkByEmail()) {
            Log.i("Sent RTMP link to emails");
        }
    }

    /**
     * Dispatches on msg.what. Returning true marks the message as handled; false lets Handler fall
     * back to its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {

        int action;

        // Check for handled messages
        switch (msg.what) {
            // Connection lost, check it again
            case Messages.VISIO_DISCONNECTED:
                // The connection check answers with WEB_CHECK_CONNECTION, which leads to a new
                // login if the network qualifies.
                WebClient.sInstance.setConnected(false);
                WebClient.sInstance.checkConnection(true);
                return true;

            // Login result
            case Messages.WEB_LOGIN:
                String error;

                // Get login result
                Bundle bundle = msg.getData();
                boolean result = bundle.getBoolean("result");
                // On success it shows the identity used, reads the visio server address from the
                // reply, sends pending batches and starts the visio connection. On failure it maps
                // the error text to a login error and reopens the login screen.
                if (result) {
                    if (mSavedUsePhoneNumber) {
                        updatePhoneNumber();
                    } else {
                        updateLogin();
                    }

                    // Get server host and port from login reply
                    mServerHost = bundle.getString("server_host");
                    mServerPort = bundle.getInt("server_port");

                    // We are connected, upload waiting batches
                    WebClient.sInstance.uploadAllBatches();
                    Log.i("Connecting to " + mServerHost + " with login " + WebClient.sInstance.getLogin());

                    // A false result means no connection attempt was made, so the user goes back
                    // to the login screen with a generic error.
                    if (!connectGCLib()) {
                        Log.e("Unable to connect with GCLib");
                        mLoginError = LoginActivity.LOGIN_ERROR_UNKNOWN;
                        startLoginActivity();
                    }
                } else {
                    error = bundle.getString("error");
                    if (("User " + mSavedLogin + " doesn't exist").equals(error)) {
                        mLoginError = LoginActivity.LOGIN_ERROR_WRONG_LOGIN;
                    } else {
                        mLoginError = LoginActivity.LOGIN_ERROR_UNKNOWN;
                    }
                    startLoginActivity();
                }
                return true;

            // Error code
            case Messages.VISIO_ERROR:
                Bundle data = msg.getData();
                // Error codes are turned into text by Messages.getErrorMessage before they are
                // shown.
                error = Messages.getErrorMessage(data.getInt("error"));
                displayError(error);
                return true;

            // Error message
            case Messages.WEB_ERROR:
                displayError(msg.getData().getString("error"));
                return true;

            // Multipoint result
            case Messages.VISIO_RESPONSE:
                // The reply names the request it answers in "action" and gives its outcome in
                // "result".
                bundle = msg.getData();
                result = bundle.getBoolean("result");
                action = bundle.getInt("action");
                switch (action) {
                    // The process ends once the visio client confirms it was destroyed. The
                    // handler is cleared first so nothing else is posted to it.
                    case Messages.VISIO_DESTROY:
                        // Disconnect from GCLib
                        VisioClient.releaseInstance();
                        mHandler = null;

                        // Exit application
                        System.exit(0);
                        break;

                    case Messages.VISIO_CONNECT:
                        // Calling is offered only when multipoint contacts exist and cart mode is
                        // off. The login is then saved and the screen refreshed.
                        if (result) {
                            WebClient.sInstance.setStatus(Messages.STATUS_CONNECTED);
                            mCanCall = VisioClient.sInstance.canCall() && WebClient.sInstance.getMultipointContacts() != null && !WebClient.sInstance.getMultipointContacts().isEmpty() && !Log.useCartMode;

                            // Save current login
                            mPreviousLogin = WebClient.sInstance.getLogin();
                            savePreferences();
                            updateMessage();
                        } else {
                            // A refused connection is treated as a wrong password. In phone-number
                            // mode the current number is retried through setPhoneNumber, which
                            // opens the login screen if the number is not valid.
                            mLoginError = LoginActivity.LOGIN_ERROR_WRONG_PASSWORD;
                            if (Log.usePhoneNumber) {
                                setPhoneNumber(WebClient.sInstance.getPhoneNumber());
                            } else {
                                startLoginActivity();
                            }
                        }
                        break;

                    case Messages.VISIO_DISCONNECT:
                        mCanCall = false;
                        break;
                }
                return true;

            // Call ended
            case Messages.VISIO_SESSION_CLOSED:
                // Stops ringing and audio, and prepares the player again so the next VISIO_CALLED
                // can start it.
                mAnswerButton.setCalled(false);
                AudioClient.sInstance.stop();
                if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    mMediaPlayer.prepareAsync();
                }
                clearReceivedFilesIfNeeded();
                return true;

            // Show camera
            case Messages.VISIO_SESSION_SHOULD_JOIN:
                // joinSession posts this message; opening the camera screen is what enters the
                // session.
                startCameraActivity();
                return true;

            case Messages.VISIO_UPDATE_CONTACT:
            // Acknowledged here without any action.
            case Messages.VISIO_SESSION_SHOULD_CLOSE:
                return true;

            // Incoming call
            case Messages.VISIO_CALLED:
                Bundle args = msg.getData();
                // The caller is replaced only when the message has data. The ringtone starts only
                // if it is not already playing, and it loops until the user replies or the session
                // closes.
                if (args != null) {
                    mContact = args.getParcelable("contact");
                }
                mAnswerButton.setCalled(true);
                if ((mMediaPlayer != null) && !mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }
                return true;

            // Show web page
            case Messages.WEB_DISPLAY:
                String url = msg.getData().getString("url");
                // The message counts as handled only when showDialog reports success.
                return WebDialogFragment.showDialog(getSupportFragmentManager(), url);

            // Connection state
            case Messages.WEB_CHECK_CONNECTION:
                // Logs in only when a network is active and its type ranks at least 3G in the
                // NETWORK_TYPE order. 2G (1) is refused and Wi-Fi (4) is accepted. The status then
                // becomes CONNECTING, so updateMessage shows the spinner.
                if (msg.getData().getBoolean("connection")) {
                    int type = getNetworkConnectionType();
                    String typeString = getNetworkConnectionTypeString();
                    Log.i("Network type: " + typeString);
                    if (isNetworkAvailable() && type >= NETWORK_TYPE_3G) {
                        WebClient.sInstance.setConnected(true);
                        // Once connected: WebClient drops commands while disconnected
                        WebClient.sInstance.deviceInformation("connection", typeString);
                        WebClient.sInstance.login();
                        WebClient.sInstance.setStatus(Messages.STATUS_CONNECTING);
                    } else {
                        Log.w("Refused to connect to network type: " + type);
                        WebClient.sInstance.setStatus(Messages.STATUS_DISCONNECTED);
                    }
                } else {
                    WebClient.sInstance.setStatus(Messages.STATUS_DISCONNECTED);
                }
                updateMessage();
                return true;

            // Ask for sending coordinates
            case Messages.WEB_SEND_COORDINATES:
                // Asks for consent only when GPS is in use and location updates are off. Declining
                // or cancelling changes nothing.
                if (Log.useGps && !GpsManager.sInstance.isLocationEnabled()) {
                    new ConfirmDialog(R.string.confirm_send_coordinates, new ConfirmDialog.Listener() {
                        @Override
                        public void onDialogConfirmClick(boolean confirm) {
                            if (confirm) {
                                GpsManager.sInstance.registerLocationCallback(true);
                            }
                        }

                        @Override
                        public void onDialogConfirmCancel() { }
                    }).show(getSupportFragmentManager(), "ConfirmDialog");
                }
                return true;

            // Upload progress
            case Messages.VISIO_PROGRESS:
                // Returns false while finishing, so no dialog is shown on an activity that is
                // going away.
                if (this.isFinishing()) {
                    return false;
                }

                // Show or update progress dialog
                Bundle progressInfo = msg.getData();
                int progress = progressInfo.getInt("progress");
                int max = progressInfo.getInt("total");
                // The first report with a positive total creates the dialog without setting its
                // progress, and later reports update it until progress equals the total. With
                // total 5, the dialog appears on the first report, shows 1 to 4, and closes at 5.
                // A report with total 0 and no dialog open is ignored.
                if (mProgressDialog == null) {
                    if (max > 0) {
                        mProgressDialog = new ProgressDialog(this);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mProgressDialog.setMessage(getString(R.string.sending_photo));
                        mProgressDialog.setMax(max);
                        mProgressDialog.show();
                    }
                } else {
                    if (max == progress) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    } else {
                        mProgressDialog.setProgress(progress);
                    }
                }
                return true;

            // Hide progress dialog
            case Messages.VISIO_PICTURE_TAKEN:
                // A taken picture ends any upload dialog still open.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                return true;

            // Send device information
            case Messages.WEB_DEVICE_INFORMATION:
                // Registers the battery receiver again if it was removed, and does nothing
                // otherwise. Then it resends the last known values; -1 means not yet known and is
                // skipped.
                registerBatteryCallback();
                if (mBattery > -1) {
                    WebClient.sInstance.deviceInformation("battery", String.valueOf(mBattery));
                }
                if (mSignal > -1) {
                    WebClient.sInstance.deviceInformation("signal", String.valueOf(mSignal));
                }
                return true;

            default:
                break;
        }
        return false;
    }

    public static ConnectivityManager getConnectivityManager() {
        return mConnectivityManager;
    }

    /**
     * Prefills the login screen with the saved credentials, the mode, the current phone number and
     * mLoginError. mOtherActivity keeps this hand-off from counting as going to background.
     */
    void startLoginActivity() {
        mOtherActivity = true;
        String phoneNumber = WebClient.sInstance.getPhoneNumber();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("login", mSavedLogin);
        intent.putExtra("password", mSavedPassword);
        intent.putExtra("use_phone_number", mSavedUsePhoneNumber);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("error", mLoginError);
        mLoginActivityResultLauncher.launch(intent);
    }

    void startCallsContactsActivity() {
        mOtherActivity = true;
        Intent intent = new Intent(this, CallContactsActivity.class);
        intent.putExtra("canCall", mCanCall);
        mCallContactsActivityResultLauncher.launch(intent);
    }

    /**
     * The sent video is fullscreen when the current camera faces back, or when no remote video can
     * be shown; cart mode forces maxVideos to 0. Since && binds tighter than ||, maxVideos == 0 is
     * enough on its own, even without camera info.
     */
    void startCameraActivity() {
        mOtherActivity = true;
        int maxVideos = Log.useCartMode ? 0 : VisioClientNative.sInstance.getMaxVideos();
        CameraWrapper.CameraInfo camera = CameraWrapper.sInstance.getCameraInfo();
        CameraActivity.sSentVideoFullscreen = camera != null && camera.location == CameraWrapper.CAMERA_LOCATION_BACK || maxVideos == 0;
        Intent intent = new Intent(this, CameraActivity.class);
        mCameraActivityResultLauncher.launch(intent);
    }

    /**
     * On RESULT_OK it stores the chosen mode and credentials, clears the error and logs in.
     * requireNonNull throws if such a result has no Intent. Any other result quits the app unless
     * the visio client is already connected, so cancelling the first login closes the app.
     */
    private void onLoginActivityResultReturned(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        if (resultCode == RESULT_OK) {
            // With no "use_phone_number" extra, phone-number mode is assumed.
            mSavedUsePhoneNumber = Objects.requireNonNull(data).getBooleanExtra("use_phone_number", true);
            String phoneNumber = data.getStringExtra("phone_number");
            String login = data.getStringExtra("login");
            String password = data.getStringExtra("password");
            mLoginError = LoginActivity.LOGIN_ERROR_NONE;
            if (mSavedUsePhoneNumber) {
                // The number is normalized before WebClient gets it. In this mode mSavedLogin and
                // mSavedPassword are left unchanged.
                WebClient.sInstance.setPhoneNumber(Utils.fixPhoneNumber(phoneNumber, Log.useInternationalPhoneNumber));
                updatePhoneNumber();
            } else {
                WebClient.sInstance.setLogin(login);
                WebClient.sInstance.setPassword(password);
                mSavedLogin = login;
                mSavedPassword = password;
                updateLogin();
            }

            loginServer();
        } else if (!VisioClient.sInstance.isConnected()) {
            quit();
        }
    }

    private void onCallContactsActivityResultReturned(ActivityResult result) {
        // The result comes before onResume, while the contacts screen still has the visio
        // messages: the answers to the call placed here must come to this screen
        VisioClient.sInstance.setHandler(mHandler);
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        // On RESULT_OK the chosen contacts' addresses go to WebClient, and the last non-empty
        // email server wins. For contacts with servers "", "s1" and "", the server is "s1". A
        // "call" action also sends the link by email.
        if (resultCode == RESULT_OK) {
            Contacts contacts = null;
            String email = null;
            String action = null;
            Bundle bundle = Objects.requireNonNull(data).getExtras();
            if (bundle != null) {
                action = bundle.getString("action");
                contacts = bundle.getParcelable("contacts");
            } else {
                Log.e("Bundle is null in REQUEST_CALL_CONTACTS");
            }
            if (contacts != null) {
                ArrayList<String> emails = new ArrayList<>();
                int size = contacts.size();
                for (int n = 0; n < size; n++) {
                    String addr = contacts.get(n).getEmail();
                    String server = contacts.get(n).getEmailServer();
                    if (!Utils.isEmpty(server)) {
                        email = server;
                    }
                    emails.add(addr);
                }

                WebClient.sInstance.setEmails(emails);
                WebClient.sInstance.setEmailServer(email);

                if (action != null && action.equals("call")) {
                    sendEmail();
                }
            } else {
                // No contacts returned means no email recipients and no email server.
                WebClient.sInstance.setEmails(null);
                WebClient.sInstance.setEmailServer(null);
            }

            // Every case except a "call" that the answer button allows goes straight into the
            // session in offline mode. Otherwise the selected logins are merged into the current
            // multipoint list and called.
            if (contacts == null || action == null || !action.equals("call") || !mAnswerButton.canCall()) {
                // Enter in the room
                CameraActivity.sOfflineMode = true;
                joinSession();
            } else {
                // Add new multi-point contacts to current list
                ArrayList<String> loginList = new ArrayList<>();
                ArrayList<String> multipointContacts = WebClient.sInstance.getMultipointContacts();
                if (multipointContacts != null) {
                    loginList.addAll(multipointContacts);
                }

                // Add new contacts to list
                int size = contacts.size();
                for (int n = 0; n < size; n++) {
                    String login = contacts.get(n).getLogin();
                    // Logins of one character or less are skipped, and so are duplicates. Existing
                    // [a1] plus selected [a1, b2, x] calls [a1, b2].
                    if (login != null && login.length() > 1) {
                        if (!loginList.contains(login)) {
                            loginList.add(login);
                        }
                    }
                }

                // Offline mode if no contact has been selected
                CameraActivity.sOfflineMode = contacts.size() == 0;

                // Select default camera to use by application
                // Initiate a call with others multi-point contacts
                setDefaultCamera();
                // callMulti runs only with at least one login; with none, only an error is logged.
                if (loginList.size() > 0) {
                    VisioClient.sInstance.callMulti(loginList);
                } else {
                    Log.e("No logins to call");
                }

            }
        }
    }

    private void onCameraActivityResultReturned(ActivityResult result) {
        // Uploaded, the batch is done: the next call or session has its own
        WebClient.sInstance.uploadCurrentBatch();
        WebClient.sInstance.resetCurrentBatch();

        // A connection dropped during the session is checked again on return, which leads to a new
        // login if the network qualifies.
        if (!WebClient.sInstance.isConnected()) {
            WebClient.sInstance.checkConnection(true);
        }

        clearReceivedFilesIfNeeded();
    }

    /**
     * Puts the error into the message label, with or without the support phone number depending on
     * configuration. Nothing is shown when the label is missing.
     */
    private void displayError(String error) {
        if (mMessageLabel != null) {
            if (Log.useErrorWithoutPhoneNumber) {
                mMessageLabel.setText(getString(R.string.error_without_phonenumber, error));
            } else {
                mMessageLabel.setText(getString(R.string.error, getString(R.string.support_phonenumber), error));
            }
        }
    }

    /**
     * Checks the server and the credentials before connecting. False means nothing was sent. True
     * means only that the connection was started: the outcome arrives later as a VISIO_RESPONSE
     * with action VISIO_CONNECT.
     */
    private boolean connectGCLib() {
        // Check server host parameters
        if ((mServerHost == null) || "".equals(mServerHost) || (mServerPort == 0)) {
            Log.c("Server host empty or port defined to 0, you forgot to define in back-office for login " + WebClient.sInstance.getLogin());
            return false;
        }

        // Install root certificate
        if (!installRootCertificate()) {
            Log.e("Unable to install root certificate");
            return false;
        }

        // Check if login informations are valid
        String login = WebClient.sInstance.getLogin();
        String password = WebClient.sInstance.getPassword();
        if ((login == null) || (password == null) || (login.length() == 0) || (password.length() == 0)) {
            Log.e("Login or password empty (login = " + login + ", password " + (Utils.isEmpty(password) ? "empty" : "set") + ")");
            return false;
        }

        // Connect to GCLib
        WebClient.sInstance.setStatus(Messages.STATUS_CONNECTING);
        updateMessage();
        VisioClient.sInstance.connect(mServerHost, mServerPort, login, password);

        // In offline mode, device information is sent right after connecting, through the same
        // handler case that a server request would use.
        if (Log.offlineMode && (mHandler != null)) {
            mHandler.sendEmptyMessage(Messages.WEB_DEVICE_INFORMATION);
        }
        Log.i("Connecting to server...");
        return true;
    }

    private void setDefaultCamera() {
        // Choose the back camera by default, the front one if configured,
        // and the back one when called if configured so
        int number = CameraWrapper.sInstance.getCamerasNumber();
        // The front preference is ignored in cart mode and for offline sessions. Being called with
        // the back-when-called option overrides everything else.
        int cameraLocation = CameraWrapper.CAMERA_LOCATION_BACK;
        if (!Log.useCartMode && Log.useCameraFront && !CameraActivity.sOfflineMode) {
            cameraLocation = CameraWrapper.CAMERA_LOCATION_FRONT;
        }
        if (Log.useCameraBackWhenCalled && VisioClient.sInstance.isCalled()) {
            cameraLocation = CameraWrapper.CAMERA_LOCATION_BACK;
        }

        // Choose default camera
        String cameraId = "";
        // With several cameras, the first one at the wanted location is used, and the id stays
        // empty if none matches. With a single camera, that camera is used wherever it faces.
        if (number > 1) {
            for (int i = 0; i < number; i++) {
                CameraWrapper.CameraInfo info = CameraWrapper.sInstance.getCameraInfo(i);
                if (info.location == cameraLocation) {
                    cameraId = info.id;
                    break;
                }
            }
        } else {
            CameraWrapper.CameraInfo info = CameraWrapper.sInstance.getCameraInfo(0);
            if (info != null) {
                cameraId = info.id;
            }
        }

        // Update current camera only if we are using another
        if (!cameraId.equals(CameraWrapper.sInstance.getCameraId())) {
            CameraWrapper.sInstance.setCameraId(cameraId);
            VisioClient.sInstance.sendCameraInformation();
        }
    }

    /**
     * Shared entry into a session. It picks the camera and clears the pending-join flag, so a
     * later GPS callback does not join a second time. It also starts a new batch and posts
     * VISIO_SESSION_SHOULD_JOIN, so handleMessage opens the camera screen.
     */
    private void joinSession() {
        setDefaultCamera();

        // Session is being joined now
        GpsManager.sInstance.setShouldJoinSession(false);

        // Reset current batch
        WebClient.sInstance.resetCurrentBatch();

        // Join the room and show camera preview
        if (mHandler != null) {
            mHandler.sendEmptyMessage(Messages.VISIO_SESSION_SHOULD_JOIN);
        }
    }

    /**
     * GpsManager calls this once location is available; the flag says whether a join was waiting
     * on it.
     */
    @Override
    public void onGpsEnabled(boolean shouldJoinSession) {
        // Enter in room immediately
        if (shouldJoinSession) {
            joinSession();
        }
    }

    /**
     * Builds the list of wanted permissions and sorts the ungranted ones. In the first pass
     * (rationale false), permissions that need a rationale go to RationaleDialogFragment. In the
     * rationale pass, every ungranted permission is requested. skipDenied drops denied permissions
     * that need no rationale. When nothing is left to request, the flow ends: permissionsRequested
     * is set and settings are loaded.
     */
    public void requestPermissions(boolean rationale, boolean skipDenied) {
        Log.d("Request permissions");

        // Add list of permissions
        ArrayList<String> list = new ArrayList<>();

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Phone permissions are asked for only when a SIM is ready. READ_PHONE_NUMBERS exists only
        // from API 26.
        if ((manager != null) && (manager.getSimState() == TelephonyManager.SIM_STATE_READY)) {
            list.add(Manifest.permission.READ_PHONE_STATE);
            if (Build.VERSION.SDK_INT >= 26) {
                list.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
        }

        list.add(Manifest.permission.CAMERA);
        list.add(Manifest.permission.RECORD_AUDIO);

        PackageManager packageManager = getPackageManager();
        try {
            String[] requestedPermissions = null;
            // Location permissions are requested only if the manifest declares fine location, and
            // that declaration alone also turns GPS use on.
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                requestedPermissions = packageInfo.requestedPermissions;
            }
            if (requestedPermissions != null && requestedPermissions.length > 0) {
                List<String> permissionList = Arrays.asList(requestedPermissions);
                ArrayList<String> permissionCheckList = new ArrayList<>(permissionList);
                Log.i("" + permissionCheckList);
                if (permissionCheckList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Log.d("Localisation permission in Manifest");
                    list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    Log.useGps = true;
                } else {
                    Log.d("No localisation permission in Manifest");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, the flow continues without location permissions.
            e.printStackTrace();
        }

        // Check for all permissions
        ArrayList<String> ungrantedPermissions = new ArrayList<>();
        ArrayList<String> rationalePermissions = new ArrayList<>();
        for (String permission : list) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Only the first pass defers permissions that need a rationale; the rationale pass
                // requests them directly.
                if (!rationale && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Log.d("Permission " + permission + " should show a request permission rationale");
                    rationalePermissions.add(permission);
                    continue;
                }

                Log.d("Permission " + permission + " denied");
                if (!skipDenied) {
                    // Ask again for denied permissions unless they must be skipped
                    ungrantedPermissions.add(permission);
                }
            } else {
                Log.d("Permission " + permission + " already granted");
            }
        }

        // Requests come first. The rationale dialog appears only once there is nothing left to
        // request, and the flow ends only when neither list has entries.
        if (!ungrantedPermissions.isEmpty()) {
            // Request missing permissions
            String[] array = ungrantedPermissions.toArray(new String[0]);
            ActivityCompat.requestPermissions(this, array, rationale ? REQUEST_ALL_PERMISSIONS_RATIONALE : REQUEST_ALL_PERMISSIONS);
        } else if (!rationalePermissions.isEmpty()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            RationaleDialogFragment dialog = RationaleDialogFragment.newInstance(rationalePermissions);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, "dialog");
            transaction.commitAllowingStateLoss();
        } else {
            // All permissions granted or skipped
            Log.permissionsRequested = true;
            loadSettingsPreferences();
        }
    }

    /**
     * The rationale pass always ends the flow, whatever the answers. After any denial in the first
     * pass, requestPermissions runs again with skipDenied. Denied permissions that need a
     * rationale then go to the dialog and the others are dropped, so this loop does not repeat.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("onRequestPermissionsResult");

        boolean needToRequestPermissionsAgain = false;
        for (int n = 0; n < permissions.length; n++) {
            String permission = permissions[n];
            int result = grantResults[n];
            if (result == PackageManager.PERMISSION_DENIED) {
                Log.w("Permission " + permission + " denied");
                needToRequestPermissionsAgain = true;
            } else {
                Log.i("Permission " + permission + " granted");
            }
        }

        if (requestCode == REQUEST_ALL_PERMISSIONS_RATIONALE) {
            Log.permissionsRequested = true;
            loadSettingsPreferences();
        } else if (requestCode == REQUEST_ALL_PERMISSIONS) {
            if (needToRequestPermissionsAgain) {
                // At least one permission has been denied: check again, skipping the denied ones
                requestPermissions(false, true);
            } else {
                Log.permissionsRequested = true;
                loadSettingsPreferences();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes before any action. Each screen opened from here sets mOtherActivity,
        // and unknown ids return false.
        mDrawerLayout.closeDrawers();

        // Process menu actions
        if (item.getItemId() == R.id.menu_connect) {
            startLoginActivity();

            return true;
        }

        if (item.getItemId() == R.id.menu_contacts) {
            mOtherActivity = true;
            startActivity(new Intent(this, ContactsActivity.class));

            return true;
        }

        if (item.getItemId() == R.id.menu_gallery) {
            mOtherActivity = true;
            startActivity(new Intent(this, GalleryActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.menu_preferences) {
            mOtherActivity = true;
            startActivity(new Intent(this, SettingsActivity.class));

            return true;
        }

        if (item.getItemId() == R.id.menu_privacy_policy) {
            mOtherActivity = true;
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.menu_about) {
            mOtherActivity = true;
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.menu_quit) {
            quit();
            return true;
        }
        return false;
    }

    /**
     * Reads settings on a one-shot background thread. They are applied to the shared Log flags,
     * native verbose logs, the camera wrapper and the endpoint. Work on the ringtone, and on the
     * first run the login preferences, is then posted to the main thread.
     */
    private void loadSettingsPreferences() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            boolean hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean useCamera2 = settings.getBoolean("preference_use_camera2", false);
            Log.useCartMode = settings.getBoolean("preference_cart_mode", false);
            Log.useClickOnScreenPhoto = settings.getBoolean("preference_click_on_screen_photo", false);
            Log.useVerboseLogs = settings.getBoolean("preference_verbose_logs", false);
            Log.useDTLS = settings.getBoolean("preference_dtls", true);
            VisioClientNative.sInstance.enableVerboseLogs(Log.useVerboseLogs);
            // Camera version is 0 without camera permission. With it, the version is 2 when the
            // camera2 preference is set and 1 otherwise.
            int cameraVersion = 0;
            if (hasCameraPermission) {
                cameraVersion = useCamera2 ? 2 : 1;
            }
            CameraWrapper.createInstance(this, cameraVersion);
            CameraWrapper.sInstance.setCallback(VisioClient.sInstance);
            VideoCodec.sUseAndroidH264Encoder = settings.getBoolean("preference_use_android_h264_encoder", false);

            // An endpoint of one character or less is ignored. A different one replaces
            // Log.internalEndpoint and is passed to WebClient when the instance exists.
            String endPoint = settings.getString("preference_endpoint", Log.internalEndpoint);
            if (endPoint != null && endPoint.length() > 1) {
                if (!endPoint.equals(Log.internalEndpoint)) {
                    Log.internalEndpoint = endPoint;
                    if (WebClient.sInstance != null) {
                        WebClient.sInstance.setInternalEndpoint(Log.internalEndpoint);
                    }
                }
            }

            handler.post(() -> {
                // The player of an earlier resume is released before it is replaced, and a ring
                // goes on in the new one
                boolean ringing = mMediaPlayer != null && mMediaPlayer.isPlaying();
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
                if (!Log.useCartMode) {
                    mMediaPlayer = MediaPlayer.create(this, R.raw.incomingcall);
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setLooping(true);
                        if (ringing) {
                            mMediaPlayer.start();
                        }
                    }
                } else {
                    mMediaPlayer = null;
                }

                // Login preferences are read only the first time; later resumes reload only the
                // settings.
                if (!mLoginInitialized) {
                    loadLoginPreferences();
                }
            });
        });
        // shutdown() only refuses new tasks; the task already submitted still runs to the end.
        executor.shutdown();
    }

    /**
     * Gathers the phone number (stored, otherwise from the SIM), the country codes and the stored
     * credentials on a background thread. It hands them to applyLoadedPreferences on the main
     * thread, because that step touches views and may start an activity.
     */
    private void loadLoginPreferences() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            boolean useSimPhoneNumber;
            String phoneNumber;
            String login;
            String password;

            boolean hasPhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            // Get stored preferences
            useSimPhoneNumber = settings.getBoolean("preference_use_phone_number", true);
            phoneNumber = settings.getString("preference_phone_number", null);

            // Get phone informations
            TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            if (manager != null) {
                // Get current phone number from SIM card if none stored
                if (Utils.isEmpty(phoneNumber)) {
                    int state = manager.getSimState();
                    if (state == TelephonyManager.SIM_STATE_READY) {
                        if (hasPhoneStatePermission) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                SubscriptionManager subscriptionManager = getSystemService(SubscriptionManager.class);
                                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                                for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                                    int id = subscriptionInfo.getSubscriptionId();
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        // From API 33 the number comes from
                                        // SubscriptionManager.getPhoneNumber; on earlier versions
                                        // it comes from SubscriptionInfo.
                                        phoneNumber = subscriptionManager.getPhoneNumber(id);
                                    } else {
                                        phoneNumber = subscriptionInfo.getNumber();
                                    }
                                }
                            } else {
                                phoneNumber = manager.getLine1Number();
                            }
                            if (Utils.isEmpty(phoneNumber)) {
                                Log.w("SIM card ready, but no phone number on it");
                            } else {
                                Log.i("SIM card phone number: " + phoneNumber);
                            }
                        } else {
                            Log.w("Unable to read phone number, permission denied");
                        }
                    } else {
                        Log.w("SIM card not ready, state: " + state);
                    }
                }

                // Test mode supplies a fixed number when none was found.
                if (Utils.isEmpty(phoneNumber) && Log.tests) {
                    // Default number in tests mode
                    phoneNumber = "0612345678";
                }

                // Get country code from SIM card
                Log.countryCode = manager.getSimCountryIso();
                Log.i("Country code from SIM card is " + (Utils.isEmpty(Log.countryCode) ? "undefined" : Log.countryCode));

                // Get country code from network if necessary
                if (Utils.isEmpty(Log.countryCode)) {
                    Log.countryCode = manager.getNetworkCountryIso();
                    Log.i("Country code from network is " + Log.countryCode);
                }
            } else {
                Log.e("TelephonyManager is null, unable to get IMEI, phone number and country code");
            }

            // Get country code from configuration
            if (Utils.isEmpty(Log.countryCode)) {
                Log.countryCode = getResources().getConfiguration().locale.getCountry();
                Log.i("Country code from configuration is " + (!Utils.isEmpty(Log.countryCode) ? Log.countryCode : "undefined"));
            }

            // Country code can not be empty
            if (Utils.isEmpty(Log.countryCode)) {
                // Use France by default
                Log.w("No country code found on SIM card, network or configuration, using France by default");
                Log.countryCode = "fr";
            }

            // Get phone country code from country code
            Log.phoneCountryCode = Utils.getPhoneCountryCode(Log.countryCode);

            // Get stored login and password from settings
            login = settings.getString("preference_login", null);
            password = settings.getString("preference_password", null);

            // Copied to an effectively final local, because the lambda cannot capture phoneNumber
            // after it was reassigned.
            String finalPhoneNumber = phoneNumber;
            handler.post(() -> applyLoadedPreferences(useSimPhoneNumber, finalPhoneNumber, login, password));
        });
    }

    /**
     * Checks the loaded values, keeps the valid ones, and then either logs in or opens the login
     * screen with no error shown. It must run on the main thread and marks login setup as done.
     */
    void applyLoadedPreferences(boolean useSimPhoneNumber, String phoneNumber, String login, String password) {
        mSavedUsePhoneNumber = useSimPhoneNumber;
        // Read before a valid stored number is set below. So in phone-number mode the login screen
        // still opens if WebClient had no number beforehand, even when the stored number is valid.
        boolean phoneNumberNotFound = WebClient.sInstance.getPhoneNumber() == null;

        // Check phone number from settings preferences
        if (!Utils.isPhoneNumberValid(phoneNumber)) {
            // An invalid stored number is dropped. A valid one is normalized with fixPhoneNumber
            // before WebClient gets it.
            phoneNumber = null;
        } else {
            WebClient.sInstance.setPhoneNumber(Utils.fixPhoneNumber(phoneNumber, Log.useInternationalPhoneNumber));
        }

        // Check login from settings preferences
        if (!Utils.isEmailValid(login)) {
            // The login must be a valid email address to be kept.
            login = null;
        } else {
            mSavedLogin = login;
        }
        // A password of one character or less counts as missing.
        if (password == null || password.length() <= 1) {
            password = null;
        } else {
            mSavedPassword = password;
        }

        // Connect to the backoffice with a phone number if set,
        // a login and a password otherwise
        if (useSimPhoneNumber) {
            if ((phoneNumber == null) || phoneNumberNotFound) {
                mLoginError = LoginActivity.LOGIN_ERROR_NONE;
                startLoginActivity();
            } else {
                updatePhoneNumber();
                loginServer();
            }
        } else {
            if ((login == null) || (password == null)) {
                mLoginError = LoginActivity.LOGIN_ERROR_NONE;
                startLoginActivity();
            } else {
                WebClient.sInstance.setLogin(login);
                WebClient.sInstance.setPassword(password);
                updateLogin();
                loginServer();
            }
        }

        // Get contact information
        if (Log.useEmail && (mContact != null) && (mContact.getEmail() != null)) {
            // Applies only when email use is on and a caller with an email is known; the list then
            // holds that single address.
            ArrayList<String> emails = new ArrayList<>();
            emails.add(mContact.getEmail());
            WebClient.sInstance.setEmails(emails);
            WebClient.sInstance.setEmailServer(mContact.getEmailServer());
        }

        // Set even when the login screen opened instead, so from now on onResume reloads only the
        // settings.
        mLoginInitialized = true;
    }

    /**
     * Writes the mode, phone number, login and password on a background thread, and apply()
     * commits them asynchronously. The fields are read when the task runs, not when it is queued.
     */
    private void savePreferences() {
        Executors.newSingleThreadExecutor().execute(() -> {
            // Save login preferences in application settings
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("preference_use_phone_number", mSavedUsePhoneNumber);
            editor.putString("preference_phone_number", WebClient.sInstance.getPhoneNumber());
            editor.putString("preference_login", mSavedLogin);
            editor.putString("preference_password", mSavedPassword);
            editor.apply();
        });
    }

    /**
     * Copies the bundled certificate into private app storage once, and an existing file is
     * accepted as it is. Returns false only on an I/O error, after both streams are closed.
     */
    private boolean installRootCertificate() {
        File certificateFile = getFileStreamPath("RootCertificate.crt");
        if (certificateFile.exists()) {
            return true;
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = getResources().openRawResource(R.raw.rootcertificate);
            outputStream = openFileOutput("RootCertificate.crt", MODE_PRIVATE);

            // Copies in 2048-byte chunks until read returns -1. Only the bytes read are written,
            // so the last partial chunk is not padded.
            byte[] buffer = new byte[2048];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            return true;
        } catch (IOException e) {
            Log.e(e);
        } finally {
            closeStream(inputStream);
            closeStream(outputStream);
        }
        return false;
    }

    /**
     * Close that accepts null and logs instead of throwing, so a failed close in the finally block
     * cannot hide the copy result.
     */
    private void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }

        try {
            stream.close();
        } catch (IOException e) {
            Log.e(e);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the reply and menu buttons are registered with this listener in onCreate.
        int id = view.getId();

        if (id == R.id.reply) {
            onReplyClicked();
        } else if (id == R.id.menu) {
            onMenuClicked();
        }
    }

    /**
     * During an incoming call, this answers it. Otherwise, in offline mode, it opens the contacts
     * screen or enters the whiteboard directly. When GPS is used and location is off, consent to
     * send coordinates is asked before joining.
     */
    private void onReplyClicked() {
        if (mAnswerButton.isCalled()) {
            // Stop playing sound
            if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.prepareAsync();
            }

            // Call back
            CameraActivity.sOfflineMode = false;
            // Answering asks for consent only when images carry coordinates; otherwise it joins
            // right away.
            if (Log.useGps && WebClient.sInstance.shouldPutCoordsInImage() && !GpsManager.sInstance.isLocationEnabled()) {
                new ConfirmDialog(R.string.confirm_send_coordinates, new ConfirmDialog.Listener() {
                    @Override
                    public void onDialogConfirmClick(boolean confirm) {
                        if (confirm) {
                            // Try to join the room if location is already enabled or retrieved
                            GpsManager.sInstance.setShouldJoinSession(true);
                            // The flag is set before registering. If location is not available
                            // yet, joinSession runs later from onGpsEnabled instead of here.
                            if (GpsManager.sInstance.registerLocationCallback(true)) {
                                joinSession();
                            }
                        }
                    }

                    @Override
                    public void onDialogConfirmCancel() {}
                }).show(getSupportFragmentManager(), "ConfirmDialog");
            } else {
                joinSession();
            }
        } else {
            // When there is no incoming call, nothing happens unless offline mode is on and cart
            // mode is off.
            if (Log.offlineMode && !Log.useCartMode) {
                // The contacts screen opens when calling is allowed or the visio client knows
                // contacts. Otherwise the whiteboard session starts only if offline whiteboard use
                // is enabled, and it has no email recipients.
                if (mAnswerButton.canCall() || !VisioClient.sInstance.getContacts().isEmpty()) {
                    startCallsContactsActivity();
                } else {
                    if (WebClient.sInstance.isOfflineUseWhiteboard()) {
                        CameraActivity.sOfflineMode = true;
                        WebClient.sInstance.setEmails(null);
                        // Coordinates are asked for when GPS is used, offline GPS is configured or
                        // images carry coordinates, no call is incoming, and location is off.
                        if (Log.useGps && (Log.useGpsInOfflineMode || WebClient.sInstance.shouldPutCoordsInImage()) && !VisioClient.sInstance.isCalled() && !GpsManager.sInstance.isLocationEnabled()) {
                            new ConfirmDialog(R.string.confirm_send_coordinates, new ConfirmDialog.Listener() {
                                @Override
                                public void onDialogConfirmClick(boolean confirm) {
                                    if (confirm) {
                                        GpsManager.sInstance.setShouldJoinSession(true);
                                        if (GpsManager.sInstance.registerLocationCallback(true)) {
                                            joinSession();
                                        }
                                    }
                                }

                                @Override
                                public void onDialogConfirmCancel() { }
                            }).show(getSupportFragmentManager(), "ConfirmDialog");
                        } else {
                            joinSession();
                        }
                    }
                }
            }
        }
    }

    private void onMenuClicked() {
        // Show gallery only if there are received files
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            // Checked each time the drawer opens, since files may have been received or deleted
            // meanwhile.
            File[] files = Log.listReceivedFiles();
            MenuItem menuItem = menu.findItem(R.id.menu_gallery);
            menuItem.setVisible(files != null && files.length > 0);
        }

        // Display menu
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Used after a refused visio connection. A valid number is stored as it is, without
     * fixPhoneNumber, and the login is retried. Otherwise the login screen opens with no error
     * shown.
     */
    private void setPhoneNumber(String phoneNumber) {
        if (Utils.isPhoneNumberValid(phoneNumber)) {
            WebClient.sInstance.setPhoneNumber(phoneNumber);
        } else {
            phoneNumber = null;
        }

        if (phoneNumber != null) {
            updatePhoneNumber();
            loginServer();
        } else {
            mLoginError = LoginActivity.LOGIN_ERROR_NONE;
            startLoginActivity();
        }
    }

    /**
     * Sets up WebClient for the chosen mode only when the matching credential is present;
     * otherwise nothing is sent. While offline, it triggers a connection check, whose
     * WEB_CHECK_CONNECTION reply logs in, and saves preferences now. When online, it logs in
     * directly, and the preferences are saved later on VISIO_CONNECT.
     */
    private void loginServer() {
        // Update use of phone number in WebClient
        if (mSavedUsePhoneNumber && (WebClient.sInstance.getPhoneNumber() != null)) {
            WebClient.sInstance.setUsePhoneNumber(true);
        } else if (!mSavedUsePhoneNumber && (WebClient.sInstance.getLogin() != null)) {
            WebClient.sInstance.setUsePhoneNumber(false);
        } else {
            Log.e("Can't login with a phone number or a login!");
            return;
        }

        if (!WebClient.sInstance.isConnected()) {
            // Check connection state before logging in
            WebClient.sInstance.checkConnection(true);

            // Save current login
            savePreferences();
        } else {
            WebClient.sInstance.login();
        }
    }

    /**
     * Shows the login label and hides the phone-number one; a null login shows the default text.
     */
    private void updateLogin() {
        String login = WebClient.sInstance.getLogin();
        String message = login == null ? getString(R.string.login_default) : getString(R.string.login_display, login);
        TextView loginLabel = findViewById(R.id.login);
        loginLabel.setVisibility(View.VISIBLE);
        loginLabel.setText(message);

        TextView phoneNumberLabel = findViewById(R.id.phone_number);
        if (phoneNumberLabel != null) {
            phoneNumberLabel.setVisibility(View.GONE);
        }
    }

    private void updatePhoneNumber() {
        String message;
        if (WebClient.sInstance.getPhoneNumber() == null) {
            message = getString(R.string.phone_number_default);
        } else {
            String text = getString(R.string.your_phone_number);
            // The number is formatted into the text only if the resource contains %s; a
            // translation without a placeholder is shown as written.
            if (text.contains("%s")) {
                text = getString(R.string.your_phone_number, WebClient.sInstance.getPhoneNumber());
            }
            message = text;
        }
        TextView phoneNumberLabel = findViewById(R.id.phone_number);
        phoneNumberLabel.setVisibility(View.VISIBLE);
        phoneNumberLabel.setText(message);

        TextView loginLabel = findViewById(R.id.login);
        if (loginLabel != null) {
            loginLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the support hint from resources: phone and email, phone only, or email only. The
     * phone versions start with a blank line, while the email-only text is appended directly. If
     * both resources are empty, the result is an empty string.
     */
    private String appendSupport() {
        String message = "";
        String phoneNumber = getString(R.string.support_phonenumber);
        String email = getString(R.string.support_email);
        if (!phoneNumber.isEmpty()) {
            if (!email.isEmpty()) {
                message += "\n\n" + getString(R.string.connection_error_phone_email, phoneNumber, email);
            } else {
                message += "\n\n" + getString(R.string.connection_error_phone, phoneNumber);
            }
        } else {
            if (!email.isEmpty()) {
                message += getString(R.string.connection_error_email, email);
            }
        }
        return message;
    }

    /**
     * Works out the label text, the spinner and the answer button state from WebClient status and
     * the visio connection-lost flag. Connecting shows the spinner and hides the button. A lost
     * connection while connected keeps the button with a disconnection text. Disconnected shows
     * either the offline welcome with the button, or an error with the spinner.
     */
    private void updateMessage() {
        if (mMessageLabel == null) {
            return;
        }

        ProgressBar progressBar = findViewById(R.id.progress);

        String appName = getString(R.string.app_name);
        String message;
        mAnswerButton.setOfflineMode(Log.offlineMode);
        // A lost link during CONNECTING fails both tests and falls to the else branch, so it shows
        // the disconnected or offline text rather than the connecting one.
        if ((WebClient.sInstance.getStatus() == Messages.STATUS_CONNECTING) && !VisioClient.sInstance.isConnectionLost()) {
            message = getString(R.string.connecting);
            if (message.contains("%s")) {
                message = getString(R.string.connecting, appName);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            mAnswerButton.setVisibility(View.GONE);
            mAnswerButton.setCanCall(false);
        } else if (VisioClient.sInstance.isConnectionLost() && (WebClient.sInstance.getStatus() == Messages.STATUS_CONNECTED)) {
            // The text and the button's call ability both follow mCanCall, so the button matches
            // what the message offers.
            message = getString(mCanCall ? R.string.disconnection_error_call : R.string.disconnection_error);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            mAnswerButton.setCartMode(Log.useCartMode);
            mAnswerButton.setVisibility(View.VISIBLE);
            mAnswerButton.setCanCall(mCanCall);
        } else {
            if (WebClient.sInstance.getStatus() != Messages.STATUS_CONNECTED) {
                mAnswerButton.setCartMode(false);
                if (Log.offlineMode) {
                    message = getString(R.string.welcome_offline);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    mAnswerButton.setVisibility(View.VISIBLE);
                } else {
                    message = getString(R.string.connection_error);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    mAnswerButton.setVisibility(View.GONE);
                }
                message += appendSupport();
                mAnswerButton.setCanCall(false);
            } else {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                mAnswerButton.setCartMode(Log.useCartMode);
                mAnswerButton.setVisibility(View.VISIBLE);
                mAnswerButton.setCanCall(mCanCall);
                // Connected: the welcome text offers calling only when mCanCall is set, and the
                // app name is formatted in only if the resource has a placeholder.
                message = mCanCall ? getString(R.string.message_call) : getString(R.string.message);
                if (message.contains("%s")) {
                    message = getString(mCanCall ? R.string.message_call : R.string.message, appName);
                }
            }
        }
        mMessageLabel.setText(message);
    }

    /**
     * Setting mBackground before finish() makes onPause stop location updates and lower priority.
     * onDestroy then releases the shared clients, because the activity is finishing.
     */
    private void quit() {
        mBackground = true;

        // Close application
        finish();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Stores whichever reading the event carries, then works out the orientation from both.
     * Nothing is logged when getRotationMatrix returns false. The roll angle orientation[2] is
     * logged in degrees and negated: -0.5 rad gives -28.65, which rounds to -29 and is logged as
     * 29.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, mGravity, 0, 3);
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, mGeoMagnetic, 0, 3);
                break;

            default:
                break;
        }

        float[] rotationMatrix = new float[16];
        float[] inclinationMatrix = new float[16];
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, mGravity, mGeoMagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            Log.d("Inclination " + (-Math.round((float) (orientation[2] * 180 / Math.PI))));
        }
    }

    /**
     * WEB_CHECK_CONNECTION compares these ranks with >=, so their order matters: a faster type
     * must have the larger value.
     */
    private static final int NETWORK_TYPE_2G = 1;
    private static final int NETWORK_TYPE_3G = 2;
    private static final int NETWORK_TYPE_4G = 3;
    private static final int NETWORK_TYPE_WIFI = 4;

    /**
     * Connected Wi-Fi wins over mobile, and a connected mobile network is ranked by its subtype.
     * Unknown subtypes, and no connected network at all, fall back to 4G, so only a known 2G
     * subtype is refused. 0 is returned only when there is no ConnectivityManager.
     */
    private int getNetworkConnectionType() {
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager == null) {
            Log.e("ConnectivityManager is null in getNetworkConnectionType()");
            return 0;
        }

        // Check for WIFI
        NetworkInfo[] info = cManager.getAllNetworkInfo();
        for (NetworkInfo anInfo : info) {
            if ((anInfo.getTypeName().equalsIgnoreCase("WIFI")) && anInfo.isConnected()) {
                return NETWORK_TYPE_WIFI;
            }
        }

        // Check for mobile connection
        for (NetworkInfo anInfo : info) {
            if ((anInfo.getTypeName().equalsIgnoreCase("MOBILE")) && anInfo.isConnected()) {
                int subType = anInfo.getSubtype();
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return NETWORK_TYPE_2G;

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return NETWORK_TYPE_3G;

                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NETWORK_TYPE_4G;

                    default:
                        Log.w("Unknown mobule network type: " + subType + ", returning 4G");
                }
            }
        }

        // Return 4G by default
        return NETWORK_TYPE_4G;
    }

    /**
     * Same search order as getNetworkConnectionType, but it names the subtype for logs and device
     * information. Unknown subtypes and no connection give "unknown".
     */
    private String getNetworkConnectionTypeString() {
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager == null) {
            Log.e("ConnectivityManager is null in getNetworkConnectionTypeString()");
            return "unknown";
        }

        // Check for WIFI
        NetworkInfo[] info = cManager.getAllNetworkInfo();
        for (NetworkInfo anInfo : info) {
            if ((anInfo.getTypeName().equalsIgnoreCase("WIFI")) && anInfo.isConnected()) {
                return "wifi";
            }
        }

        // Check for mobile connection
        for (NetworkInfo anInfo : info) {
            if ((anInfo.getTypeName().equalsIgnoreCase("MOBILE")) && anInfo.isConnected()) {
                int type = anInfo.getSubtype();
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return "1xrtt";

                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "cdma";

                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "edge";

                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "ehrpd";

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return "evdo_0";

                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return "evdo_a";

                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return "evdo_b";

                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "gprs";

                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return "hsdpa";

                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return "hspa";

                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "hspap";

                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return "hsupa";

                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "iden";

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "lte";

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "umts";

                    default:
                        break;
                }
            }
        }
        return "unknown";
    }

    /**
     * True whenever ConnectivityManager reports any active network info.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if (cManager == null) {
            Log.e("ConnectivityManager is null in isNetworkAvailable()");
            return false;
        }
        NetworkInfo info = cManager.getActiveNetworkInfo();
        return info != null;
    }

    /**
     * Registers only once. The percentage is level*100/scale in integer math: level 57 of scale
     * 100 gives 57, and level 3 of 7 gives 42. Only changed values are sent to WebClient.
     */
    private void registerBatteryCallback() {
        if (mBatteryReceiver != null) {
            return;
        }

        mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int scaleSize = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int levelSize = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int pourcentage = (levelSize * 100) / scaleSize;
                if (pourcentage != mBattery) {
                    mBattery = pourcentage;
                    Log.i("Battery: " + pourcentage);
                    WebClient.sInstance.deviceInformation("battery", String.valueOf(pourcentage));
                }
            }
        };
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void unregisterBatteryCallback() {
        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }
    }

    /**
     * Uses TelephonyCallback from API 31 and PhoneStateListener before that. The null checks make
     * repeated calls do nothing. Both routes call processSignalStrength on the main thread.
     */
    private void registerSignalCallback() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= 31) {
                if (mPhoneCallback != null) {
                    return;
                }
                mPhoneCallback = new MyTelephonyCallback();
                manager.registerTelephonyCallback(getMainExecutor(), mPhoneCallback);
            } else {
                if (mPhoneStateListener != null) {
                    return;
                }
                mPhoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        processSignalStrength(signalStrength);
                    }
                };
                manager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        } else {
            Log.e("Unable to get TelephonyManager in registerSignalCallback()");
        }
    }

    /**
     * Inner class, so the callback can reach processSignalStrength; only the signal-strength
     * listener is implemented.
     */
    class MyTelephonyCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            processSignalStrength(signalStrength);
        }
    }

    /**
     * Turns cellular strength into 0-100 and reports changes. It is skipped while Wi-Fi is the
     * active network, so the Wi-Fi receiver sets mSignal then. From API 23 the level is capped at
     * 4 and multiplied by 25, so level 3 gives 75.
     */
    private void processSignalStrength(SignalStrength signalStrength) {
        if (!isUsingWifi()) {
            int signal = mSignal;
            if (Build.VERSION.SDK_INT >= 23) {
                signal = Math.min(signalStrength.getLevel(), 4) * 25;
            } else {
                if (signalStrength.isGsm()) {
                    int strength = signalStrength.getGsmSignalStrength();
                    // GSM strength scales linearly up to 31, and 99 maps to 0; a strength of 20
                    // gives 2000/31 = 64.
                    if (strength == 99) {
                        signal = 0;
                    } else {
                        signal = strength * 100 / 31;
                    }
                } else {
                    int evdoDbm = signalStrength.getEvdoDbm();
                    int evdoSnr = signalStrength.getEvdoSnr();
                    // For each technology the lower of its two scaled measures is used. A CDMA
                    // reading of -90 dBm gives 30*100/120 = 25, and an Ec/Io of -80 gives
                    // 80*100/160 = 50, so the CDMA value is 25. A technology that scores 0 is
                    // ignored in favor of the other; otherwise the lower of the two is taken.
                    int evdoStrength = Math.min((evdoDbm + 120) * 100 / 120, evdoSnr >= 0 ? evdoSnr * 100 / 8 : 0);
                    int cdmaDbm = signalStrength.getCdmaDbm();
                    int cdmaEcio = signalStrength.getCdmaEcio();
                    int cdmaStrength = Math.min((cdmaDbm + 120) * 100 / 120, (cdmaEcio + 160) * 100 / 160);

                    if (evdoStrength == 0) {
                        signal = cdmaStrength;
                    } else {
                        if (cdmaStrength == 0) {
                            signal = evdoStrength;
                        } else {
                            signal = Math.min(evdoStrength, cdmaStrength);
                        }
                    }
                }
            }
            if (signal != mSignal) {
                mSignal = signal;
                Log.i("GSM signal strength: " + signal);
                WebClient.sInstance.deviceInformation("signal", String.valueOf(signal));
            }
        }
    }

    private void unregisterSignalCallback() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= 31) {
                if (mPhoneCallback == null) {
                    return;
                }
                manager.unregisterTelephonyCallback(mPhoneCallback);
                mPhoneCallback = null;
            } else {
                if (mPhoneStateListener == null) {
                    return;
                }
                manager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                mPhoneStateListener = null;
            }
        } else {
            Log.e("Unable to get TelephonyManager in unregisterSignalCallback()");
        }
    }

    /**
     * Registers once for RSSI and Wi-Fi state changes. While Wi-Fi is the active network, the RSSI
     * becomes a 0-99 level through calculateSignalLevel, and only changes are reported. mSignal is
     * shared with the cellular path.
     */
    protected void registerBroadcastReceiver() {
        if (mWifiBroadcastReceiver == null) {
            mWifiBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (isUsingWifi()) {
                        Context appContext = context.getApplicationContext();
                        WifiManager manager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
                        if (manager != null) {
                            WifiInfo wifiInfo = manager.getConnectionInfo();
                            int sign = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
                            if (sign != mSignal) {
                                Log.d("Wifi strength: " + sign);
                                mSignal = sign;
                                WebClient.sInstance.deviceInformation("signal", String.valueOf(mSignal));
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1000);
            intentFilter.addAction("android.net.wifi.RSSI_CHANGED");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            registerReceiver(mWifiBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Removes the Wi-Fi receiver and, when registered, the phone state receiver. Removing the
     * latter also restores a saved ringer mode and marks it used with -1.
     */
    protected void unregisterBroadcastReceiver() {
        // Unregister Wifi receiver
        if (mWifiBroadcastReceiver != null) {
            unregisterReceiver(mWifiBroadcastReceiver);
            mWifiBroadcastReceiver = null;
        }

        // Unregister phone state receiver
        if (mPhoneStateReceiver != null) {
            unregisterReceiver(mPhoneStateReceiver);
            if (mPreviousRingerMode != -1) {
                AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setRingerMode(mPreviousRingerMode);
                    mPreviousRingerMode = -1;
                }
            }
            mPhoneStateReceiver = null;
        }
    }

    /**
     * True only when the active network is Wi-Fi. No ConnectivityManager or no active network
     * gives false.
     */
    private boolean isUsingWifi() {
        ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    /**
     * No action is needed when a dialog is cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }

    /**
     * No action is needed when the GPS state does not change.
     */
    @Override
    public void onGpsUnchanged() { }
}
