/*
 * Runs the in-call camera screen: the local camera preview sits on an input surface, and up to
 * four received videos sit on output surfaces. These are laid out as one main view plus a side
 * column, or as a 2-, 3- or 4-tile grid. Clicks, long clicks, touches, cart-mode volume keys and
 * messages posted to mHandler by the web, visio and audio clients all lead to handleMessage or the
 * click handlers. Those take photos, toggle flash, switch cameras, show the speaker or gallery
 * buttons and hang up. When offline photos are queued, the head of mPhotosQueue is sent by
 * whiteboard, and progress messages delete each file once its byte count is reached before sending
 * the next. onPause closes the camera and onResume reopens it when no surface callback ran in
 * between.
 */
package com.teldetor.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, Handler.Callback,
		GpsManager.Listener {
	/**
	 * Holder of the local preview surface; it is handed to CameraWrapper when the surface is
	 * created, and again in onResume after a pause.
	 */
	private SurfaceHolder mInputHolder;
	private CroppedView mInputView;
	private CroppedView[] mOutputViews; // array index = VISIO position 0-3
	private SurfaceView[] mOutputSurfaceViews; // array index = VISIO position 0-3
	private CameraPhotoButton mPhotoButton;
	private CheckBox mSwitchCameraButton, mFlashButton, mSpeakerButton;
	private ImageButton mHangUpButton, mGalleryButton;
	/**
	 * True from onPause until any input surface callback runs; onResume uses it to set the camera
	 * up again on a surface that survived the pause.
	 */
	private boolean mProximityHack = false;
	/**
	 * Set by an uncall response or a session-closed message; the hang-up timeout reads it to avoid
	 * disconnecting a call that already ended.
	 */
	private boolean mUncalled = false;
	private HeadsetReceiver mHeadsetReceiver;
	private ActivityResultLauncher<Intent> mCaptureActivityResultLauncher;
	// message to UI thread
	private Handler mHandler;
	// offline photos (using whiteboard)
	private final ArrayList<Log.PhotoDetails> mPhotosQueue = new ArrayList<>();
	/**
	 * Non-null only while shown: a spinner while a photo is taken, a bar while one is sent;
	 * VISIO_PROGRESS uses its presence to tell the first progress message from later ones.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * -1 means not measured yet; the first layout pass measures the display once and later passes
	 * reuse these values.
	 */
	private int mScreenWidth = -1, mScreenHeight = -1;
	// static
	public static WeakReference<CameraActivity> sInstance = new WeakReference<>(new CameraActivity());
	/**
	 * Read only in onCreate: when false and not offline, the hang-up button is hidden.
	 */
	static boolean sCanHangUp = true;
	/**
	 * Set by switchCamera; together with a non-front camera it makes the input view the default
	 * fullscreen video.
	 */
	static boolean sSentVideoFullscreen = false;
	/**
	 * Not assigned in this class; when true, the input view is always the default fullscreen
	 * video, the hang-up button shows a cross and stays usable, and no offline queue is loaded.
	 */
	static boolean sOfflineMode = false;
	/**
	 * True between the audio-started and audio-stopped messages; the speaker toggle is visible
	 * only while it is true.
	 */
	private boolean mShowSpeaker = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this instance for static lookups before any view is inflated; onDestroy
		// replaces it again.
		sInstance = new WeakReference<>(this);
		Utils.setScreenLandscapeOrientation(this, Log.useReverseLandscapeScreenOrientation);
		mUncalled = false;
		mHandler = new Handler(this);
		mHeadsetReceiver = new HeadsetReceiver();
		setContentView(R.layout.activity_camera);
		// hide status bar
		Window window = getWindow();
		if (window != null) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// controls
		mHangUpButton = findViewById(R.id.hangup);
		if (mHangUpButton != null) {
			// Hang-up reacts only to a long click, so a stray tap does not end the call.
			if (sCanHangUp || sOfflineMode) {
				mHangUpButton.setOnLongClickListener(this);
			} else {
				mHangUpButton.setVisibility(View.GONE);
			}
			mHangUpButton.setBackground(ResourcesCompat.getDrawable(getResources(), sOfflineMode ? R.drawable.button_camera_cross : R.drawable.button_camera_hangup, getTheme()));
		}
		mSpeakerButton = findViewById(R.id.speaker);
		if (mSpeakerButton != null) {
			mSpeakerButton.setOnClickListener(this);
			mSpeakerButton.setVisibility(View.GONE);
		}
		mPhotoButton = findViewById(R.id.photo);
		if (mPhotoButton != null) {
			mPhotoButton.setOnClickListener(this);
			mPhotoButton.setWaiting(false);
		}
		mGalleryButton = findViewById(R.id.gallery);
		if (mGalleryButton != null) {
			mGalleryButton.setOnClickListener(this);
			mGalleryButton.setVisibility(View.GONE);
		}
		mSwitchCameraButton = findViewById(R.id.switch_camera);
		if (mSwitchCameraButton != null) {
			mSwitchCameraButton.setOnClickListener(this);
			mSwitchCameraButton.setVisibility(View.GONE);
			// The switch-camera checkbox starts checked when the current camera is a front camera,
			// matching the value switchCamera returns later.
			mSwitchCameraButton.setChecked(isFrontCameraUsed());
		}
		mFlashButton = findViewById(R.id.flash);
		if (mFlashButton != null) {
			mFlashButton.setOnClickListener(this);
			mFlashButton.setVisibility(View.GONE);
		}
		// input
		mInputView = findViewById(R.id.input_view);
		if (mInputView != null) {
			mInputView.setOnClickListener(this);
			mInputView.setOnLongClickListener(this);
		}
		SurfaceView surfaceView = findViewById(R.id.input_surface);
		if (surfaceView != null) {
			mInputHolder = surfaceView.getHolder();
			mInputHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// The camera is set up only once the preview surface exists. Flash and switch buttons
			// are shown only if that setup succeeded; the switch button also needs camera
			// switching enabled, cart mode off and more than one camera.
			mInputHolder.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder surfaceHolder) {
					mProximityHack = false;
					CameraWrapper.sInstance.setSurfaceHolder(mInputHolder);
					boolean result = VisioClient.sInstance.setupCamera();
					mFlashButton.setVisibility(result && CameraWrapper.sInstance.getCameraInfo().flashSupported ? View.VISIBLE : View.GONE);
					if (Log.useCameraSwitch && !Log.useCartMode)
					{
						mSwitchCameraButton.setVisibility(result && CameraWrapper.sInstance.getCamerasNumber() > 1 ? View.VISIBLE : View.GONE);
					}
					Log.d("Surface created input");
				}

				@Override
				public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
					mProximityHack = false;
					Log.d("Surface changed input " + width + "x" + height);
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
					mProximityHack = false;
					// Stopping comes before releasing so the preview is no longer running when the
					// camera is freed.
					VisioClient.sInstance.stopCamera();
					VisioClient.sInstance.releaseCamera();
					Log.d("Surface destroyed input");
				}
			});
		}
		// outputs
		mOutputViews = new CroppedView[4];
		mOutputSurfaceViews = new SurfaceView[4];
		for (int i = 0; i < 4; i++) {
			// Views are looked up by the names output_view1..4 and output_surface1..4, so array
			// index i holds position i; a missing id leaves null, which the loop skips.
			mOutputViews[i] = findViewById(getResources().getIdentifier("output_view" + (i + 1), "id", getPackageName()));
			mOutputSurfaceViews[i] = findViewById(getResources().getIdentifier("output_surface" + (i + 1), "id", getPackageName()));
			if (mOutputViews[i] != null) {
				mOutputViews[i].setOnClickListener(this);
				mOutputViews[i].setOnLongClickListener(this);
			}
			if (mOutputSurfaceViews[i] != null) {
				mOutputSurfaceViews[i].getHolder().addCallback(new OutputSurfaceCallback(i));
			}
		}
		// The first layout uses the default choice, because no view has been made fullscreen by
		// hand yet.
		updateFullscreenVideos(getDefaultFullscreenVideo());
		AudioClient.setActivityVoiceVolume(this);
		// Leftover photos are queued only when online and the server allows whiteboard sending of
		// offline photos.
		if (!sOfflineMode && WebClient.sInstance.isOfflineUseWhiteboard()) {
			createOfflinePhotosQueue();
		}
		// The audio callbacks only post messages, so the speaker button is changed inside
		// handleMessage; the null check covers callbacks that arrive after onDestroy cleared the
		// handler.
		AudioClient.sInstance.setListeners(new AudioClient.Listener() {
			@Override
			public void onStarted() {
				Log.d("Audio started");
				if (mHandler != null) {
					mHandler.sendEmptyMessage(Messages.MESSAGE_SHOW_SPEAKER);
				}
			}

			@Override
			public void onStopped() {
				Log.d("Audio stopped");
				if (mHandler != null) {
					mHandler.sendEmptyMessage(Messages.MESSAGE_HIDE_SPEAKER);
				}
			}
		});
		// Registered in onCreate because the activity result API requires registration before the
		// activity is started.
		mCaptureActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				this::onCaptureActivityResultReceived);
	}

	// -------- LIFECYCLE --------

	void createOfflinePhotosQueue() {
		// Appends rather than replaces; a null list leaves the queue unchanged. A non-empty queue
		// puts the photo button in waiting state, and photo() then sends queued files instead of
		// taking new ones.
		ArrayList<Log.PhotoDetails> photos = Log.listOfflinePhotosToSendUsingWhiteboard();
		if (photos == null) {
			return;
		}
		for (Log.PhotoDetails photo : photos) {
			Log.i("Processing photo " + photo);
			mPhotosQueue.add(photo);
		}
		if (mPhotoButton != null && !mPhotosQueue.isEmpty()) {
			mPhotoButton.setWaiting(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.setCurrentActivity(this);
		// The camera background thread is started before any camera setup below and is stopped
		// again in onPause.
		CameraWrapper.sInstance.startBackgroundThread();
		mHeadsetReceiver.register(this);
		GpsManager.sInstance.setListener(this);
		updateSurfacesPositionsAndSizes();
		updateSpeakerIcon();
		// Applies the checkbox state to audio routing on every resume, after updateSpeakerIcon has
		// synced the checkbox from AudioClient.
		AudioClient.sInstance.setSpeakerEnabled(mSpeakerButton.isChecked());
		// Both clients post their results to this handler, so they are re-pointed here on each
		// resume.
		WebClient.sInstance.setCurrentActivityHandler(mHandler);
		VisioClient.sInstance.setHandler(mHandler);
		// If a surface callback ran since onPause, surfaceCreated has already set the camera up;
		// otherwise the camera closed in onPause is reopened here on the existing holder.
		if (!mProximityHack) {
			return;
		}
		CameraWrapper.sInstance.setSurfaceHolder(mInputHolder);
		VisioClient.sInstance.setupCamera();
		mProximityHack = false;
	}

	@Override
	protected void onPause() {
		// stop camera
		if (CameraWrapper.sInstance != null) {
			CameraWrapper.sInstance.closeCamera();
			CameraWrapper.sInstance.stopBackgroundThread();
		}
		mHeadsetReceiver.unregister(this);
		mProximityHack = true;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Replaces the static reference so it no longer points at this destroyed activity; it
		// never becomes null.
		sInstance = new WeakReference<>(new CameraActivity());
		// clear progress dialog
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// Clearing the handler makes the audio callbacks stop posting, and clearing the speaker
		// button makes updateSpeakerIcon a no-op.
		mHandler = null;
		mSpeakerButton = null;
		mShowSpeaker = false;
		Log.i("CameraActivity destroyed");
	}

	/**
	 * Back does nothing, so the screen is left only by hanging up or by the session-closed
	 * message.
	 */
	@Override
	public void onBackPressed() {
	}

	// -------- INPUTS --------

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// In cart mode, a volume key press takes a photo and is consumed; the key release is not
		// consumed and goes to the default handling.
		if (Log.useCartMode) {

			int action = event.getAction();
			int keyCode = event.getKeyCode();
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_DOWN) {
						photo(0);
						return true;
					}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean handleMessage(Message message) {
		// Once finishing, every message is reported as not handled, so nothing touches views that
		// are being torn down.
		if (isFinishing()) {
			return false;
		}
		switch (message.what) {
			case Messages.VISIO_RESPONSE:
				// Only uncall and MCU join change state here; join and send-image responses are
				// accepted and ignored.
				int action = message.getData().getInt("action");
				switch (action) {
					case Messages.VISIO_JOIN:
					case Messages.VISIO_SEND_IMAGE:
						break;
					case Messages.VISIO_UNCALL:
						Log.i("Received VISIO_UNCALL in CameraActivity");
						mUncalled = true;
						break;
					case Messages.VISIO_JOIN_MCU:
						AudioClient.sInstance.start();
						break;
					default:
						Log.w("VISIO_RESPONSE " + action + " not processed in CameraActivity");
						break;
				}
				return true;
			// Marks the web client offline, asks it to recheck the connection and stops audio, but
			// keeps the screen open.
			case Messages.VISIO_DISCONNECTED:
				WebClient.sInstance.setConnected(false);
				WebClient.sInstance.checkConnection(false);
				AudioClient.sInstance.stop();
				return true;
			// A refresh keeps a view the user made fullscreen by hand if it is still in use;
			// otherwise it falls back to the default view.
			case Messages.VISIO_UPDATE_VIDEO_PREVIEWS: // refresh video layout
				updateFullscreenVideos(getManuallyFullscreenVideo());
				updateSurfacesPositionsAndSizes();
				return true;
			case Messages.WEB_DISPLAY: {
				String url = message.getData().getString("url");
				return WebDialogFragment.showDialog(getSupportFragmentManager(), url);
			}
			// Setting mUncalled first keeps a pending hang-up timeout from disconnecting after the
			// call already ended.
			case Messages.VISIO_SESSION_CLOSED: // call ended
				mUncalled = true;
				AudioClient.sInstance.stop();
				setResult(RESULT_OK);
				finish();
				return true;
			case Messages.VISIO_SEND_IMAGE: {
				// The received image bytes are shown in the capture screen; its result comes back
				// through onCaptureActivityResultReceived.
				byte[] data = message.getData().getByteArray("data");
				startCaptureActivity(data);
			}
			return true;
		case Messages.VISIO_FLASH:
			// The checkboxes are set from what the actions return, so they show the real state
			// even when a message, not a tap, triggered them.
			mFlashButton.setChecked(toggleFlash());
			return true;
		case Messages.VISIO_SWITCH_CAMERA:
			mSwitchCameraButton.setChecked(switchCamera());
			return true;
		case Messages.VISIO_PHOTO:
			int wbId = message.getData().getInt("wbId");
			photo(wbId);
			return true;
		case Messages.VISIO_RESET:
			VisioClient.sInstance.cameraReset();
			return true;
		case Messages.VISIO_ZOOM:
			int zoom = message.getData().getInt("zoom");
			VisioClient.sInstance.zoom(zoom);
			return true;
		case Messages.VISIO_PICTURE_TAKEN:
			// message needed to clear progress dialog, after requesting autofocus event
			boolean result = message.getData().getBoolean("result");
			hideProgressDialog();
			if (!result) {
				Toast.makeText(this, R.string.autofocus_timeout, Toast.LENGTH_LONG).show();
			}
			return true;
		// Fallback armed by uncall(): disconnect only if neither an uncall response (VISIO_UNCALL) nor
		// a call-ended message has arrived within the delay.
		case Messages.MESSAGE_HANGUP_TIMEOUT:
			if (!mUncalled) {
				VisioClient.sInstance.disconnect(true);
				VisioClient.sInstance.destroy();
			}
			return true;
		// Example: with no dialog, (progress 0, total 5000) starts sending and shows a 5000-step
		// bar, (2500, 5000) moves the bar, and (5000, 5000) either dismisses it when the queue is
		// empty or handles the queued head photo.
		case Messages.VISIO_PROGRESS: { // photo sending progress
			Bundle bundle = message.getData();
			int size = bundle.getInt("progress");
			int total = bundle.getInt("total");
			if (mProgressDialog != null) {
				// A new zero progress with a known total while a dialog is open starts a fresh
				// bar, for the next queued photo.
				if (size == 0 && total > 0) {
					hideProgressDialog();
					showProgressDialog(total);
				} else if (total == size) {
					// This branch is also taken when both values are zero.
					if (mPhotosQueue.isEmpty()) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					} else if (total > 0) {
						Log.PhotoDetails photo = mPhotosQueue.get(0);
						// Compares the sent byte count with the stored size, which
						// writeCoordsToImage may have raised to the rewritten image length. Only
						// then is the file deleted and dequeued; otherwise the same head photo is
						// sent again.
						if (size >= photo.size) {
							Log.i("Same file size " + photo.size + " of " + photo);
							// sent, delete file
							File f = new File(photo.filename);
							if (!f.delete()) {
								Log.e("Unable to delete " + photo);
							}
							mPhotosQueue.remove(0);
							if (mPhotoButton != null) {
								mPhotoButton.setWaiting(!mPhotosQueue.isEmpty());
							}
						}
						// next one
						sendOfflinePhotoUsingWhiteboard(-1);
					}
				} else {
					mProgressDialog.setProgress(size);
				}
			} else if (total > 0) {
				VisioClient.sInstance.startSendingPhotos();
				showProgressDialog(total);
			} else {
				VisioClient.sInstance.stopSendingPhotos();
			}
			return true;
		}
		// Posted by the audio listener registered in onCreate.
		case Messages.MESSAGE_SHOW_SPEAKER: // audio started
			mShowSpeaker = true;
			updateSpeakerIcon();
			return true;
		case Messages.MESSAGE_HIDE_SPEAKER: // audio stopped
			mShowSpeaker = false;
			updateSpeakerIcon();
			return true;
		// The gallery button is never shown in cart mode.
		case Messages.MESSAGE_SHOW_PHOTOS: // show gallery button
			if (!Log.useCartMode) {
				mGalleryButton.setVisibility(View.VISIBLE);
			}
			return true;
		}
		Log.w("Message " + message.what + " not processed in CameraActivity");
		return false;
	}

	private void startCaptureActivity(byte[] data) {
		// The image bytes travel as an intent extra under the key "data".
		Intent captureActivity = new Intent(this, CaptureActivity.class);
		captureActivity.putExtra("data", data);
		mCaptureActivityResultLauncher.launch(captureActivity);
	}

	private void onCaptureActivityResultReceived(ActivityResult result) {
		// Sending the batch from the capture screen hangs up the call.
		if (result.getResultCode() == CaptureActivity.RESULT_SEND_BATCH)
		{
			uncall();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.w("onRequestPermissionsResult in CameraActivity");
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// On finger up, the input view wins over outputs, and among outputs the lowest position
		// wins; the hit view gets a click as if tapped directly.
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			int x = (int) motionEvent.getX();
			int y = (int) motionEvent.getY();
			CroppedView button = mInputView.isInside(x, y) ? mInputView : null;
			for (int i = 0; i < 4; i++) {
				if (mOutputViews[i].isInside(x, y) && button == null) {
					button = mOutputViews[i];
				}
			}
			if (button != null) {
				button.performClick();
				return true;
			}
		}
		return super.onTouchEvent(motionEvent);
	}

	@Override
	public void onClick(View view) {
		// Any other view, such as a video view, takes a photo only when click-on-screen photos are
		// enabled.
		if (view == mPhotoButton) {
			photo(0);
		} else if (view == mSwitchCameraButton) {
			switchCamera();
		} else if (view == mFlashButton) {
			toggleFlash();
		} else if (view == mSpeakerButton) {
			AudioClient.sInstance.setSpeakerEnabled(mSpeakerButton.isChecked());
		} else if (view == mGalleryButton) {
			startActivity(new Intent(this, GalleryActivity.class));
		} else if (Log.useClickOnScreenPhoto) {
			// Click on screen
			photo(0);
		}
	}

	/**
	 * hang up call or disconnect
	 */
	public boolean uncall() {
		// The request is sent without waiting for an answer; the delayed message then disconnects
		// and destroys the client if neither an uncall response nor session close arrives within
		// 10 seconds.
		VisioClient.sInstance.uncall(false);
		// disconnect anyway if the call is not ended within 10 seconds
		mHandler.sendEmptyMessageDelayed(Messages.MESSAGE_HANGUP_TIMEOUT, 10 * 1000);
		return true;
	}

	@Override
	public boolean onLongClick(View view) {
		// When an email is due, the current batch is deleted before hanging up, so those photos
		// are discarded.
		if (view == mHangUpButton) {
			if (WebClient.sInstance.mustSendEmail()) {
				// delete current batch
				Log.deleteBatch(WebClient.sInstance.getCurrentBatch());
				Log.i("Click on hang up button, deleting current batch " + WebClient.sInstance.getCurrentBatch());
			}
			return uncall();
		} else if (view == mInputView) {
			// A long click toggles that view: going fullscreen marks it as manual, while leaving
			// fullscreen clears manual state and restores the default view; the layout is then
			// recomputed.
			boolean fullscreen = mInputView.isFullscreen();
			updateManuallyVideos(mInputView, !fullscreen);
			updateFullscreenVideos(fullscreen ? getDefaultFullscreenVideo() : mInputView);
			updateSurfacesPositionsAndSizes();
			return true;
		} else {
			for (int i = 0; i < 4; i++) {
				if (view == mOutputViews[i]) {
					boolean fullscreen = mOutputViews[i].isFullscreen();
					updateManuallyVideos(mOutputViews[i], !fullscreen);
					updateFullscreenVideos(fullscreen ? getDefaultFullscreenVideo() : mOutputViews[i]);
					updateSurfacesPositionsAndSizes();
					return true;
				}
			}
		}
		Log.w("No button");
		return false;
	}

	public void showProgressDialog(int max) {
		Log.d("showProgressDialog");
		// An existing dialog is reused and reconfigured. A max of zero gives an indeterminate
		// spinner with the taking-photo text, while any other max gives a horizontal bar. The
		// dialog cannot be cancelled by the user.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setProgressStyle(max == 0 ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIndeterminate(max == 0);
		mProgressDialog.setMessage(getString(max == 0 ? R.string.taking_photo : R.string.sending_photo));
		mProgressDialog.setMax(max);
		mProgressDialog.show();
	}

	public void hideProgressDialog() {
		Log.d("hideProgressDialog");
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public boolean sendOfflinePhotoUsingWhiteboard(int wbId) {
		// Sends only the head of the queue and leaves it queued; VISIO_PROGRESS removes it after a
		// full send. If the file cannot be read, nothing is sent, and true is still returned.
		if (mPhotosQueue.isEmpty()) {
			return true;
		}
		Log.PhotoDetails photo = mPhotosQueue.get(0);
		byte[] bytes = Utils.getFileContent(photo.filename);
		if (bytes != null) {
			if (Log.useGps && WebClient.sInstance.shouldPutCoordsInImage()) {
				bytes = writeCoordsToImage(bytes, photo);
			}
			VisioClient.sInstance.sendImageByWhiteboard(bytes, wbId);
		}
		return true;
	}

	private byte[] writeCoordsToImage(byte[] bytes, Log.PhotoDetails photo) {
		// The sidecar file named after the photo plus ".txt" holds key=value pairs joined by '&'.
		// For example, "lat=1.5&long=2&time=3" gives lat "1.5", lng "2" and time "3". A pair
		// without exactly one '=' and unknown keys are skipped, and a missing sidecar returns the
		// bytes unchanged.
		byte[] coordsContent = Utils.getFileContent(photo.filename + ".txt");
		if (coordsContent != null) {
			String coordsString = new String(coordsContent, StandardCharsets.UTF_8);
			String[] pairs = coordsString.split("&");
			String lat = null, lng = null, time = null;
			for (String pair : pairs) {
				String[] keyValue = pair.split("=");
				if (keyValue.length != 2) {
					continue;
				}
				String value = keyValue[1];
				switch (keyValue[0]) {
					case "lat":
						lat = value;
						break;
					case "long":
						lng = value;
						break;
					case "time":
						time = value;
						break;
				}
			}
			byte[] imageBytes = Utils.writeCoordinatesToImage(this, bytes, lat, lng, time);
			if (imageBytes != null) {
				bytes = imageBytes;
				// The new length is kept so the full-send check in VISIO_PROGRESS compares against
				// the bytes actually sent.
				photo.size = bytes.length;
			}
		}
		return bytes;
	}

	/**
	 * take/send a photo
	 */
	public boolean photo(int wbId) {
		// Refuses while a photo is being taken or sent, so taps during a send do not start a
		// second one.
		if (VisioClient.sInstance.isTakingOrSendingPhotos()) {
			return false;
		}
		// online?
		if (mPhotosQueue.isEmpty()) {
			// take and send photo
			showProgressDialog(0);
			// The spinner is hidden later by VISIO_PICTURE_TAKEN, or right away if the request
			// could not start.
			if (VisioClient.sInstance.photo(wbId)) {
				return true;
			}
			hideProgressDialog();
			return false;
		}
		// offline
		return sendOfflinePhotoUsingWhiteboard(wbId);
	}

	protected boolean toggleFlash() {
		// Returns the new flash state, or false when there is no camera info or no flash, leaving
		// the flash untouched.
		boolean flash = false;
		CameraWrapper.CameraInfo cameraInfo = CameraWrapper.sInstance.getCameraInfo();
		if (cameraInfo != null && cameraInfo.flashSupported) {
			flash = !CameraWrapper.sInstance.getFlash();
			CameraWrapper.sInstance.setFlash(flash);
		}
		return flash;
	}

	/**
	 * Returns the new camera-switch checkbox state, true for a front camera.
	 */
	protected boolean switchCamera() {
		// Picks the first camera by index whose id differs from the current one, closes the
		// current camera, sets the new id and sets it up, then recomputes the layout and flash
		// button. With one camera or none it returns false.
		int camerasNumber = CameraWrapper.sInstance.getCamerasNumber();
		if (camerasNumber > 1) {
			String currentCamera = CameraWrapper.sInstance.getCameraId();
			String nextCamera = null;
			CameraWrapper.CameraInfo nextCameraInfo = null;
			boolean frontCamera = false;
			// first available camera other than the current one
			for (int i = 0; i < camerasNumber; i++) {
				nextCameraInfo = CameraWrapper.sInstance.getCameraInfo(i);
				if (nextCameraInfo != null && !nextCameraInfo.id.equals(currentCamera)) {
					nextCamera = nextCameraInfo.id;
					frontCamera = nextCameraInfo.location == CameraWrapper.CAMERA_LOCATION_FRONT;
					break;
				}
			}
			if (nextCamera != null) {
				int maxVideos = Log.useCartMode ? 0 : VisioClientNative.sInstance.getMaxVideos();
				// The sent video goes fullscreen for a back camera, or when no remote video
				// can be shown (always the case in cart mode).
				sSentVideoFullscreen = (nextCameraInfo.location == CameraWrapper.CAMERA_LOCATION_BACK || maxVideos == 0);
				// The camera is closed before the id changes, so setupCamera opens the newly
				// chosen one.
				CameraWrapper.sInstance.closeCamera();
				CameraWrapper.sInstance.setCameraId(nextCamera);
				VisioClient.sInstance.setupCamera();
				updateFullscreenVideos(getDefaultFullscreenVideo());
				updateSurfacesPositionsAndSizes();
				mFlashButton.setVisibility(nextCameraInfo.flashSupported ? View.VISIBLE : View.GONE);
				return frontCamera;
			}
			// Reached when no other camera id was found, even though more than one camera was
			// reported.
			return true;
		}
		return false;
	}

	protected boolean isFrontCameraUsed() {
		// False when there is no camera info yet.
		CameraWrapper.CameraInfo cameraInfo = CameraWrapper.sInstance.getCameraInfo();
		return cameraInfo != null && cameraInfo.location == CameraWrapper.CAMERA_LOCATION_FRONT;
	}

	public static void setCanHangUp(boolean canHangUp) {
		CameraActivity.sCanHangUp = canHangUp;
	}

	public void updateSpeakerIcon() {
		// The checkbox follows AudioClient's speaker state; visibility follows mShowSpeaker, so
		// the toggle appears only while audio runs.
		if (mSpeakerButton == null) {
			return;
		}
		mSpeakerButton.setChecked(AudioClient.sInstance.isSpeakerEnabled());
		mSpeakerButton.setVisibility(mShowSpeaker ? View.VISIBLE : View.GONE);
	}

	/**
	 * GPS callbacks are required by the listener interface but change nothing on this screen.
	 */
	@Override
	public void onGpsUnchanged() {}

	@Override
	public void onGpsEnabled(boolean enabled) {}

	// -------- DISPLAY --------

	private void updateManuallyVideos(CroppedView videoView, boolean manually) {
		// At most one view is marked manual: the given view when manually is true, or none when it
		// is false.
		if (mInputView != null) {
			mInputView.setManually(videoView == mInputView && manually);
		}
		for (int i = 0; i < 4; i++) {
			if (mOutputViews[i] != null) {
				mOutputViews[i].setManually(videoView == mOutputViews[i] && manually);
			}
		}
	}

	private void updateFullscreenVideos(CroppedView videoView) {
		// A null argument means no chosen view; a single used output is then made fullscreen
		// anyway. For example, with only position 2 used, output 2 goes fullscreen. Unused outputs
		// are never fullscreen.
		if (mInputView != null) {
			mInputView.setFullscreen(videoView == mInputView);
		}
		VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
		int codecCount = videoCodec.getUsedVideoCount();
		for (int i = 0; i < 4; i++) {
			boolean used = videoCodec.isUsed(i);
			if (mOutputViews[i] != null) {
				mOutputViews[i].setFullscreen(used && (videoView == mOutputViews[i] || (videoView == null && codecCount == 1)));
			}
		}
	}

	private CroppedView getManuallyFullscreenVideo() {
		// A manual fullscreen output counts only while its codec position is still used; otherwise
		// the default choice is returned.
		if (mInputView.isFullscreen() && mInputView.isManually()) {
			return mInputView;
		}
		VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
		for (int i = 0; i < 4; i++) {
			if (mOutputViews[i] != null && videoCodec.isUsed(i) && mOutputViews[i].isFullscreen() && mOutputViews[i].isManually()) {
				return mOutputViews[i];
			}
		}
		return getDefaultFullscreenVideo();
	}

	private CroppedView getDefaultFullscreenVideo() {
		// Returns the input view for a sent-video fullscreen with a non-front camera, or when
		// offline. Otherwise it returns the only used output, or null when zero or several outputs
		// are used.
		if ((sSentVideoFullscreen && !isFrontCameraUsed()) || sOfflineMode) {
			return mInputView;
		}
		VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
		int codecCount = videoCodec.getUsedVideoCount();
		if (codecCount == 1) {
			int firstPos = videoCodec.getFirstUsedPos();
			if (firstPos > -1) {
				return mOutputViews[firstPos];
			}
		}
		return null;
	}

	private void updateSurfacesPositionsAndSizes() {
		// get dimensions
		if (mScreenWidth == -1) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			mScreenWidth = displayMetrics.widthPixels;
			mScreenHeight = displayMetrics.heightPixels;
		}
		VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
		int codecCount = videoCodec.getUsedVideoCount();
		int videoWidth = 4, videoHeight = 3; // 4:3 ratio by default
		if (videoCodec.getParametersInput() != null) {
			videoWidth = videoCodec.getParametersInput().getWidth();
			videoHeight = videoCodec.getParametersInput().getHeight();
		}
		// computed sizes for outputs
		float videoRatio = (float) videoWidth / (float) videoHeight;
		// A camera ratio of zero falls back to the codec ratio.
		float cameraVideoRatio = CameraWrapper.sInstance.getVideoAspectRatio();
		//TODO: check aspect ratio here... Width/Height or Height/Width ?
		if (cameraVideoRatio == 0) {
			cameraVideoRatio = videoRatio;
		}
		mInputView.setVideoRatio(cameraVideoRatio);
		LayoutParams inputLayoutParams;
		int leftMargin, topMargin, inputViewWidth, inputViewHeight;
		// side views take a quarter of the screen height
		int smallViewHeight = mScreenHeight / 4;
		// Example: a 1920x1080 screen with a 640x320 video gives ratio 2, side views 540x270, and
		// a main area of 1380x690.
		int smallViewWidth = (int) (smallViewHeight * videoRatio);
		int videoViewWidth = mScreenWidth - smallViewWidth;
		int videoViewHeight = (int) (videoViewWidth / videoRatio);
		// A fullscreen input fills the parent when no output is used; otherwise it takes the main
		// area. A non-fullscreen input takes the bottom cell of the side column, at (1380, 810) in
		// the example.
		if (mInputView.isFullscreen()) {
			leftMargin = 0;
			topMargin = 0;
			inputViewWidth = codecCount == 0 ? LayoutParams.MATCH_PARENT : videoViewWidth;
			inputViewHeight = codecCount == 0 ? LayoutParams.MATCH_PARENT : videoViewHeight;
		} else {
			leftMargin = videoViewWidth;
			topMargin = mScreenHeight - smallViewHeight;
			inputViewWidth = smallViewWidth;
			inputViewHeight = smallViewHeight;
		}
		// Visibility is read before the layout change and reapplied after, with hidden input kept
		// INVISIBLE so it keeps its place.
		boolean inputViewVisible = mInputView.isVisible();
		inputLayoutParams = (LayoutParams) mInputView.getLayoutParams();
		inputLayoutParams.alignWithParent = true;
		inputLayoutParams.leftMargin = leftMargin;
		inputLayoutParams.topMargin = topMargin;
		inputLayoutParams.width = inputViewWidth;
		inputLayoutParams.height = inputViewHeight;
		mInputView.setLayoutParams(inputLayoutParams);
		mInputView.setOriginalRect(leftMargin, topMargin, inputViewWidth, inputViewHeight);
		mInputView.setVisibility(inputViewVisible ? View.VISIBLE : View.INVISIBLE);
		// if any output is fullscreen
		boolean hasFullscreenSurface = false;
		// Any fullscreen output switches the layout to main area plus side column, like a
		// fullscreen input.
		for (int i = 0; i < 4; i++) {
			if (mOutputViews[i].isFullscreen()) {
				hasFullscreenSurface = true;
				break;
			}
		}
		// subviews
		int outputViewsOffset = 0; // index of the next side view
		// Counts used positions below i, so grid slots follow the order of used outputs, not raw
		// positions.
		int codecUsedOffset = 0;
		for (int i = 0; i < 4; i++) {
			boolean used = videoCodec.isUsed(i);
			if (mOutputSurfaceViews[i] != null) { // activity contents ready
				mOutputViews[i].setVideoRatio(videoRatio);
				boolean usedAndVisible = used && mOutputViews[i].isVisible();
				int outputViewWidth, outputViewHeight;
				// In the main-plus-column layout, the fullscreen output fills the main area and
				// every other output is stacked down the side column. For example, 540x270 views
				// sit at tops 0, 270 and 540.
				if (mInputView.isFullscreen() || hasFullscreenSurface || codecCount == 1) {
					if (mOutputViews[i].isFullscreen()) {
						leftMargin = 0;
						topMargin = 0;
						outputViewWidth = videoViewWidth;
						outputViewHeight = videoViewHeight;
					} else {
						leftMargin = videoViewWidth;
						topMargin = smallViewHeight * outputViewsOffset++;
						outputViewWidth = smallViewWidth;
						outputViewHeight = smallViewHeight;
					}
				} else if (codecCount == 2) {
					// Two outputs split the main area side by side; in the example each is
					// 690x345, at left 0 and 690.
					leftMargin = codecUsedOffset == 0 ? 0 : videoViewWidth / 2;
					topMargin = 0;
					outputViewWidth = videoViewWidth / 2;
					outputViewHeight = (int) (outputViewWidth / videoRatio);
				} else if (codecCount == 3) {
					// With three outputs, the first two sit side by side on top and the third is
					// centred below. In the example each is 690x345, and the third is at (345,
					// 345).
					outputViewHeight = videoViewHeight / 2;
					outputViewWidth = (int) (outputViewHeight * videoRatio);
					if (codecUsedOffset == 0) {
						leftMargin = 0;
						topMargin = 0;
					} else if (codecUsedOffset == 1) {
						leftMargin = outputViewWidth;
						topMargin = 0;
					} else {
						leftMargin = (videoViewWidth - outputViewWidth) / 2;
						topMargin = outputViewHeight;
					}
				} else if (codecCount == 4) {
					// Four outputs form a 2x2 grid, filled row by row from the used-output order.
					outputViewHeight = videoViewHeight / 2;
					outputViewWidth = (int) (outputViewHeight * videoRatio);
					leftMargin = codecUsedOffset % 2 == 0 ? 0 : outputViewWidth;
					topMargin = codecUsedOffset / 2 == 0 ? 0 : outputViewHeight;
				} else {
					// No layout applies with zero used outputs, so the view gets an empty
					// rectangle; a count above four is logged.
					leftMargin = 0;
					topMargin = 0;
					outputViewWidth = 0;
					outputViewHeight = 0;
					if (codecCount > 0) {
						Log.e("Shouldn't go there, used count " + codecCount + ", pos " + i);
					}
				}
				LayoutParams outViewLayoutParams = (LayoutParams) mOutputViews[i].getLayoutParams();
				outViewLayoutParams.alignWithParent = true;
				// Unused or hidden outputs get zero size, but their computed rectangle is still
				// recorded by setOriginalRect below.
				if (usedAndVisible) {
					outViewLayoutParams.leftMargin = leftMargin;
					outViewLayoutParams.topMargin = topMargin;
					outViewLayoutParams.width = outputViewWidth;
					outViewLayoutParams.height = outputViewHeight;
				} else {
					outViewLayoutParams.width = 0;
					outViewLayoutParams.height = 0;
				}
				mOutputViews[i].setOriginalRect(leftMargin, topMargin, outputViewWidth, outputViewHeight);
				mOutputViews[i].setLayoutParams(outViewLayoutParams);
			}
			// Counted for every position, even when its surface view is missing, so later used
			// outputs keep their slots.
			if (used) {
				codecUsedOffset++;
			}
		}
	}

	/**
	 * Ties the codec for one output position to that position's surface, attaching it when the
	 * surface is created and detaching it when the surface is destroyed, so decoding only targets
	 * a live surface.
	 */
	private static class OutputSurfaceCallback implements SurfaceHolder.Callback {
		private final int mPos;

		OutputSurfaceCallback(int pos) {
			mPos = pos;
		}

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			VisioClient.sInstance.attachCodec(mPos, surfaceHolder);
			Log.d("Surface created output " + mPos);
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			Log.d("Surface changed output " + mPos + " (" + width + "x" + height + ")");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			VisioClient.sInstance.detachCodec(mPos);
			Log.d("Surface destroyed output " + mPos);
		}
	}
}
