/*
 * Checks the camera-format conversions in VisioParameters and the Java serialization of
 * CameraParameters. Each Android ImageFormat code is turned into either the engine's VIDEO_FORMAT
 * numbering or a MediaCodec colour format. A CameraParameters carrying a list of FpsRange objects
 * is written to bytes, read back, and compared through its toString.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo.CodecCapabilities;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class VisioParametersTest {

    @Test
    public void cameraFormatsConvertToTheEngineAndEncoderNumbering() {
        // The camera wrappers hand the engine these codes, not android's.
        assertEquals(VisioParameters.VIDEO_FORMAT_NV21, VisioParameters.convertCameraToVideoFormat(ImageFormat.NV21));
        assertEquals(VisioParameters.VIDEO_FORMAT_YV12, VisioParameters.convertCameraToVideoFormat(ImageFormat.YV12));
        assertEquals(VisioParameters.VIDEO_FORMAT_I420, VisioParameters.convertCameraToVideoFormat(ImageFormat.YUV_420_888));
        assertEquals(VisioParameters.VIDEO_FORMAT_RGB565, VisioParameters.convertCameraToVideoFormat(ImageFormat.RGB_565));
        // A format with no engine counterpart, here JPEG, converts to VIDEO_FORMAT_NONE rather
        // than throwing.
        assertEquals(VisioParameters.VIDEO_FORMAT_NONE, VisioParameters.convertCameraToVideoFormat(ImageFormat.JPEG));

        // The encoder takes the two preview formats a camera always has; any other is unsupported.
        assertEquals(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, VisioParameters.convertCameraToEncoderFormat(ImageFormat.NV21));
        assertEquals(CodecCapabilities.COLOR_FormatYUV420Planar, VisioParameters.convertCameraToEncoderFormat(ImageFormat.YV12));
        // 0 is the "unsupported" answer. Only NV21 (semi-planar) and YV12 (planar) give a colour
        // format.
        assertEquals(0, VisioParameters.convertCameraToEncoderFormat(ImageFormat.YUV_420_888));
    }

    @Test
    public void cameraParametersWithTheirRangesSerialize() throws Exception {
        CameraParameters parameters = new CameraParameters();
        parameters.setSupportedVideoFpsRanges(List.of(new CameraParameters.FpsRange(15)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(parameters);
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The list's toString wraps the range's own "15-15" in brackets, which shows that both
        // ends survived the round trip.
        assertEquals("[15-15]", ((CameraParameters) read).getSupportedVideoFpsRanges().toString());
    }
}
