/*
 * Drives the Camera1 implementation of CameraWrapper against the cameras AppHarness adds. setUp
 * drops any singleton left from an earlier test and creates a fresh one with CAMERA_CAMERA1. It
 * then installs a proxy callback that records every callback by name, attaches a surface holder
 * and selects camera "0"; tearDown releases the singleton and removes the cameras again. The tests
 * read back camera information, take a photo, and check preview size choice, flash and zoom
 * limits. A last test checks that the encoder finds the camera format it accepts.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class Camera1WrapperTest {
	/**
	 * Callback method names in the order they were called; the first test compares the whole list,
	 * so one extra callback fails it.
	 */
	private final List<String> mEvents = new ArrayList<>();
	/**
	 * The bytes the last onPictureReceived call carried, set by the proxy callback.
	 */
	private byte[] mJpeg;
	private CameraWrapper.Interface mWrapper;
	// The wrapper holds the surface weakly.
	private SurfaceHolder mHolder;

	@Before
	public void setUp() {
		// Cameras first, then the camera permission, then a fresh wrapper.
		AppHarness.addCameras();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

		// Releasing first means no singleton from another test carries its state into this one;
		// createInstance then fills CameraWrapper.sInstance.
		CameraWrapper.releaseInstance();
		CameraWrapper.createInstance(app, CameraWrapper.CAMERA_CAMERA1);
		mWrapper = CameraWrapper.sInstance;
		// One proxy stands for every Callback method: each call appends its name,
		// onPictureReceived also keeps its first argument as the JPEG, and every call returns
		// null.
		mWrapper.setCallback((CameraWrapper.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {CameraWrapper.Callback.class}, (proxy, method, args) -> {
					mEvents.add(method.getName());
					if (method.getName().equals("onPictureReceived"))
						mJpeg = (byte[]) args[0];
					return null;
				}));
		mHolder = new SurfaceView(app).getHolder();
		mWrapper.setSurfaceHolder(mHolder);
		// Camera "0" is the back camera, so getCameraInfo() with no id describes it, while "1" is
		// asked for by id.
		mWrapper.setCameraId("0");
	}

	@After
	public void tearDown() {
		// The singleton is released before the cameras it used are removed.
		CameraWrapper.releaseInstance();
		AppHarness.removeCameras();
	}

	@Test
	public void camera1FillsTheCameraInformationAndTakesAPhoto() {
		// CAMERA_CAMERA1 makes createInstance build a Camera1Wrapper.
		assertTrue(mWrapper instanceof Camera1Wrapper);
		assertEquals(2, mWrapper.getCamerasNumber());
		assertEquals(CameraWrapper.CAMERA_LOCATION_FRONT, mWrapper.getCameraInfo("1").location);
		CameraWrapper.CameraInfo info = mWrapper.getCameraInfo();
		assertEquals(CameraWrapper.CAMERA_LOCATION_BACK, info.location);
		assertEquals(ImageFormat.NV21, info.previewFormat);
		assertEquals("[320x240, 640x480]", info.previewSizes.toString());
		// No picture size reaches 1280x1280: the largest one is the fallback.
		assertEquals("[800x600]", info.photoSizes.toString());
		assertEquals("[15-15, 10-30]", info.fpsRanges.toString());
		assertTrue(info.flashSupported);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, info.flashModeOn);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, info.flashModeOff);
		assertTrue(info.autoFocusSupported);
		assertNull(info.focusMode);
		assertFalse(mWrapper.getCameraInfo("1").zoomSupported);
		// getCameraInformation gives every value as a string, the format as the ImageFormat
		// number.
		Map<String, String> data = mWrapper.getCameraInformation();
		assertEquals(String.valueOf(ImageFormat.NV21), data.get("format"));
		assertEquals("1", data.get("zoom"));
		assertEquals("10", data.get("max_zoom"));
		assertTrue(data.containsKey("flash_modes"));

		VisioParameters output = new VisioParameters();
		// With a default request the 640-wide preview size is taken and the format reported as
		// NV21.
		assertTrue(mWrapper.openCamera(new VisioParameters(), output));
		assertEquals(640, output.getWidth());
		assertEquals(VisioParameters.VIDEO_FORMAT_NV21, output.getCameraFormat());
		assertTrue(mWrapper.startPreview());
		// Nothing runs between takePhoto and the check, so all four callbacks arrive before
		// takePhoto returns; onCameraOpened comes from openCamera, and startPreview adds no event.
		mWrapper.takePhoto();
		assertEquals(Arrays.asList("onCameraOpened", "onPictureStarted", "onPictureReceived", "onPictureStopped"), mEvents);
		assertNotNull(mJpeg);
		// The photo is over once onPictureStopped has been sent.
		assertFalse(mWrapper.isTakingPhoto());
	}

	@Test
	public void previewSizeIsOneTheCameraListsAndFlashAndZoomFollowTheCamera() {
		// 1280x720 is not listed, nor its half or double, nor any 16:9 size: the smallest listed.
		VisioParameters request = new VisioParameters();
		// A 1280x720 request, a size the camera does not list.
		request.setWidth(1280);
		request.setHeight(720);
		VisioParameters output = new VisioParameters();
		assertTrue(mWrapper.openCamera(request, output));
		assertEquals(320, output.getWidth());
		assertEquals(240, output.getHeight());

		// Turning flash on is reported through onFlashChanged.
		mWrapper.setFlash(true);
		assertTrue(mWrapper.getFlash());
		assertTrue(mEvents.contains("onFlashChanged"));
		// Kept on when the camera opens again, as after a camera switch.
		mWrapper.closeCamera();
		// The test reads the camera's settings through this Parameters object: setting flash off
		// here and reading it on after openCamera shows that reopening applied the kept flash
		// state.
		Camera.Parameters parameters = Camera.open(0).getParameters();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		assertTrue(mWrapper.openCamera(request, output));
		assertEquals(Camera.Parameters.FLASH_MODE_ON, parameters.getFlashMode());

		// Zoom steps stay within 0..10.
		mWrapper.setAbsoluteZoom(4);
		// 4 + 3 gives 7, within the range.
		mWrapper.setRelativeZoom(3);
		assertEquals(7, parameters.getZoom());
		// 7 + 20 gives 27, held at the maximum zoom of 10.
		mWrapper.setRelativeZoom(20);
		assertEquals(10, parameters.getZoom());
		// A negative absolute zoom is held at 0.
		mWrapper.setAbsoluteZoom(-2);
		assertEquals(0, parameters.getZoom());
	}

	@Test
	public void theEncoderFindsTheCameraFormatItTakes() {
		// The only encoder registered is an AVC one at 640x480 with YUV420SemiPlanar as its single
		// colour format.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480))
						.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
		VisioParameters parameters = new VisioParameters();
		// The same parameters object serves as both arguments, asking for AVC1 input.
		parameters.setVideoInputFormat(VisioParameters.VIDEO_FORMAT_AVC1);
		VideoCodec codec = new VideoCodec();
		codec.setParameters(parameters, parameters);
		// The static flag is set only around the check and put back at once, so other tests see it
		// false.
		VideoCodec.sUseAndroidH264Encoder = true;
		boolean avc = codec.checkEncoderParameters();
		VideoCodec.sUseAndroidH264Encoder = false;
		assertTrue(avc);
		// The encoder's semi-planar colour format and the camera's NV21 preview format give NV21
		// as the only common format.
		assertEquals(List.of(ImageFormat.NV21), codec.findCommonEncoderCameraFormats());
	}
}
