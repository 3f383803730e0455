/*
 * Chooses and holds one process-wide camera backend and defines the types its backends share.
 * createInstance tries a Camera2 backend, then Camera1, then a fake one, and keeps the first whose
 * initCamera succeeds in sInstance until releaseInstance releases it. Backends report events
 * through Callback. Common holds shared state (weak context and surface references, the per-camera
 * CameraInfo list, the selected id, a background handler thread) and methods matching Interface's
 * signatures over it. getCompatiblePreviewSizes turns a requested size into an ordered list of
 * candidate preview sizes.
 */
package com.teldetor.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraWrapper
{
	/**
	 * Null before a createInstance succeeds and again after releaseInstance.
	 */
	static Interface sInstance;

	static final int CAMERA_FAKE               = 0;
	static final int CAMERA_CAMERA1            = 1;
	static final int CAMERA_CAMERA2            = 2;

	static final int CAMERA_LOCATION_UNDEFINED = 0;
	static final int CAMERA_LOCATION_FRONT     = 1;
	static final int CAMERA_LOCATION_BACK      = 2;
	static final int CAMERA_LOCATION_EXTERNAL  = 3;

	static final int RGB_565                   = 4;      // android.graphics.ImageFormat.RGB_565
	static final int YUY2                      = 20;     // android.graphics.ImageFormat.YUY2
	static final int YV12                      = 0x32315659;
	static final int Y8                        = 0x20203859;
	static final int NV16                      = 16;     // android.graphics.ImageFormat.NV16
	static final int NV21                      = 17;     // android.graphics.ImageFormat.NV21
	static final int YUV_420_888               = 35;     // android.graphics.ImageFormat.YUV_420_888
	static final int YUV_422_888               = 39;     // android.graphics.ImageFormat.YUV_422_888
	static final int YUV_444_888               = 40;     // android.graphics.ImageFormat.YUV_444_888
	static final int FLEX_RGB_888              = 41;     // android.graphics.ImageFormat.FLEX_RGB_888
	static final int FLEX_RGBA_8888            = 42;     // android.graphics.ImageFormat.FLEX_RGBA_8888

	/**
	 * Each failed attempt releases its backend and lowers cameraVersion so the next block runs; a
	 * success leaves cameraVersion unchanged, so the later blocks are skipped. Example: asking for
	 * CAMERA_CAMERA2 where Camera2 init fails yields a Camera1 backend if that one initializes. If
	 * every attempt fails, or cameraVersion matches none of the three constants, sInstance stays
	 * null. A call while an instance exists does nothing, even with another version.
	 */
	static void createInstance(Context context, int cameraVersion)
	{
		// Already initialized ?
		if (sInstance != null) {
			return;
		}

		// Camera2 ?
		if (cameraVersion == CAMERA_CAMERA2) {
			Camera2Wrapper camera = new Camera2Wrapper();
			camera.setContext(context);

			Log.i("Trying to initialize a Camera2 device");
			if (camera.initCamera())
				sInstance = camera;
			else {
				camera.releaseCamera();
				cameraVersion = CAMERA_CAMERA1;
			}
		}

		// Camera1 ?
		if (cameraVersion == CAMERA_CAMERA1) {
			Camera1Wrapper camera = new Camera1Wrapper();
			camera.setContext(context);

			Log.i("Trying to initialize a Camera1 device");
			if (camera.initCamera())
				sInstance = camera;
			else {
				camera.releaseCamera();
				cameraVersion = CAMERA_FAKE;
			}
		}

		// Fake camera ?
		if (cameraVersion == CAMERA_FAKE) {
			FakeCameraWrapper camera = new FakeCameraWrapper();
			camera.setContext(context);

			Log.i("Trying to initialize a fake device");
			if (camera.initCamera())
				sInstance = camera;
			else
				camera.releaseCamera();
		}
	}

	static void releaseInstance()
	{
		// Not yet initialized ?
		if (sInstance == null) {
			return;
		}

		sInstance.releaseCamera();
		sInstance = null;
	}

	interface Callback
	{
		void onPictureStarted();
		void onPictureStopped();
		void onPictureReceived(byte[] data);
		void onVideoStarted();
		void onVideoStopped();
		void onVideoReceived(byte[] data);
		void onCameraOpened();
		void onCameraClosed();
		void onFlashChanged(String mode);
	}

	/**
	 * Contract met by each backend stored in sInstance; the setters configure it, the open,
	 * preview and close methods drive the device, and the rest query capabilities or adjust zoom
	 * and flash.
	 */
	interface Interface
	{
		void setCallback(Callback callback);
		void setSurfaceHolder(SurfaceHolder surfaceHolder);

		void releaseCamera();

		boolean isTakingPhoto();
		String getCameraId();
		void setCameraId(String cameraId);
		boolean updateOutputParameters(VisioParameters vp);
		int getCamerasNumber();
		CameraInfo getCameraInfo(int index);
		CameraInfo getCameraInfo(String cameraId);
		CameraInfo getCameraInfo();
		float getVideoAspectRatio();
		Map<String, String> getCameraInformation();

		boolean openCamera(VisioParameters sizeParameter, VisioParameters outputParameters);
		boolean startPreview();
		void stopPreview();
		void closeCamera();
		void startBackgroundThread();
		void stopBackgroundThread();

		void takePhoto();
		void setRelativeZoom(int zoom);
		void setAbsoluteZoom(int zoom);
		void resetZoom();
		boolean getFlash();
		void setFlash(boolean state);
	}

	/**
	 * Ordered by width, then height, so sorting puts narrower sizes first.
	 */
	static class Size implements Comparable<Size>
	{
		final int width;
		final int height;

		Size(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		Size(Camera.Size size)
		{
			width = size.width;
			height = size.height;
		}

		@Override
		public String toString()
		{
			return width + "x" + height;
		}

		/**
		 * Example: 640x480 sorts before 640x720 (same width, smaller height) and before 800x200
		 * (smaller width).
		 */
		@Override
		public int compareTo(Size size2)
		{
			// Compare widths first, then heights
			if (this.width == size2.width) {
				if (this.height == size2.height) {
					return 0;
				}
				return (this.height < size2.height) ? -1 : 1;
			}
			return (this.width < size2.width) ? -1 : 1;
		}

		/**
		 * Equal exactly when compareTo returns 0; a non-Size, including null, is never equal.
		 */
		@Override
		public boolean equals(Object other)
		{
			if (other instanceof Size) {
				Size size = (Size)other;
				return (this.width == size.width && this.height == size.height);
			}

			return false;
		}
	}

	/**
	 * Built from an array whose index 0 is the minimum and index 1 the maximum; the array needs at
	 * least two entries.
	 */
	static class FpsRange implements Comparable<FpsRange>
	{
		final int min;
		final int max;

		FpsRange(int[] range)
		{
			min = range[0];
			max = range[1];
		}

		int getDistance()
		{
			return max - min;
		}

		@Override
		public String toString()
		{
			// Integer division drops remainders: 15000 and 30000 print as 15-30, and 7500 prints
			// as 7.
			return (min / 1000) + "-" + (max / 1000);
		}

		@Override
		public int compareTo(FpsRange other)
		{
			// Compare minimums first, then maximums
			if (this.min == other.min) {
				if (this.max == other.max) {
					return 0;
				}
				return (this.max < other.max) ? -1 : 1;
			}
			return (this.min < other.min) ? -1 : 1;
		}

		@Override
		public boolean equals(Object other)
		{
			if (other instanceof FpsRange) {
				FpsRange range = (FpsRange)other;
				return (this.min == range.min && this.max == range.max);
			}

			return false;
		}

	}

	/**
	 * Mutable record of one camera's capabilities; the size and fps lists are final and start
	 * empty, while the supported-mode lists and the flash and focus strings start null.
	 */
	static class CameraInfo
	{
		String	id = "";
		int		location = CAMERA_LOCATION_UNDEFINED;
		int		previewFormat = 0;
		float   videoAspectRatio = 0;
		boolean	zoomSupported = false;
		boolean	smoothZoomSupported = false;
		float   zoomMin = 0;
		float   zoomMax = 0;
		boolean	flashSupported = false;
		boolean	autoFocusSupported = false;
		int		deviceLevel = 0;
		int		maxOutputs = 0;
		String flashModeOn;
		String flashModeOff;
		String focusMode;
		final List<Size> surfaceSizes = new ArrayList<>();
		final List<Size> previewSizes = new ArrayList<>();
		final List<Size> photoSizes = new ArrayList<>();
		final List<FpsRange> fpsRanges = new ArrayList<>();
		List<Integer> supportedPreviewFormats;
		List<String> supportedFlashModes;
		List<String> supportedFocusModes;
	}

	/**
	 * Any id not among the constants above yields Unknown with decimal and hex forms, e.g. 256
	 * gives Unknown (256 / 0x100).
	 */
	@SuppressLint("DefaultLocale")
	static String cameraFormatIdToString(int formatId)
	{
		String name;

		switch (formatId) {
			case YUY2:					name = "YUY2";			break;
			case RGB_565:				name = "RGB_565";		break;
			case NV16:					name = "NV16";			break;
			case NV21:					name = "NV21";			break;
			case YV12:					name = "YV12";			break;
			case Y8:					name = "Y8";			break;
			case YUV_420_888:			name = "YUV_420_888";	break;
			case YUV_422_888:			name = "YUV_422_888";	break;
			case YUV_444_888:			name = "YUV_444_888";	break;
			case FLEX_RGB_888: 			name = "FLEX_RGB_888";	break;
			case FLEX_RGBA_8888: 		name = "FLEX_RGBA_8888";break;
			default:
				name = "Unknown (" + formatId + " / 0x" + String.format("%x", formatId) + ")";
				break;
		}

		return name;
	}

	/**
	 * The result is ordered: an exact supported match, a supported size at half the request, one
	 * at double, then the request, its double and its half as synthesized sizes, then the
	 * narrowest supported size with the same ratio, then the narrowest overall. Example: request
	 * 640x480 with supported 320x240, 640x480 and 1920x1080 starts 640x480, 320x240, 640x480,
	 * 1280x960, 320x240. Entries may repeat.
	 */
	static List<Size> getCompatiblePreviewSizes(CameraInfo info, VisioParameters vp)
	{
		// Preview sizes matching the requested size, its double or its half
		List<Size> compatibles = new ArrayList<>();

		for (Size size : info.previewSizes) {
			if (size.width == vp.getWidth() && size.height == vp.getHeight()) {
				compatibles.add(size);
				break;
			}
		}

		for (Size size : info.previewSizes) {
			// Doubling the supported size finds the one at half the request, e.g. 320x240 for
			// 640x480.
			if (size.width << 1 == vp.getWidth() && size.height << 1 == vp.getHeight()) {
				compatibles.add(size);
				break;
			}
		}

		for (Size size : info.previewSizes) {
			// Halving truncates, so odd sizes match too: 1281x961 halves to 640x480.
			if (size.width >> 1 == vp.getWidth() && size.height >> 1 == vp.getHeight()) {
				compatibles.add(size);
				break;
			}
		}

		// Add the requested size, its double and its half
		compatibles.add(new Size(vp.getWidth(), vp.getHeight()));
		compatibles.add(new Size(vp.getWidth() << 1, vp.getHeight() << 1));
		compatibles.add(new Size(vp.getWidth() >> 1, vp.getHeight() >> 1));

		float ar = Utils.getRatio(vp.getWidth(), vp.getHeight());
		Size smallest = null;

		// Search format with the same aspect ratio and the smallest possible dimension
		for (Size size : info.previewSizes) {
			// Exact float equality, so only an identical Utils.getRatio result counts.
			if (Utils.getRatio(size.width, size.height) != ar) {
				continue;
			}
			// Only width decides; on equal widths the earlier size in previewSizes wins.
			if ((smallest == null) || (size.width < smallest.width)) {
				smallest = size;
			}
		}

		if (smallest != null) {
			compatibles.add(smallest);
		}

		// Take default format with the smallest possible dimension
		for (Size size : info.previewSizes) {
			if ((smallest == null) || (size.width < smallest.width)) {
				smallest = size;
			}
		}

		compatibles.add(smallest);

		return compatibles;
	}

	static class Common implements Handler.Callback
	{
		/**
		 * Starts as a reference to null, so get() returns null before setContext instead of the
		 * field itself being null.
		 */
		WeakReference<Context>			mContext = new WeakReference<>(null);
		WeakReference<SurfaceHolder>	mSurfaceHolder = new WeakReference<>(null);
		Callback						mCallback;
		final List<CameraInfo>			mCamerasInfo = new ArrayList<>();
		String							mCameraId;
		boolean							mTakingPhoto = false;
		HandlerThread					mBackgroundThread;
		Handler							mBackgroundHandler;

		public void setContext(Context context)
		{
			mContext = new WeakReference<>(context);
		}

		public void setCallback(Callback callback)
		{
			mCallback = callback;
		}

		public void setSurfaceHolder(SurfaceHolder surfaceHolder)
		{
			mSurfaceHolder = new WeakReference<>(surfaceHolder);
		}

		public boolean isTakingPhoto()
		{
			return mTakingPhoto;
		}

		public String getCameraId()
		{
			return mCameraId;
		}

		public void setCameraId(String id)
		{
			mCameraId = id;
		}

		public int getCamerasNumber()
		{
			return mCamerasInfo.size();
		}

		/**
		 * Returns null only when no camera is known; otherwise the index must lie between 0 and
		 * getCamerasNumber() - 1 or List.get throws.
		 */
		public CameraInfo getCameraInfo(int index)
		{
			if (mCamerasInfo.isEmpty()) {
				return null;
			}

			return mCamerasInfo.get(index);
		}

		public CameraInfo getCameraInfo(String cameraId)
		{
			for (CameraInfo cameraInfo : mCamerasInfo) {
				if (cameraInfo.id.equals(cameraId)) {
					return cameraInfo;
				}
			}

			return null;
		}

		/**
		 * With mCameraId null or not in the list, nothing matches and the result is null.
		 */
		public CameraInfo getCameraInfo()
		{
			for (CameraInfo cameraInfo : mCamerasInfo) {
				if (cameraInfo.id.equals(mCameraId)) {
					return cameraInfo;
				}
			}

			return null;
		}

		/**
		 * Zoom flags become 1 or 0, max zoom is truncated (4.7 gives 4), and the flash and focus
		 * lists are included only when their joined text is not empty. Null when no camera is
		 * selected.
		 */
		public Map<String, String> getCameraInformation()
		{
			CameraInfo info = getCameraInfo();
			if (info == null) {
				return null;
			}

			Map<String, String> data = new HashMap<>();
			data.put("formats", Utils.join(info.supportedPreviewFormats));
			data.put("format", String.valueOf(info.previewFormat));
			data.put("zoom", info.zoomSupported ? "1" : "0");
			data.put("smooth_zoom", info.smoothZoomSupported ? "1" : "0");
			data.put("max_zoom", String.valueOf((int)info.zoomMax));
			String flashModes = Utils.join(info.supportedFlashModes);
			if (!"".equals(flashModes)) {
				data.put("flash_modes", flashModes);
			}
			String focusModes = Utils.join(info.supportedFocusModes);
			if (!"".equals(focusModes)) {
				data.put("focus_modes", focusModes);
			}

			return data;
		}

		public float getVideoAspectRatio()
		{
			CameraInfo info = getCameraInfo();
			if (info == null) {
				return 0;
			}

			// Returns the reciprocal, e.g. a stored 0.75 gives about 1.333; a stored 0 stays 0
			// instead of becoming Infinity.
			return (info.videoAspectRatio == 0) ? info.videoAspectRatio : (1 / info.videoAspectRatio);
		}

		/**
		 * This object is the handler's callback, so posted messages reach handleMessage on the new
		 * thread. Must run before stopBackgroundThread, which dereferences mBackgroundThread.
		 */
		public void startBackgroundThread()
		{
			mBackgroundThread = new HandlerThread("CameraBackground");
			mBackgroundThread.start();

			mBackgroundHandler = new Handler(mBackgroundThread.getLooper(), this);
		}

		public void stopBackgroundThread()
		{
			// quitSafely lets messages already due run before the looper ends; join waits for the
			// thread, and only then are the fields cleared. An interrupted wait leaves both fields
			// set.
			mBackgroundThread.quitSafely();

			try {
				mBackgroundThread.join();
				mBackgroundThread = null;
				mBackgroundHandler = null;
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public boolean updateOutputParameters(VisioParameters vp)
		{
			// Use the selected camera ?
			Log.i("Use camera ID: " + mCameraId);
			if (mCameraId == null) {
				return false;
			}

			// Set the camera format
			CameraInfo info = getCameraInfo(mCameraId);
			vp.setCameraFormat(VisioParameters.convertCameraToVideoFormat(info.previewFormat));

			return true;
		}

		/**
		 * Returning false means the message is not handled here, so Handler falls through to its
		 * own handleMessage.
		 */
		@Override
		public boolean handleMessage(Message msg)
		{
			return false;
		}
	}
}
