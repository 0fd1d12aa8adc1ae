/*
 * Exercises the quality adapter's rate control: how the target bitrate and frame rate follow
 * bitrate updates under each quality type, and how the measured output bitrate is averaged over
 * check intervals on the simulated Robolectric clock; it also checks start-code search in the
 * hardware decoder.
 */
package com.valtavik.rtc.livevideo.video.codec;

import static org.junit.Assert.assertEquals;

import com.valtavik.rtc.livevideo.video.IntPair;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class QualityAdapterTest {

    private static QualityAdapter adapter(int qualityType) {
        QualityAdapter adapter = new QualityAdapter();
        adapter.setParameters(new VideoCodecParameters(360, 640, 30, 800, 1000, 100, qualityType, 0, false, 0, "s1", 1));
        return adapter;
    }

    @Test
    public void bitrateFirstLowersTheFrameRateWithTheTarget() {
        QualityAdapter adapter = adapter(VideoCodecParameters.VIDEO_CODEC_QUALITY_TYPE_BITRATE_FIRST);
        assertEquals(30, adapter.getFps());
        adapter.updateBitrate(500);
        assertEquals(30, adapter.getFps());
        // between 125 kbps (10 fps) and 500 kbps (30 fps) the rate falls in a line
        adapter.updateBitrate(300);
        // 10 + (300 - 125) * 20 / 375 = 19.33, truncated to 19.
        assertEquals(19, adapter.getFps());
        adapter.updateBitrate(50);
        // 50 is clamped up to the 100 kbps minimum, which maps to the lowest rate of 10 fps.
        assertEquals(100, adapter.getTargetBitrate());
        assertEquals(10, adapter.getFps());
        adapter.updateBitrate(5000);
        assertEquals(1000, adapter.getTargetBitrate());
        adapter.setQualityType(VideoCodecParameters.VIDEO_CODEC_QUALITY_TYPE_FPS_FIRST);
        // Under fps-first the frame rate stays at 30 even at the 100 kbps floor.
        adapter.updateBitrate(100);
        assertEquals(30, adapter.getFps());
    }

    @Test
    public void measuresTheOutputBitrateOverTheCheckInterval() {
        QualityAdapter adapter = adapter(VideoCodecParameters.VIDEO_CODEC_QUALITY_TYPE_FPS_FIRST);
        adapter.setupBitrateAdaptFilter(true, 2, 1);
        // The update before any frame opens the interval, so the frame encoded next falls within
        // the one simulated second that follows.
        adapter.update();
        adapter.onFrameEncoded(true, 50000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        adapter.update();
        // 50000 bytes in one second are 400000 bits, reported as 400 kbps.
        assertEquals(400, adapter.getBitrate());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        adapter.update();
        // averaged over the window of two intervals: (400 + 0) / 2
        assertEquals(200, adapter.getBitrate());
    }

    @Test
    public void findsThreeAndFourByteStartCodes() {
        BaseHardwareVideoDecoderImpl decoder = new HardwareVideoDecoderSync(null, 0, 0, "s1", 15, null);
        IntPair four = decoder.findStartCode(new byte[]{0, 0, 0, 1, 0x67}, 0);
        // width is the index just past the start code and height is the code's length, here 4 and
        // 4.
        assertEquals(4, four.width);
        assertEquals(4, four.height);
        IntPair three = decoder.findStartCode(new byte[]{9, 0, 0, 1, 0x68}, 0);
        assertEquals(4, three.width);
        assertEquals(3, three.height);
        assertEquals(-1, decoder.findStartCode(new byte[]{0, 0, 2, 0}, 0).width);
    }
}
