/*
 * Drives camera frames from a Robolectric shadow camera into the engine's custom local render and
 * checks what the handler receives. localRender enables raw NV21 render and installs a handler
 * that pushes each local frame into the shared queue. Raw frames go in as {planes, plane sizes,
 * frame param} and texture frames as {width, height, type}, and the tests poll that queue. Preview
 * comes from CameraPreviewTest.preview, and the camera is read out of the capture by reflection.
 * Each test therefore logs in and sets up render before the first frame is pushed.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.valtavik.rtc.entity.ChuangCustomVideoRenderConfig;
import com.valtavik.rtc.entity.ChuangVideoEncodedFrameParam;
import com.valtavik.rtc.entity.ChuangVideoFrameParam;
import com.valtavik.rtc.enums.ChuangStreamRotation;
import com.valtavik.rtc.enums.ChuangVideoBufferType;
import com.valtavik.rtc.enums.ChuangVideoPixelFormat;
import com.valtavik.rtc.preview.CameraCapture;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CameraFramesTest extends EngineTestBase {
    /**
     * Filled from SDK threads and drained by the tests. add throws once 16 frames wait unread, and
     * a poll that times out returns null, which fails the test at the first index taken from it.
     */
    private final BlockingQueue<Object[]> local = new ArrayBlockingQueue<>(16);

    private static ChuangCustomVideoRenderConfig renderConfig(ChuangVideoPixelFormat format) {
        ChuangCustomVideoRenderConfig config = new ChuangCustomVideoRenderConfig();
        config.videoBufferType = ChuangVideoBufferType.RAW_DATA;
        config.format = format;
        return config;
    }

    /**
     * Runs after login and before any frame is pushed, so every local frame after this point lands
     * in the queue.
     */
    private void localRender() {
        assertEquals(0, engine.enableCustomVideoRender(true, renderConfig(ChuangVideoPixelFormat.NV21)));
        engine.setCustomVideoRenderHandler(new IChuangCustomVideoRenderHandler() {
            @Override
            public void onLocalVideoFrameRawData(ByteBuffer[] data, int[] sizes, ChuangVideoFrameParam info) {
                local.add(new Object[]{data, sizes, info});
            }

            @Override
            public void onRemoteVideoFrameRawData(String id, ByteBuffer[] data, int[] sizes, ChuangVideoFrameParam info) {
            }

            @Override
            public void onRemoteVideoFrameEncodedData(String id, ByteBuffer buffer, int size, ChuangVideoEncodedFrameParam info, long ts) {
            }

            @Override
            public void onLocalVideoFrameTextureData(int textureId, int w, int h, int type, int rotation, float[] matrix, long ts) {
                local.add(new Object[]{w, h, type});
            }
        });
    }

    @Test
    public void rawCameraFramesReachTheLocalRenderTurnedForTheDevice() throws Exception {
        login("room1");
        localRender();
        // Turns texture mode off, so camera frames are expected at onLocalVideoFrameRawData rather
        // than the texture callback.
        engine.useTexture(false);
        CameraCapture capture = CameraPreviewTest.preview(engine);
        // With this static value at 1, the frame param is expected to carry ROTATION_90.
        ChuangLiveEngineImpl.videoRotation = 1;
        Camera camera = (Camera) CameraPreviewTest.field(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full luma plane plus interleaved chroma at half the size, so 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma 16 and chroma 128 make a black picture, so the checks below can tell whether the
        // bytes came through unchanged.
        java.util.Arrays.fill(nv21, 0, size.width * size.height, (byte) 16);
        java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
        Object[] frame = local.poll(10, TimeUnit.SECONDS);
        ChuangVideoFrameParam info = (ChuangVideoFrameParam) frame[2];
        assertEquals(ChuangStreamRotation.ROTATION_90, info.rotation);
        assertEquals(ChuangVideoPixelFormat.NV21, info.videoPixelFormat);
        // The first plane size is the luma plane alone, width times height.
        assertEquals(size.width * size.height, ((int[]) frame[1])[0]);
        // black NV21 stays luma 16, chroma 128
        assertEquals(16, ((ByteBuffer[]) frame[0])[0].get(7) & 0xff);
        assertEquals(128, ((ByteBuffer[]) frame[0])[1].get(0) & 0xff);
        // another format takes planes of its own
        engine.enableCustomVideoRender(true, renderConfig(ChuangVideoPixelFormat.BGRA));
        shadowOf(camera).invokePreviewCallback(nv21);
        frame = local.poll(10, TimeUnit.SECONDS);
        assertEquals(ChuangVideoPixelFormat.BGRA, ((ChuangVideoFrameParam) frame[2]).videoPixelFormat);
        assertEquals(1, ((ByteBuffer[]) frame[0]).length);
        // For a 640x480 preview that is 1228800 bytes.
        assertEquals(size.width * size.height * 4, ((int[]) frame[1])[0]);
        // With custom render off, the same preview frame must not reach the handler. poll without
        // a timeout reads the queue at once.
        engine.enableCustomVideoRender(false, renderConfig(ChuangVideoPixelFormat.BGRA));
        shadowOf(camera).invokePreviewCallback(nv21);
        assertNull(local.poll());
    }

    @Test
    public void textureFramesGiveTheirSizeAndType() throws Exception {
        login("room1");
        localRender();
        CameraCapture capture = CameraPreviewTest.preview(engine);
        // Calls the SurfaceTexture frame listener directly, as if the camera had drawn a frame.
        // Idling the main looper then runs whatever the capture posted, and one texture frame is
        // expected in the queue.
        capture.onFrameAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        Object[] frame = local.poll(10, TimeUnit.SECONDS);
        Camera.Size size = ((Camera) CameraPreviewTest.field(capture, "camera")).getParameters().getPreviewSize();
        // Width is expected to equal the preview height and height the preview width, that is, a
        // quarter turn against the preview size. The type is expected to be 2.
        assertEquals(size.height, frame[0]);
        assertEquals(size.width, frame[1]);
        assertEquals(2, frame[2]);
    }
}
