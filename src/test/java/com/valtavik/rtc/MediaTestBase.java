/*
 * Helpers for tests that feed their own media: enabling custom video or audio capture, playing a
 * stream into a plain SurfaceView, and sending one solid BGRA frame or 10 ms of constant PCM. The
 * send helpers return the engine's result code instead of asserting it, so a test can check
 * refusals as well as successes.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;

import android.view.SurfaceView;

import com.valtavik.rtc.entity.ChuangCustomAudioCaptureConfig;
import com.valtavik.rtc.entity.ChuangCustomVideoCaptureConfig;
import com.valtavik.rtc.entity.ChuangVideoCanvas;
import com.valtavik.rtc.entity.ChuangVideoFrameParam;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.enums.ChuangStreamRotation;
import com.valtavik.rtc.enums.ChuangVideoBufferType;
import com.valtavik.rtc.enums.ChuangVideoPixelFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Custom capture as an app drives it: frames and PCM of its own, published and played back. */
public abstract class MediaTestBase extends EngineTestBase {

    protected void customVideoCapture(ChuangVideoBufferType type) {
        ChuangCustomVideoCaptureConfig config = new ChuangCustomVideoCaptureConfig();
        config.chuangVideoBufferType = type;
        // Only the buffer type is set; the other config fields keep their defaults.
        assertEquals(0, engine.enableCustomVideoCapture(true, config));
    }

    protected void customAudioCapture() {
        ChuangCustomAudioCaptureConfig config = new ChuangCustomAudioCaptureConfig();
        // 16 kHz mono, matching the 160-sample, 320-byte blocks that sendPcm sends.
        config.sampleRate = 16000;
        config.channel = 1;
        assertEquals(0, engine.enableCustomAudioCapture(true, config));
    }

    protected void play(String streamId) {
        ChuangVideoCanvas canvas = new ChuangVideoCanvas();
        // A plain SurfaceView is enough here, since only the play event is awaited.
        canvas.view = new SurfaceView(app);
        assertEquals(0, engine.startPlayStream(streamId, canvas));
        events.await("play " + streamId + " PLAY_CONNECTED 0");
    }

    /** A solid BGRA frame of the given colour (0xAARRGGBB). */
    protected int sendBgraFrame(int width, int height, int argb) {
        // Little-endian putInt writes 0xAARRGGBB as BB GG RR AA, which is BGRA order in memory, so
        // 0xff336699 becomes 99 66 33 ff.
        ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < width * height; i++) {
            frame.putInt(argb);
        }
        // Brings the position back after the fill, so the buffer reads from its first pixel.
        frame.rewind();
        ChuangVideoFrameParam param = new ChuangVideoFrameParam();
        param.width = width;
        param.height = height;
        param.rotation = ChuangStreamRotation.ROTATION_0;
        param.videoPixelFormat = ChuangVideoPixelFormat.BGRA;
        // The size is width × height × 4, so 64x48 gives 12288. The frame goes on the main channel
        // with timestamp 0.
        return engine.sendCustomVideoCaptureRawData(frame, width * height * 4, param, 0, ChuangPublishChannel.MAIN);
    }

    /** 10 ms of 16 kHz mono PCM, every sample the given value. */
    protected int sendPcm(short value) {
        // 160 samples of 2 bytes each; at 16000 Hz, 10 ms is 160 samples.
        ByteBuffer pcm = ByteBuffer.allocateDirect(320).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 160; i++) {
            pcm.putShort(value);
        }
        pcm.rewind();
        return engine.sendCustomAudioCapturePCMData(pcm, 320);
    }
}
