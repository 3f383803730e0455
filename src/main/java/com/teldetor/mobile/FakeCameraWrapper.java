/*
 * Stands in for a camera with no hardware behind it. initCamera adds one front-facing entry to the
 * inherited camera list, with YV12 previews and two fixed preview and photo sizes. Every other
 * method either does nothing or returns a constant: openCamera returns false, startPreview returns
 * true, getCameraInformation returns null, and the flash, photo and aspect-ratio queries return
 * false or 0.
 */
package com.teldetor.mobile;

import android.graphics.ImageFormat;
import android.view.SurfaceHolder;

import androidx.annotation.Nullable;

import java.util.Map;

@SuppressWarnings("deprecation")
public class FakeCameraWrapper extends CameraWrapper.Common implements CameraWrapper.Interface {

    FakeCameraWrapper() {
    }

    boolean initCamera() {
        // A second call returns here with success, so the single entry is never added twice.
        if (!mCamerasInfo.isEmpty()) return true;

        final CameraWrapper.CameraInfo cameraInfo = new CameraWrapper.CameraInfo();

        cameraInfo.id = "0";
        Log.i("Camera: " + cameraInfo.id);
        cameraInfo.location = CameraWrapper.CAMERA_LOCATION_FRONT;
        Log.i("Location: " + cameraInfo.location);

        // Zoom and flash are reported as unsupported, and device level and output count are set to
        // zero.
        cameraInfo.zoomMin = 1.0f;
        cameraInfo.zoomMax = 0.0f;
        cameraInfo.zoomSupported = false;
        cameraInfo.flashSupported = false;
        cameraInfo.deviceLevel = 0;
        cameraInfo.maxOutputs = 0;

        Log.i("MaxZoom: " + cameraInfo.zoomMax);
        Log.i("DeviceLevel: " + cameraInfo.deviceLevel);
        Log.i("MaxOutputs: " + cameraInfo.maxOutputs);

        cameraInfo.previewFormat = ImageFormat.YV12;
        Log.i("PreviewFormat: " + CameraWrapper.cameraFormatIdToString(cameraInfo.previewFormat));

        // Preview sizes are listed smallest first and photo sizes largest first.
        cameraInfo.previewSizes.add(new CameraWrapper.Size(320, 240));
        cameraInfo.previewSizes.add(new CameraWrapper.Size(640, 480));

        // This stores 0.75 in the info entry; getVideoAspectRatio below returns its own constant
        // and does not read this field.
        cameraInfo.videoAspectRatio = 3.f/4.f;

        cameraInfo.photoSizes.add(new CameraWrapper.Size(640, 480));
        cameraInfo.photoSizes.add(new CameraWrapper.Size(320, 240));

        mCamerasInfo.add(cameraInfo);

        return true;
    }

    @Override
    public void closeCamera() {

    }

    @Override
    public void setSurfaceHolder(SurfaceHolder holder) {

    }

    @Override
    public void releaseCamera() {

    }

    @Override
    public Map<String, String> getCameraInformation() {
        return null;
    }

    @Override
    public boolean getFlash() {
        return false;
    }

    @Override
    public boolean openCamera(@Nullable VisioParameters parametersRemote, @Nullable VisioParameters parametersLocal) {
        // Returns false whatever parameters are passed, including two nulls.
        return false;
    }

    @Override
    public boolean startPreview() {
        return true;
    }

    @Override
    public void stopPreview() {

    }

    @Override
    public void resetZoom() {

    }

    @Override
    public void setRelativeZoom(int newZoom) {

    }

    @Override
    public void setAbsoluteZoom(int newZoom) {

    }

    @Override
    public float getVideoAspectRatio() {
        return 0;
    }

    @Override
    public void setFlash(boolean state) {

    }

    @Override
    public void takePhoto() {

    }

    @Override
    public boolean isTakingPhoto() {
        return false;
    }
}
