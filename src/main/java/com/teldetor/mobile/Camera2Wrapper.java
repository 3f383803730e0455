/*
 * Drives an Android camera through the camera2 API for the CameraWrapper interface. It lists
 * usable cameras, opens one, sends preview frames to mCallback as packed byte arrays, and takes
 * JPEG stills. initCamera fills mCamerasInfo, and openCamera picks sizes, builds both ImageReaders
 * and opens the device asynchronously. startPreview must come after the onCameraOpened callback;
 * it builds the session, whose onConfigured starts the repeating request. takePhoto runs
 * lockFocus, then the AF/AE state machine in mVideoCaptureCallback, then captureStillPicture and
 * finally unlockFocus, all sharing mState and mPreviewRequestBuilder. Camera callbacks and reader
 * listeners run on mBackgroundHandler.
 */
package com.teldetor.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Camera2Wrapper extends CameraWrapper.Common implements CameraWrapper.Interface {
	/**
	 * Steps of the still-capture sequence held in mState. The process method in
	 * mVideoCaptureCallback reads them to choose the next step, and setFlash acts only while the
	 * state is STATE_PREVIEW.
	 */
	private static final int STATE_PREVIEW = 0;
	private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

	/**
	 * Set only in onOpened and cleared on disconnect, error or close; startPreview, onConfigured
	 * and captureStillPicture all treat null as no open device.
	 */
	private CameraDevice				mCameraDevice;
	private CameraCaptureSession		mCaptureSession;
	/**
	 * Built in startPreview and reused by lockFocus, runPrecaptureSequence, unlockFocus, setFlash
	 * and the zoom methods. A trigger set on it stays in every later build until unlockFocus puts
	 * it back to IDLE.
	 */
	private CaptureRequest.Builder		mPreviewRequestBuilder;
	/**
	 * Snapshot of the builder taken in onConfigured and setFlash, when no AF or precapture trigger
	 * is set, so unlockFocus can restart plain preview from it.
	 */
	private CaptureRequest				mPreviewRequest;

	/**
	 * Both readers are created with maxImages 1, so each listener must close the image it acquires
	 * before another can be delivered.
	 */
	private ImageReader					mImageReaderPreview;
	private ImageReader					mImageReaderPhoto;
	private boolean						mFlashEnabled = false;
	/**
	 * Reset by startPreview and stopPreview so that onVideoStarted fires once, on the first frame
	 * of each preview run.
	 */
	private boolean						mVideoStarted = false;

	private int							mState = STATE_PREVIEW;
	/**
	 * One permit guards opening and closing. openCamera takes it before manager.openCamera and
	 * each mStateCallback method gives it back, so closeCamera blocks until a pending open has
	 * reported.
	 */
	private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

	private final CameraCaptureSession.CaptureCallback mVideoCaptureCallback = new CameraCaptureSession.CaptureCallback() {
		// Advances the still-capture sequence on each partial or full result. A state whose
		// condition is not yet met does nothing, and the repeating preview keeps delivering
		// results until the condition holds. STATE_PICTURE_TAKEN has no case, so results are
		// ignored until unlockFocus sets STATE_PREVIEW.
		private void process(CaptureResult result) {
			switch (mState) {
				case STATE_PREVIEW:
					// We have nothing to do when the camera preview is working normally.
					break;
				case STATE_WAITING_LOCK: {
					Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
					Log.i("STATE_WAITING_LOCK AF: " + afState);
					// A device without autofocus reports no AF state, so the still is taken at
					// once. As below, the state changes first, so later results issue no other
					// capture.
					if (afState == null) {
						mState = STATE_PICTURE_TAKEN;
						captureStillPicture();
					} else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
						// CONTROL_AE_STATE can be null on some devices
						Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
						Log.i("STATE_WAITING_LOCK AE: " + aeState);
						// If exposure has settled or is not reported, the still is taken now.
						// Otherwise AE precapture metering starts and the machine moves to
						// STATE_WAITING_PRECAPTURE.
						if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
							mState = STATE_PICTURE_TAKEN;
							captureStillPicture();
						}
						else
						{
							runPrecaptureSequence();
						}
					}
					break;
				}
				case STATE_WAITING_PRECAPTURE: {
					// CONTROL_AE_STATE can be null on some devices
					Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
					Log.i("STATE_WAITING_PRECAPTURE AE: " + aeState);

					// Waits until AE reports that precapture has begun, that flash is required, or
					// no state at all. The FLASH_REQUIRED constant comes from CameraMetadata,
					// which CaptureRequest and CaptureResult share, so naming it through
					// CaptureRequest gives the same value.
					if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
						mState = STATE_WAITING_NON_PRECAPTURE;
					}
					break;
				}
				case STATE_WAITING_NON_PRECAPTURE: {
					// CONTROL_AE_STATE can be null on some devices
					Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
					Log.i("STATE_WAITING_NON_PRECAPTURE AE: " + aeState);

					// Any AE state other than PRECAPTURE, for example CONVERGED or FLASH_REQUIRED,
					// means the metering run has ended, so the still is captured.
					if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
						mState = STATE_PICTURE_TAKEN;
						captureStillPicture();
					}
					break;
				}
			}
		}

		// Partial results also go to process, so an AF or AE state carried early can advance the
		// sequence before the full result arrives.
		@Override
		public void onCaptureProgressed(CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
			process(partialResult);
		}

		@Override
		public void onCaptureCompleted(CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
			process(result);
		}
	};

	private final CameraCaptureSession.CaptureCallback mPhotoCaptureCallback = new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
			// Runs when the still request completes; the JPEG itself arrives separately through
			// the mImageReaderPhoto listener.
			unlockFocus();
		}
	};

	private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			// The permit is released on every outcome (opened, disconnected, error) so a waiting
			// closeCamera or a later openCamera is not left blocked.
			mCameraOpenCloseLock.release();
			mCameraDevice = camera;

			if (mCallback != null)
				mCallback.onCameraOpened();
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			mCameraOpenCloseLock.release();
			// Clearing the field makes startPreview and captureStillPicture refuse to use the lost
			// device.
			camera.close();
			mCameraDevice = null;
			if (mCallback != null)
				mCallback.onCameraClosed();
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			mCameraOpenCloseLock.release();
			camera.close();
			mCameraDevice = null;
			if (mCallback != null)
				mCallback.onCameraClosed();
		}
	};

	private final CameraCaptureSession.StateCallback mPreviewStateCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(CameraCaptureSession session) {
			Log.i("onConfigured");
			// The device may have closed while the session was being configured; in that case the
			// session is left unused.
			if (mCameraDevice == null) {
				return;
			}

			// When the session is ready, we start displaying the preview.
			mCaptureSession = session;

			try {
				// Finally, we start displaying the camera preview.
				setCaptureRequestBuilderParametersForVideo(mPreviewRequestBuilder);
				mPreviewRequest = mPreviewRequestBuilder.build();
				mCaptureSession.setRepeatingRequest(mPreviewRequest, mVideoCaptureCallback, mBackgroundHandler);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onConfigureFailed(@NonNull CameraCaptureSession session) {
			Log.e("Preview configure failed");
		}

		@Override
		public void onReady(@NonNull CameraCaptureSession session) {
			Log.d("onReady");
		}

		@Override
		public void onClosed(@NonNull CameraCaptureSession session) {
			Log.d("onClosed");
		}
	};

	Camera2Wrapper() {}

	/**
	 * Builds mCamerasInfo from the camera ids and returns true when at least one camera qualified.
	 * A camera is skipped when it has no stream configuration map or offers neither YUV_420_888
	 * nor YV12. A CameraAccessException stops the scan and returns false, but cameras already
	 * added stay in the list.
	 */
	boolean initCamera() {
		if (!mCamerasInfo.isEmpty())
			return true; // Really ugly patch, we should never call it twice!

		CameraManager manager;
		try {
			manager = (CameraManager) mContext.get().getSystemService(Context.CAMERA_SERVICE);
			if (manager == null)
				return false;

			for (String cameraId : manager.getCameraIdList()) {
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				if (map == null)
					continue;

				CameraWrapper.CameraInfo cameraInfo = new CameraWrapper.CameraInfo();
				cameraInfo.id = cameraId;

				Log.i("Camera: " + cameraInfo.id);

				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				if (facing != null) {
					if (facing == CameraCharacteristics.LENS_FACING_BACK)
						cameraInfo.location = CameraWrapper.CAMERA_LOCATION_BACK;
					else if (facing == CameraCharacteristics.LENS_FACING_FRONT)
						cameraInfo.location = CameraWrapper.CAMERA_LOCATION_FRONT;
					else if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL)
						cameraInfo.location = CameraWrapper.CAMERA_LOCATION_EXTERNAL;
				}

				Log.i("Location: " + cameraInfo.location);

				Float minFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
				Integer maxOutputs = characteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC);
				Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
				Boolean flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				Integer deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
				cameraInfo.zoomMin = 1.0f;
				// A missing max digital zoom gives zoomMax 0, so zoomSupported is false. A value
				// of 4.0 gives a range from 1.0 to 4.0.
				cameraInfo.zoomMax = maxDigitalZoom != null ? maxDigitalZoom : 0.0f;
				cameraInfo.zoomSupported = (cameraInfo.zoomMax > cameraInfo.zoomMin);
				cameraInfo.flashSupported = flashSupported != null ? flashSupported : false;
				// A missing hardware level counts as LIMITED, which keeps the camera off the
				// LEGACY paths in startPreview and the warning below.
				cameraInfo.deviceLevel = deviceLevel != null ? deviceLevel : CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
				cameraInfo.maxOutputs = maxOutputs != null ? maxOutputs : 0;

				Log.i("MaxZoom: " + cameraInfo.zoomMax);
				Log.i("DeviceLevel: " + cameraInfo.deviceLevel);
				Log.i("MaxOutputs: " + cameraInfo.maxOutputs);

				// YUV_420_888 is taken whenever it is listed. YV12 is taken only while YUV_420_888
				// has not been seen, and a later YUV_420_888 still replaces it.
				for (int format : map.getOutputFormats()) {
					Log.i("SupportedPreviewFormat: " + CameraWrapper.cameraFormatIdToString(format));
					if (format == ImageFormat.YUV_420_888)
						cameraInfo.previewFormat = format;
					else if (format == ImageFormat.YV12 && cameraInfo.previewFormat != ImageFormat.YUV_420_888)
						cameraInfo.previewFormat = format;
				}
				// A previewFormat still at 0 here means neither format was found.
				if (cameraInfo.previewFormat == 0) {
					Log.e("Camera2 " + cameraId + " doesn't support" + " YUV_420_888 neither YV12");
					continue;
				}
				Log.i("PreviewFormat: " + CameraWrapper.cameraFormatIdToString(cameraInfo.previewFormat));

				// The display and reader size lists are filled separately, because the sizes
				// allowed for a SurfaceHolder output and for the chosen reader format can differ.
				Utils.toCameraSizeList(cameraInfo.surfaceSizes, map.getOutputSizes(SurfaceHolder.class));
				Utils.toCameraSizeList(cameraInfo.previewSizes, map.getOutputSizes(cameraInfo.previewFormat));

				cameraInfo.videoAspectRatio = 0.75f; // Should we return the actual aspect ratio?
				List<Float> aspectRatios = new ArrayList<>();
				for (CameraWrapper.Size size : cameraInfo.previewSizes) {
					// The ratio is height over width. For example, 1280x960 gives 0.75, which
					// equals the default videoAspectRatio.
					float ratio = (float) size.height / (float) size.width;
					if (!aspectRatios.contains(ratio))
						aspectRatios.add(ratio);
					Log.i("SupportedPreviewSize: " + size.width + "x" + size.height + " ratio: " + ratio);

					// Only a square 1392x1392 size switches the video aspect ratio to 1.0.
					if (size.width == 1392 && size.width == size.height) {
						// Seems like this camera uses a 1:1 aspect ratio
						cameraInfo.videoAspectRatio = 1.0f;
						Log.w("This camera is using an 1:1 aspect ratio");
					}
				}

				// JPEG sizes at least MAX_PHOTO_WIDTH by MAX_PHOTO_HEIGHT are collected. Among
				// smaller sizes the largest is tracked, and a size replaces it only when both
				// sides are strictly bigger. For example, 1920x1080 replaces 1280x720, but
				// 2000x1000 does not replace 1920x1080.
				CameraWrapper.Size largest = null;
				Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
				if (sizes != null) {
					for (Size size : sizes) {
						if (size.getWidth() >= VisioParameters.MAX_PHOTO_WIDTH && size.getHeight() >= VisioParameters.MAX_PHOTO_HEIGHT) {
							cameraInfo.photoSizes.add(new CameraWrapper.Size(size.getWidth(), size.getHeight()));
						} else {
							if (largest == null || (size.getWidth() > largest.width && size.getHeight() > largest.height))
								largest = new CameraWrapper.Size(size.getWidth(), size.getHeight());
						}
					}
					// The largest smaller size is used only when no size met the bounds; otherwise
					// the list is sorted. openCamera takes entry 0.
					if (cameraInfo.photoSizes.size() < 1 && largest != null) {
						cameraInfo.photoSizes.add(largest);
					} else {
						Collections.sort(cameraInfo.photoSizes);
					}
				}

				mCamerasInfo.add(cameraInfo);

				if (cameraInfo.deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
					Log.w("Camera2 #" + cameraInfo.id + " is a legacy device, some features may be not implemented!");
			}
			// Returns true only if some camera qualified during this scan.
			return !mCamerasInfo.isEmpty();
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Needs CAMERA permission and a prior initCamera for mCameraId. It returns true once the open
	 * request is accepted; the device becomes usable only when onOpened later calls
	 * onCameraOpened.
	 */
	@SuppressWarnings("MissingPermission")
	@RequiresPermission(Manifest.permission.CAMERA)
	@Override
	public boolean openCamera(VisioParameters sizeParameter, VisioParameters outputParameters) {
		if (ContextCompat.checkSelfPermission(mContext.get(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		CameraManager manager = (CameraManager) mContext.get().getSystemService(Context.CAMERA_SERVICE);
		if (manager == null) {
			Log.e("Unable to get camera service");
			return false;
		}

		try {
			CameraWrapper.CameraInfo info = getCameraInfo(mCameraId);
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (map == null)
				return false;

			// Entry 0 of photoSizes and of the compatible preview list are the sizes chosen by
			// initCamera and getCompatiblePreviewSizes.
			final CameraWrapper.Size photoSize = info.photoSizes.get(0);
			Log.i("PictureSize: " + photoSize);
			final CameraWrapper.Size previewSize = CameraWrapper.getCompatiblePreviewSizes(info, sizeParameter).get(0);

			Log.i("PreviewSize: " + previewSize);
			// Reports the chosen preview size and format back to the caller before any frame is
			// delivered.
			outputParameters.setWidth(previewSize.width);
			outputParameters.setHeight(previewSize.height);
			Log.i("PreviewFormat: "+ CameraWrapper.cameraFormatIdToString(info.previewFormat));
			outputParameters.setCameraFormat(VisioParameters.convertCameraToVideoFormat(info.previewFormat));

			mImageReaderPhoto = ImageReader.newInstance(photoSize.width, photoSize.height, ImageFormat.JPEG, 1);
			// Copies plane 0, which holds the whole JPEG, into a new array for each picture, so
			// the callback may keep it. Closing the image frees the reader's single slot.
			mImageReaderPhoto.setOnImageAvailableListener(imageReader -> {
				Image image = imageReader.acquireNextImage();
				if (image == null)
				    return;

				if (mCallback != null) {
					ByteBuffer buffer = image.getPlanes()[0].getBuffer();
					byte[] bytes = new byte[buffer.remaining()];
					buffer.get(bytes, 0, bytes.length);
					mCallback.onPictureReceived(bytes);
				}

				image.close();
			}, mBackgroundHandler);

			mImageReaderPreview = ImageReader.newInstance(previewSize.width, previewSize.height, info.previewFormat, 1);
			// Frames are handed over as the shared mPreviewBuffer, which the next frame
			// overwrites. The callback must therefore consume or copy the data before it returns.
			mImageReaderPreview.setOnImageAvailableListener(imageReader -> {
                Image image = imageReader.acquireNextImage();
                if (image == null)
                    return;

                if (!mVideoStarted) {
                    mVideoStarted = true;
                    if (mCallback != null)
                        mCallback.onVideoStarted();
                }

                if (mCallback != null) {
                    mCallback.onVideoReceived(getDataFromImage2(image));
                }
                image.close();
            }, mBackgroundHandler);

			// Waits at most 2.5 seconds for an earlier open or close to finish, then fails with a
			// RuntimeException.
			if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
				throw new RuntimeException("Time out waiting to lock camera opening.");
			}
			try {
				// On success the permit stays taken until one of the mStateCallback methods
				// releases it.
				manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
			} catch (CameraAccessException e) {
				// No callback will come: the permit is given back and the readers closed.
				mCameraOpenCloseLock.release();
				// closeCamera takes the permit just given back and closes the readers built above.
				// The rethrow is then caught below, logged, and the method returns false.
				closeCamera();
				throw e;
			}
			Log.i("Camera opened");
			return true;
		} catch (CameraAccessException e) {
			Log.e(e);
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
		} catch (NullPointerException e) {
			// Currently an NPE is thrown when the Camera2API is used but not supported on the
			// device this code runs.
			Log.e("Camera2 not supported by current device");
		}
		return false;
	}

	/**
	 * Blocks on the semaphore until any pending open has reported. It then closes the session
	 * before the device, and the readers last.
	 */
	@Override
	public void closeCamera() {
		try {
			mCameraOpenCloseLock.acquire();
			if (null != mCaptureSession) {
				mCaptureSession.close();
				mCaptureSession = null;
			}
			if (null != mCameraDevice) {
				mCameraDevice.close();
				mCameraDevice = null;
			}
			if (null != mImageReaderPreview) {
				mImageReaderPreview.close();
				mImageReaderPreview = null;
			}
			if (null != mImageReaderPhoto) {
				mImageReaderPhoto.close();
				mImageReaderPhoto = null;
			}
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
		} finally {
			mCameraOpenCloseLock.release();
		}
	}

	@Override
	public void releaseCamera() {
		closeCamera();
	}

	@Override
	public void takePhoto() {
		// Only starts the sequence; the image arrives later through onPictureReceived.
		lockFocus();
	}

	@Override
	public void resetZoom() {
		try {
			CameraManager manager = (CameraManager) mContext.get().getSystemService(Context.CAMERA_SERVICE);
			// A crop region equal to the full active sensor array means no digital zoom. The
			// region stays in the builder for later requests built from it.
			Rect zoom = manager.getCameraCharacteristics(mCameraId).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
			mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setAbsoluteZoom(int zoom) {
		try {
			Rect zoomRect = new Rect();
			mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
			mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setRelativeZoom(int zoom) {
		try {
			Rect zoomRect = new Rect();
			mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
			mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean startPreview() {
		mVideoStarted = false;
		if (mSurfaceHolder.get() == null) {
			Log.e("Unable to start preview, no surface holder has been defined");
			return false;
		}

		if (mCameraDevice == null) {
			Log.e("Unable to start preview, no CameraDevice opened");
			return false;
		}

		try {
			CameraWrapper.CameraInfo info = getCameraInfo();
			// LEGACY devices get the plain preview template; other devices use the video snapshot
			// template.
			int requestType = CameraDevice.TEMPLATE_VIDEO_SNAPSHOT;
			if (info.deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
				requestType = CameraDevice.TEMPLATE_PREVIEW;
			}

			// The photo reader surface must be part of the session so that captureStillPicture can
			// target it. The repeating request targets only the display and the preview reader, so
			// the photo reader receives only still captures.
			List<Surface> surfaces = new ArrayList<>();
			surfaces.add(mSurfaceHolder.get().getSurface());
			surfaces.add(mImageReaderPreview.getSurface());
			surfaces.add(mImageReaderPhoto.getSurface());
			mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(requestType);
			mPreviewRequestBuilder.addTarget(mSurfaceHolder.get().getSurface());
			mPreviewRequestBuilder.addTarget(mImageReaderPreview.getSurface());
			// Runs asynchronously; frames start only when mPreviewStateCallback.onConfigured sets
			// the repeating request.
			mCameraDevice.createCaptureSession(surfaces, mPreviewStateCallback, mBackgroundHandler);
			Log.i("Preview started");
			return true;
		} catch (CameraAccessException e) {
			Log.e(e);
		}
		return false;
	}

	@Override
	public void stopPreview() {
		// Without a session nothing is stopped and onVideoStopped is not sent.
		if (mCaptureSession == null)
			return;

		mVideoStarted = false;
		try {
			// stopRepeating ends the stream, and abortCaptures then discards requests already in
			// flight.
			mCaptureSession.stopRepeating();
			mCaptureSession.abortCaptures();
			if (mCallback != null)
				mCallback.onVideoStopped();
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	private void lockFocus() {
		if (mPreviewRequestBuilder == null) {
			Log.e("Unable to lock focus, mPreviewRequestBuilder is null");
			return;
		}

		try {
			// This is how to tell the camera to lock focus.
			mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
			// Tell #mVideoCaptureCallback to wait for the lock.
			mState = STATE_WAITING_LOCK;
			// This single request carries the AF trigger, while the repeating preview continues
			// and its results drive mVideoCaptureCallback through the sequence.
			mCaptureSession.capture(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);

			mTakingPhoto = true;
			if (mCallback != null)
				mCallback.onPictureStarted();
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	private void unlockFocus() {
		try {
			// Reset the auto-focus trigger
			mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
			setCaptureRequestBuilderParametersForVideo(mPreviewRequestBuilder);
			// After this, the camera will go back to the normal state of preview.
			mCaptureSession.capture(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);
			// The triggers are cleared, so later requests built from the builder do not fire them.
			mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
			mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
			mState = STATE_PREVIEW;
			// Restarts from mPreviewRequest, which was built without triggers, so the preview does
			// not start a new focus lock.
			mCaptureSession.setRepeatingRequest(mPreviewRequest, mVideoCaptureCallback, mBackgroundHandler);

			// Clearing mTakingPhoto here lets setFlash work again once the sequence has fully
			// returned to preview.
			mTakingPhoto = false;

			if (mCallback != null)
				mCallback.onPictureStopped();
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Run the precapture sequence for capturing a still image. This method should be called when
	 * we get a response in {@link #mVideoCaptureCallback} from {@link #lockFocus()}.
	 */
	private void runPrecaptureSequence() {
		try {
			// This is how to tell the camera to trigger.
			mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			// Tell #mVideoCaptureCallback to wait for the precapture sequence to be set.
			mState = STATE_WAITING_PRECAPTURE;
			mCaptureSession.capture(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Capture a still picture. This method should be called when we get a response in
	 * {@link #mVideoCaptureCallback} from {@link #lockFocus()}.
	 */
	private void captureStillPicture() {
		try {
			if (null == mCameraDevice) {
				return;
			}
			// This is the CaptureRequest.Builder that we use to take a picture.
			final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(mImageReaderPhoto.getSurface());
			setCaptureRequestBuilderParametersForPhoto(captureBuilder);

			// Preview is halted and pending requests dropped so the still is not queued behind
			// preview frames. A null handler delivers mPhotoCaptureCallback on the calling
			// thread's looper, which is the background thread when process calls this method.
			mCaptureSession.stopRepeating();
			mCaptureSession.abortCaptures();
			mCaptureSession.capture(captureBuilder.build(), mPhotoCaptureCallback, null);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Preview uses TORCH so the light stays on across frames while flash is enabled and the camera
	 * supports it.
	 */
	private void setCaptureRequestBuilderParametersForVideo(CaptureRequest.Builder builder) {
		builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
		builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
		builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

		// Flash
		if (getCameraInfo().flashSupported && mFlashEnabled) {
			builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
		} else {
			builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
		}
	}

	/**
	 * Uses the same modes as preview, adds JPEG quality cast to a byte, and uses SINGLE flash so
	 * it fires once for this still.
	 */
	private void setCaptureRequestBuilderParametersForPhoto(CaptureRequest.Builder builder) {
		builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
		builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
		builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

		// JPEG quality
		builder.set(CaptureRequest.JPEG_QUALITY, (byte) VisioParameters.JPEG_QUALITY);

		// Flash
		if (getCameraInfo().flashSupported && mFlashEnabled) {
			builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
		} else {
			builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
		}
	}

	@Override
	public boolean getFlash() {
		return mFlashEnabled;
	}

	@Override
	public void setFlash(boolean enabled) {
		// Ignored during a photo, mid-sequence or before a preview exists. mPreviewRequest is
		// rebuilt so that unlockFocus restarts preview with the new flash mode.
		if (mTakingPhoto || mState != STATE_PREVIEW || mPreviewRequestBuilder == null)
			return;

		try {
			mFlashEnabled = enabled;
			setCaptureRequestBuilderParametersForVideo(mPreviewRequestBuilder);
			mPreviewRequest = mPreviewRequestBuilder.build();
			mCaptureSession.setRepeatingRequest(mPreviewRequest, mVideoCaptureCallback, mBackgroundHandler);

			// The callback receives "torch" whether the flash was turned on or off.
			if (mCallback != null)
				mCallback.onFlashChanged("torch");
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Output buffer shared by the three frame converters and reallocated only when the needed size
	 * changes, so every returned array is this same reused buffer.
	 */
	private byte[]		mPreviewBuffer = null;

	/**
	 * Concatenates all remaining bytes of plane 0 and then plane 2 as they lie. Row padding is
	 * kept, plane 1 is not read, and the array length is the sum of the two buffer sizes.
	 */
	private byte[] convertYUV420888ToNV21(@NonNull Image imgYUV420) {
		byte[] data = null;
		ByteBuffer buffer0 = imgYUV420.getPlanes()[0].getBuffer();
		ByteBuffer buffer2 = imgYUV420.getPlanes()[2].getBuffer();
		int buffer0_size = buffer0.remaining();
		int buffer2_size = buffer2.remaining();
		int size = buffer0_size + buffer2_size;
		if (mPreviewBuffer == null || size != mPreviewBuffer.length) {
			Log.d("Format takes " + size + " bytes");
			mPreviewBuffer = new byte[size];
		}
		data = mPreviewBuffer;
		buffer0.get(data, 0, buffer0_size);
		buffer2.get(data, buffer0_size, buffer2_size);
		return data;
	}

	private byte[]		mRowData = null;

	/**
	 * JPEG images are copied whole using the buffer capacity; other formats are packed plane by
	 * plane into width times height times bits per pixel over 8 bytes.
	 */
	byte[] getDataFromImage(Image image) {
		byte[] data = null;
		switch (image.getFormat()) {
			case ImageFormat.JPEG: {
				// For JPEG, we don't need to getting data from all planes.
				ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				int size = buffer.capacity();
				if (mPreviewBuffer == null || size != mPreviewBuffer.length) {
					Log.d("Format takes " + size + " bytes");
					mPreviewBuffer = new byte[size];
					}
				data = mPreviewBuffer;
				buffer.get(data);
				return data;
			}
			default: {
				// Copy the planes into a tightly packed buffer, because each row of the planes
				// may contain an additional padding.
				int imageFormat = image.getFormat();
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();
				Image.Plane[] planes = image.getPlanes();

				// Calculates memory size of all planes
				int size = imageWidth * imageHeight * ImageFormat.getBitsPerPixel(imageFormat) / 8;
				if (mPreviewBuffer == null || size != mPreviewBuffer.length) {
					Log.d("Format takes " + size + " bytes");
					mPreviewBuffer = new byte[size];
					}
				// Current location of data placement
				int currentIndex = 0;
				int rowStride = planes[0].getRowStride();
				if (mRowData == null || rowStride != mRowData.length) {
					Log.d("Row takes " + rowStride + " bytes");
					mRowData = new byte[rowStride];
					}

				for (int i = 0; i < planes.length; i++) {
					ByteBuffer buffer = planes[i].getBuffer();
					rowStride = planes[i].getRowStride();
					int pixelStride = planes[i].getPixelStride();

					// Planes after the first are taken as half width and half height, which is the
					// 4:2:0 layout.
					int planeWidth = (i == 0) ? imageWidth : imageWidth / 2;
					int planeHeight = (i == 0) ? imageHeight : imageHeight / 2;

					for (int row = 0; row < planeHeight; row++) {
						// For YUV_420_888 this is 12 / 8 = 1, so a plane with pixel stride 1 takes
						// the fast path and interleaved chroma with stride 2 takes the slow path.
						int bytesPerPixel = ImageFormat.getBitsPerPixel(imageFormat) / 8;
						if (pixelStride == bytesPerPixel) {
							// Special case: optimized read of the entire row
							int length = planeWidth * bytesPerPixel;
							buffer.get(mPreviewBuffer, currentIndex, length);
							currentIndex += length;

							// The last row's padding may be missing from the buffer
							if (row < planeHeight - 1)
								buffer.position(buffer.position() + (rowStride - length));
						} else {
							// Generic case: should work for any pixelStride but slower.
							// Use intermediate buffer to avoid read byte-by-byte from
							int length = Math.min(rowStride, buffer.remaining());
							buffer.get(mRowData, 0, length);
							for (int x = 0; x < planeWidth; x++) {
								mPreviewBuffer[currentIndex++] = mRowData[x * pixelStride];
							}
						}
					}
				}
				data = mPreviewBuffer;
				return data;
			}
		}
	}
	/**
	 * Packs the crop region of a frame into mPreviewBuffer without padding. For YUV_420_888 the
	 * layout is planar: all Y, then all U, then all V. For 640x480, Y fills bytes 0 to 307199, U
	 * starts at 307200, V starts at 384000, and the total is 460800.
	 */
	private byte[] getDataFromImage2(Image image) {
		byte[] data = null;

		Rect crop = image.getCropRect();
		int format = image.getFormat();
		int width = crop.width();
		int height = crop.height();
		Image.Plane[] planes = image.getPlanes();

		int totalSize = width * height * ImageFormat.getBitsPerPixel(format) / 8;
		if (mPreviewBuffer == null || totalSize != mPreviewBuffer.length) {
			Log.d("Format takes " + totalSize + " bytes");
			mPreviewBuffer = new byte[totalSize];
		}

		int firstRowStride = planes[0].getRowStride();
		if (mRowData == null || firstRowStride != mRowData.length) {
			Log.d("Row takes "+firstRowStride+" bytes");
			mRowData = new byte[firstRowStride];
		}
		byte[] rowData = mRowData;
		data = mPreviewBuffer;
		int channelOffset = 0;
		int outputStride = 1;
		for (int i = 0; i < planes.length; i++) {
			switch (i) {
				case 1:
					if (image.getFormat() == ImageFormat.YUV_420_888) {
						channelOffset = width * height;
						outputStride = 1;
					} else if (image.getFormat() == ImageFormat.NV21) {
						// NV21 interleaves V before U, with U at w*h+1 and V at w*h, each written
						// every second byte. For a 4x2 image, Y takes bytes 0 to 7, V takes 8 and
						// 10, and U takes 9 and 11.
						channelOffset = width * height + 1;
						outputStride = 2;
					}
					break;
				case 2:
					if (image.getFormat() == ImageFormat.YUV_420_888) {
						channelOffset = (int) (width * height * 1.25);
						outputStride = 1;
					} else if (image.getFormat() == ImageFormat.NV21) {
						channelOffset = width * height;
						outputStride = 2;
					}
					break;
			}

			ByteBuffer buffer = planes[i].getBuffer();
			int rowStride = planes[i].getRowStride();
			int pixelStride = planes[i].getPixelStride();

			// We need to divide by 2 to use the correct plane sizes
			int pixelsPerRow = width >> (i == 0 ? 0 : 1);
			int rowCount = height >> (i == 0 ? 0 : 1);
			// The crop origin is halved for chroma planes. With top 8, left 16, row stride 640 and
			// pixel stride 2, the offset is 4*640 + 8*2 = 2576.
			int rawInputOffset = (crop.top >> (i == 0 ? 0 : 1)) * rowStride + (crop.left >> (i == 0 ? 0 : 1)) * pixelStride;
			buffer.position(rawInputOffset);

			int rowLength;
			for (int row = 0; row < rowCount; row++) {
				if (pixelStride == 1 && outputStride == 1) {
					rowLength = pixelsPerRow;
					buffer.get(data, channelOffset, rowLength);
					channelOffset += rowLength;
				} else {
					// The read ends at the last sample instead of at the row stride. For example,
					// 320 chroma pixels at stride 2 read 639 bytes, so a final row without padding
					// still fits.
					rowLength = (pixelsPerRow - 1) * pixelStride + 1;
					buffer.get(rowData, 0, rowLength);
					for (int x = 0; x < pixelsPerRow; x++) {
						data[channelOffset] = rowData[x * pixelStride];
						channelOffset += outputStride;
					}
				}
				// The skip is left out after the last row, since the buffer may end right after
				// its final sample.
				if (row < rowCount - 1) {
					buffer.position(buffer.position() + rowStride - rowLength);
				}
			}
		}
		return data;
	}
}
