// Stand-in for the device's camera (android.hardware.Camera): Robolectric's camera, whose pictures
// are empty, with takePicture handing back a real JPEG of the picture size, a plain grey frame.
package com.teldetor.mobile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
@SuppressWarnings("deprecation")
public class ShadowPictureCamera extends ShadowCamera {
    @RealObject
    private Camera mCamera;

    /**
     * The JPEG has the size and quality set in the camera's parameters.
     */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg == null) {
            return;
        }
        Camera.Parameters parameters = getParameters();
        Camera.Size size = parameters.getPictureSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, parameters.getJpegQuality(), picture);
        // The JPEG arrives before takePicture returns, unlike Android's camera, which posts it
        // later to the looper of the thread that opened the camera.
        jpeg.onPictureTaken(picture.toByteArray(), mCamera);
    }
}
