/*
 * Checks the raw-data paths out of the engine: snapshots of the published and played streams as
 * bitmaps, and played frames handed to a custom renderer in I420. Both tests use custom capture,
 * publish s1, play it back and push BGRA frames through sendBgraFrame. This lets the pixels that
 * come out be compared with the colour that went in.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.valtavik.rtc.entity.ChuangCustomVideoRenderConfig;
import com.valtavik.rtc.entity.ChuangVideoEncodedFrameParam;
import com.valtavik.rtc.entity.ChuangVideoFrameParam;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.enums.ChuangVideoBufferType;
import com.valtavik.rtc.enums.ChuangVideoPixelFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SnapshotRenderTest extends MediaTestBase {

    /**
     * Opaque ARGB colour with distinct channels 0x33, 0x66 and 0x99, so a swapped red and blue
     * would fail the checks.
     */
    private static final int COLOUR = 0xff336699;

    @Test
    public void snapshotsAreBitmapsOfTheLastFrame() throws Exception {
        login("room1");
        customVideoCapture(ChuangVideoBufferType.RAW_DATA);
        publish("s1", ChuangPublishChannel.MAIN);
        BlockingQueue<Object[]> shots = new ArrayBlockingQueue<>(4);
        // Results are queued so the test can wait up to ten seconds for each callback.
        engine.takePublishStreamSnapshot((id, error, bitmap) -> shots.add(new Object[]{id, error, bitmap}));
        Object[] none = shots.poll(10, TimeUnit.SECONDS);
        // With no frame captured yet, the publish snapshot reports 12028 and a null bitmap.
        assertEquals(12028, none[1]);
        assertNull(none[2]);
        play("s1");
        // An 8x4 frame, so the bitmap must come back 8 pixels wide.
        sendBgraFrame(8, 4, COLOUR);
        events.await("firstVideo s1");
        engine.takePlayStreamSnapshot("s1", (id, error, bitmap) -> shots.add(new Object[]{id, error, bitmap}));
        Object[] shot = shots.poll(10, TimeUnit.SECONDS);
        assertEquals("s1", shot[0]);
        assertEquals(0, shot[1]);
        Bitmap bitmap = (Bitmap) shot[2];
        assertEquals(8, bitmap.getWidth());
        // Pixel (3,2) lies inside the solid frame, and its ARGB int holds red in bits 16 to 23,
        // green in bits 8 to 15 and blue in bits 0 to 7.
        int pixel = bitmap.getPixel(3, 2);
        // through I420 and back: each channel within a few steps of the colour
        assertEquals(0x33, (pixel >> 16) & 0xff, 4);
        assertEquals(0x66, (pixel >> 8) & 0xff, 4);
        assertEquals(0x99, pixel & 0xff, 4);
    }

    @Test
    public void playedFramesReachTheCustomRenderInItsFormat() throws Exception {
        login("room1");
        customVideoCapture(ChuangVideoBufferType.RAW_DATA);
        ChuangCustomVideoRenderConfig config = new ChuangCustomVideoRenderConfig();
        config.videoBufferType = ChuangVideoBufferType.RAW_DATA;
        config.format = ChuangVideoPixelFormat.I420;
        // Enabled before publishing and playing, so the first played frame already comes in I420.
        assertEquals(0, engine.enableCustomVideoRender(true, config));
        BlockingQueue<Object[]> frames = new ArrayBlockingQueue<>(16);
        // Only the remote raw-data callback records anything, and the other callbacks are left
        // empty.
        engine.setCustomVideoRenderHandler(new IChuangCustomVideoRenderHandler() {
            @Override
            public void onLocalVideoFrameRawData(ByteBuffer[] data, int[] sizes, ChuangVideoFrameParam info) {
            }

            @Override
            public void onRemoteVideoFrameRawData(String id, ByteBuffer[] data, int[] sizes, ChuangVideoFrameParam info) {
                // Stored in order as id, planes, sizes and frame params, which the reads below
                // index by position.
                frames.add(new Object[]{id, data, sizes, info});
            }

            @Override
            public void onRemoteVideoFrameEncodedData(String id, ByteBuffer buffer, int size, ChuangVideoEncodedFrameParam info, long ts) {
            }

            @Override
            public void onLocalVideoFrameTextureData(int textureId, int w, int h, int type, int rotation, float[] matrix, long ts) {
            }
        });
        publish("s1", ChuangPublishChannel.MAIN);
        play("s1");
        // An all-white 8x4 BGRA frame.
        sendBgraFrame(8, 4, 0xffffffff);
        Object[] frame = frames.poll(10, TimeUnit.SECONDS);
        assertEquals("s1", frame[0]);
        ByteBuffer[] planes = (ByteBuffer[]) frame[1];
        assertEquals(3, planes.length);
        // The first size is the Y plane, 8 wide by 4 high, which is 32 bytes; byte 5 checked below
        // is one luma sample in the first row.
        assertEquals(32, ((int[]) frame[2])[0]);
        assertEquals(ChuangVideoPixelFormat.I420, ((ChuangVideoFrameParam) frame[3]).videoPixelFormat);
        // white is luma 235 in limited range
        assertEquals(235, planes[0].get(5) & 0xff);
    }
}
