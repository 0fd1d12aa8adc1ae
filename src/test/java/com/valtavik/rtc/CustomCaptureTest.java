/*
 * Publishes frames an app supplies itself through custom video capture, as raw BGRA, GL textures
 * and encoded data, and checks that they come back out through playback. handler registers a
 * capture handler whose onStart and onStop count down the two latches. This lets the tests wait
 * for the engine to start and stop asking for frames. Each test logs in, chooses the buffer type,
 * sets the handler and publishes before sending.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtavik.rtc.entity.ChuangTrafficControlInfo;
import com.valtavik.rtc.entity.ChuangVideoEncodedFrameParam;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.enums.ChuangStreamRotation;
import com.valtavik.rtc.enums.ChuangVideoBufferType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CustomCaptureTest extends MediaTestBase {

    /**
     * Counted down once from the handler's SDK callbacks. await returns false if 10 s pass first.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);

    private void handler() {
        assertEquals(0, engine.setCustomVideoCaptureHandler(new IChuangCustomVideoCaptureHandler() {
            @Override
            public boolean onStart(int channel) {
                started.countDown();
                return true;
            }

            @Override
            public void onStop(int channel) {
                stopped.countDown();
            }

            @Override
            public void onEncodedDataTrafficControl(ChuangTrafficControlInfo info, int channel) {
            }

            @Override
            public void onRequestKeyFrame(int channel) {
            }
        }));
    }

    @Test
    public void rawFramesReachTheEngineOnceTheHandlerIsStarted() throws Exception {
        login("room1");
        customVideoCapture(ChuangVideoBufferType.RAW_DATA);
        handler();
        publish("s1", ChuangPublishChannel.MAIN);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        play("s1");
        // A 64x48 frame of one colour; 0 means the engine accepted it.
        assertEquals(0, sendBgraFrame(64, 48, 0xff336699));
        events.await("firstVideo s1");
        events.await("size s1 64x48");
        // The prefix fixes videoFps at 1, and its trailing space keeps 10 or 12 from matching.
        String quality = events.await("publishQuality s1 1 ");
        // The line ends with uploadBytes, expected as 12288, which equals 64 × 48 × 4, one BGRA
        // frame.
        assertTrue(quality, quality.endsWith(" 12288"));
        // Encoded data is refused with 12023 while capture is enabled for raw data.
        assertEquals(12023, engine.sendCustomVideoCaptureEncodedData(ByteBuffer.allocateDirect(4), 4,
                new ChuangVideoEncodedFrameParam(), 0));
        engine.stopPublishStream();
        // Stopping the publish must reach the handler's onStop.
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void textureAndEncodedFramesReachTheEngine() {
        login("room1");
        customVideoCapture(ChuangVideoBufferType.GL_TEXTURE);
        handler();
        publish("s1", ChuangPublishChannel.MAIN);
        play("s1");
        // Sends texture id 1 at 32x16 with type 1, rotation 0, a blank matrix and timestamp 0. The
        // played size shows the engine used the given size.
        assertEquals(0, engine.sendCustomVideoCaptureTextureData(1, 32, 16, 1, 0, new float[16], 0));
        events.await("size s1 32x16");
        engine.stopPublishStream();
        // Switching to encoded capture comes only after the first publish has ended.
        events.await("publish s1 PUIBLISH_DISCONNECTED");
        // No handler is set again for s2.
        customVideoCapture(ChuangVideoBufferType.ENCODED_DATA);
        publish("s2", ChuangPublishChannel.MAIN);
        play("s2");
        ChuangVideoEncodedFrameParam param = new ChuangVideoEncodedFrameParam();
        param.width = 80;
        param.height = 60;
        param.isKeyframe = true;
        param.rotation = ChuangStreamRotation.ROTATION_0;
        // put leaves the position at 6 without a flip. The byte order setting has no effect on
        // bulk byte puts.
        ByteBuffer data = ByteBuffer.allocateDirect(6).order(ByteOrder.BIG_ENDIAN).put(new byte[]{0, 0, 0, 1, 0x65, 1});
        // Size 6 matches the bytes written. Width and height come only from param, and the played
        // size 80x60 shows they were used.
        assertEquals(0, engine.sendCustomVideoCaptureEncodedData(data, 6, param, 0));
        events.await("size s2 80x60");
    }
}
