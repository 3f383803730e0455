package com.teldetor.mobile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Collections;

@SuppressWarnings("deprecation")
public class Camera1Wrapper extends CameraWrapper.Common implements CameraWrapper.Interface {
	private Camera						mCamera;
	private boolean						mFlashEnabled = false;
	private boolean						mVideoStarted = false;

	private final Camera.PreviewCallback mPreviewCallback = (data, camera) -> {
		// onVideoStarted fires once per preview run. startPreview and stopPreview clear the flag.
		if (!mVideoStarted) {
			mVideoStarted = true;
			if (mCallback != null)
				mCallback.onVideoStarted();
		}

		// Without callback buffers the camera hands a new array for each frame, so the callback
		// may keep it.
		if (mCallback != null)
			mCallback.onVideoReceived(data);
	};

	private final Camera.PictureCallback mPictureCallback = (data, camera) -> {
		if (mCallback != null)
			mCallback.onPictureReceived(data);

		// Camera1 stops the preview to take the picture, so it is started again here.
		camera.startPreview();
		mTakingPhoto = false;

		if (mCallback != null)
			mCallback.onPictureStopped();
	};

	private final Camera.ErrorCallback mErrorCallback = (error, camera) -> {
		Log.e("Camera1 error: " + error);
		// The camera is lost (server died or evicted), it can only be released.
		camera.release();
		mCamera = null;
		if (mCallback != null)
			mCallback.onCameraClosed();
	};

	Camera1Wrapper() {}

	boolean initCamera() {
		// Repeated calls return the cameras found the first time.
		if (!mCamerasInfo.isEmpty())
			return true;

		int count = Camera.getNumberOfCameras();
		for (int i = 0; i < count; i++) {
			CameraWrapper.CameraInfo cameraInfo = new CameraWrapper.CameraInfo();
			cameraInfo.id = String.valueOf(i);

			Log.i("Camera: " + cameraInfo.id);

			// Camera1 only knows front and back cameras.
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				cameraInfo.location = CameraWrapper.CAMERA_LOCATION_BACK;
			else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				cameraInfo.location = CameraWrapper.CAMERA_LOCATION_FRONT;

			Log.i("Location: " + cameraInfo.location);

			// The parameters can only be read from an opened camera. A camera used by another
			// application fails to open and is left out.
			Camera.Parameters parameters;
			try {
				Camera camera = Camera.open(i);
				parameters = camera.getParameters();
				camera.release();
			} catch (RuntimeException e) {
				Log.e("Unable to open Camera1 " + cameraInfo.id + ": " + e.getMessage());
				continue;
			}

			// Zoom values are indices in the camera's zoom ratios, 0 being no zoom.
			cameraInfo.zoomSupported = parameters.isZoomSupported();
			cameraInfo.smoothZoomSupported = parameters.isSmoothZoomSupported();
			cameraInfo.zoomMin = 0.0f;
			cameraInfo.zoomMax = cameraInfo.zoomSupported ? parameters.getMaxZoom() : 0.0f;

			Log.i("MaxZoom: " + cameraInfo.zoomMax);

			// The flash lights the video as a torch when the camera has one. "on" only fires
			// for the picture.
			cameraInfo.supportedFlashModes = parameters.getSupportedFlashModes();
			if (cameraInfo.supportedFlashModes != null) {
				if (cameraInfo.supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
					cameraInfo.flashModeOn = Camera.Parameters.FLASH_MODE_TORCH;
				else if (cameraInfo.supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
					cameraInfo.flashModeOn = Camera.Parameters.FLASH_MODE_ON;
				if (cameraInfo.supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
					cameraInfo.flashModeOff = Camera.Parameters.FLASH_MODE_OFF;
			}
			cameraInfo.flashSupported = (cameraInfo.flashModeOn != null && cameraInfo.flashModeOff != null);

			Log.i("FlashModes: " + cameraInfo.supportedFlashModes);

			// A continuous mode keeps the picture focused without an autofocus request before
			// each photo. Without one, the camera keeps its default mode.
			cameraInfo.supportedFocusModes = parameters.getSupportedFocusModes();
			if (cameraInfo.supportedFocusModes != null) {
				if (cameraInfo.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
					cameraInfo.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
				else if (cameraInfo.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
					cameraInfo.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
				cameraInfo.autoFocusSupported = cameraInfo.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			Log.i("FocusModes: " + cameraInfo.supportedFocusModes);

			cameraInfo.supportedPreviewFormats = parameters.getSupportedPreviewFormats();
			for (int format : cameraInfo.supportedPreviewFormats) {
				Log.i("SupportedPreviewFormat: " + CameraWrapper.cameraFormatIdToString(format));
				// YV12 wins over NV21 whatever order the formats are listed in.
				if (format == ImageFormat.YV12)
					cameraInfo.previewFormat = format;
				else if (format == ImageFormat.NV21 && cameraInfo.previewFormat != ImageFormat.YV12)
					cameraInfo.previewFormat = format;
			}
			// A previewFormat of 0 means neither format was found. The camera is then left out.
			if (cameraInfo.previewFormat == 0) {
				Log.e("Camera1 " + cameraInfo.id + " doesn't support" + " YV12 neither NV21");
				continue;
			}
			Log.i("PreviewFormat: " + CameraWrapper.cameraFormatIdToString(cameraInfo.previewFormat));

			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				cameraInfo.previewSizes.add(new CameraWrapper.Size(size));
				Log.i("SupportedPreviewSize: " + size.width + "x" + size.height);
			}

			// Height over width of 4:3 video, as the other wrappers give.
			cameraInfo.videoAspectRatio = 3.f/4.f;

			for (int[] range : parameters.getSupportedPreviewFpsRange()) {
				cameraInfo.fpsRanges.add(new CameraWrapper.FpsRange(range));
			}

			Log.i("FpsRanges: " + cameraInfo.fpsRanges);

			// Same rule as Camera2: sizes with both sides at least 1280 are offered, sorted. The
			// largest smaller size is the fallback when none reaches it.
			CameraWrapper.Size largest = null;
			for (Camera.Size size : parameters.getSupportedPictureSizes()) {
				if (size.width >= VisioParameters.MAX_PHOTO_WIDTH && size.height >= VisioParameters.MAX_PHOTO_HEIGHT) {
					cameraInfo.photoSizes.add(new CameraWrapper.Size(size));
				} else {
					if (largest == null || (size.width > largest.width && size.height > largest.height))
						largest = new CameraWrapper.Size(size);
				}
			}
			if (cameraInfo.photoSizes.size() < 1 && largest != null) {
				cameraInfo.photoSizes.add(largest);
			} else {
				Collections.sort(cameraInfo.photoSizes);
			}

			mCamerasInfo.add(cameraInfo);
		}
		return !mCamerasInfo.isEmpty();
	}

	@Override
	public boolean openCamera(VisioParameters sizeParameter, VisioParameters outputParameters) {
		if (ContextCompat.checkSelfPermission(mContext.get(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		CameraWrapper.CameraInfo info = getCameraInfo(mCameraId);
		if (info == null) {
			Log.e("Unable to open camera, unknown camera ID: " + mCameraId);
			return false;
		}

		// Camera1 cannot open a camera twice, so an opened one is closed first.
		closeCamera();

		// The first entry in each list is used. For photos, that is the first entry after the
		// sort in initCamera or the single fallback.
		final CameraWrapper.Size photoSize = info.photoSizes.get(0);
		Log.i("PictureSize: " + photoSize);

		// Camera1 refuses a preview size it does not list, so the first listed candidate is taken.
		// The last candidate is always a listed one.
		CameraWrapper.Size previewSize = null;
		for (CameraWrapper.Size size : CameraWrapper.getCompatiblePreviewSizes(info, sizeParameter)) {
			if (info.previewSizes.contains(size)) {
				previewSize = size;
				break;
			}
		}

		Log.i("PreviewSize: " + previewSize);
		outputParameters.setWidth(previewSize.width);
		outputParameters.setHeight(previewSize.height);
		Log.i("PreviewFormat: " + CameraWrapper.cameraFormatIdToString(info.previewFormat));
		outputParameters.setCameraFormat(VisioParameters.convertCameraToVideoFormat(info.previewFormat));

		// The widest range whose minimum reaches the requested rate, e.g. 15000..30000 for 15 fps.
		// Without one, the camera keeps its default range.
		CameraWrapper.FpsRange fpsRange = null;
		for (CameraWrapper.FpsRange range : info.fpsRanges) {
			if (range.min >= sizeParameter.getFps() * 1000 && (fpsRange == null || range.getDistance() > fpsRange.getDistance()))
				fpsRange = range;
		}
		Log.i("FpsRange: " + fpsRange);

		try {
			mCamera = Camera.open(Integer.parseInt(mCameraId));
			mCamera.setErrorCallback(mErrorCallback);

			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			parameters.setPreviewFormat(info.previewFormat);
			if (fpsRange != null)
				parameters.setPreviewFpsRange(fpsRange.min, fpsRange.max);
			parameters.setPictureSize(photoSize.width, photoSize.height);
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.setJpegQuality(VisioParameters.JPEG_QUALITY);
			if (info.focusMode != null)
				parameters.setFocusMode(info.focusMode);
			// The flash state is kept across a camera switch.
			if (info.flashSupported)
				parameters.setFlashMode(mFlashEnabled ? info.flashModeOn : info.flashModeOff);
			mCamera.setParameters(parameters);
		} catch (RuntimeException e) {
			Log.e(e);
			closeCamera();
			return false;
		}

		Log.i("Camera opened");
		if (mCallback != null)
			mCallback.onCameraOpened();
		return true;
	}

	@Override
	public boolean startPreview() {
		mVideoStarted = false;
		if (mSurfaceHolder.get() == null) {
			Log.e("Unable to start preview, no surface holder has been defined");
			return false;
		}

		if (mCamera == null) {
			Log.e("Unable to start preview, no camera opened");
			return false;
		}

		try {
			mCamera.setPreviewDisplay(mSurfaceHolder.get());
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			Log.i("Preview started");
			return true;
		} catch (IOException | RuntimeException e) {
			Log.e(e);
		}
		return false;
	}

	@Override
	public void stopPreview() {
		if (mCamera == null)
			return;

		mVideoStarted = false;
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		if (mCallback != null)
			mCallback.onVideoStopped();
	}

	@Override
	public void closeCamera() {
		if (mCamera == null)
			return;

		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
		// A photo in progress is lost with the camera.
		mTakingPhoto = false;
	}

	@Override
	public void releaseCamera() {
		closeCamera();
	}

	@Override
	public void takePhoto() {
		if (mCamera == null || mTakingPhoto)
			return;

		mTakingPhoto = true;
		if (mCallback != null)
			mCallback.onPictureStarted();

		try {
			// The JPEG arrives in mPictureCallback, which ends the photo.
			mCamera.takePicture(null, null, mPictureCallback);
		} catch (RuntimeException e) {
			// Thrown when the preview is not running or a picture is already being taken.
			Log.e(e);
			mTakingPhoto = false;
			if (mCallback != null)
				mCallback.onPictureStopped();
		}
	}

	@Override
	public void resetZoom() {
		setAbsoluteZoom(0);
	}

	@Override
	public void setAbsoluteZoom(int zoom) {
		CameraWrapper.CameraInfo info = getCameraInfo();
		if (mCamera == null || info == null || !info.zoomSupported)
			return;

		// The camera refuses a zoom outside 0..max, so the value is held within it.
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setZoom(Math.max(0, Math.min(zoom, (int) info.zoomMax)));
		mCamera.setParameters(parameters);
	}

	@Override
	public void setRelativeZoom(int zoom) {
		if (mCamera == null)
			return;

		setAbsoluteZoom(mCamera.getParameters().getZoom() + zoom);
	}

	@Override
	public boolean getFlash() {
		return mFlashEnabled;
	}

	@Override
	public void setFlash(boolean enabled) {
		CameraWrapper.CameraInfo info = getCameraInfo();
		// Flash changes are ignored while a photo is in progress or without an opened camera
		// that has a flash.
		if (mTakingPhoto || mCamera == null || info == null || !info.flashSupported)
			return;

		mFlashEnabled = enabled;
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setFlashMode(enabled ? info.flashModeOn : info.flashModeOff);
		mCamera.setParameters(parameters);

		if (mCallback != null)
			mCallback.onFlashChanged(parameters.getFlashMode());
	}
}
