/*
 * Drives the engine's custom audio path: PCM pushed through custom capture is published, played
 * back and read out through custom render, with mixing and level metering checked on the way. Each
 * test logs in and configures capture or render before publishing and playing. Audio arrives
 * asynchronously, so the tests poll with waitFor and resend PCM each round until the expected
 * samples or events appear.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtavik.rtc.entity.ChuangAudioMixingData;
import com.valtavik.rtc.entity.ChuangCustomAudioRenderConfig;
import com.valtavik.rtc.enums.ChuangPublishChannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AudioTest extends MediaTestBase {

    /**
     * Asks for samples*2 bytes of 16-bit audio, so fetch(4) reads 8 bytes; native byte order lets
     * the shorts read back as written.
     */
    private short[] fetch(int samples) {
        ByteBuffer out = ByteBuffer.allocateDirect(samples * 2).order(ByteOrder.nativeOrder());
        assertEquals(0, engine.fetchCustomAudioRenderPCMData(out, samples * 2));
        short[] pcm = new short[samples];
        out.asShortBuffer().get(pcm);
        return pcm;
    }

    private void renderConfig() {
        ChuangCustomAudioRenderConfig config = new ChuangCustomAudioRenderConfig();
        config.sampleRate = 16000;
        config.channel = 1;
        assertEquals(0, engine.enableCustomAudioRender(true, config));
    }

    @Test
    public void customAudioCaptureDeliversPcm() {
        login("room1");
        customAudioCapture();
        publish("s1", ChuangPublishChannel.MAIN);
        play("s1");
        waitFor(() -> sendPcm((short) 100) == 0 && events.has("firstAudio s1"));
        assertEquals(0, engine.sendCustomAudioCapturePCMData(ByteBuffer.allocate(320), 320));
        // A negative length is rejected with 10008.
        assertEquals(10008, engine.sendCustomAudioCapturePCMData(ByteBuffer.allocate(320), -1));
    }

    @Test
    public void customAudioRenderHandsBackThePlayedPcmOrSilence() {
        login("room1");
        renderConfig();
        customAudioCapture();
        publish("s1", ChuangPublishChannel.MAIN);
        // Before the stream is played, the render output is silence.
        assertEquals(0, fetch(4)[0]);
        play("s1");
        // The fourth fetched sample must equal the value sent through capture.
        waitFor(() -> sendPcm((short) 1234) == 0 && fetch(4)[3] == 1234);
        // A null config and a null buffer are both refused with 10008.
        assertEquals(10008, engine.enableCustomAudioRender(true, null));
        assertEquals(10008, engine.fetchCustomAudioRenderPCMData(null, 4));
    }

    @Test
    public void audioMixingAddsTheHandlersData() {
        login("room1");
        renderConfig();
        customAudioCapture();
        AtomicInteger asked = new AtomicInteger();
        assertEquals(0, engine.enableAudioMixing(true));
        assertEquals(0, engine.setAudioMixingHandler(new IChuangAudioMixingHandler() {
            @Override
            public int onAudioMixingCopyData(ChuangAudioMixingData data) {
                asked.set(data.needSamplePerChannel);
                for (int i = 0; i < data.needSamplePerChannel * data.channel; i++) {
                    // Fills needSamplePerChannel * channel shorts at absolute byte offsets, each
                    // set to 1000.
                    data.pcmData.order(ByteOrder.nativeOrder()).putShort(i * 2, (short) 1000);
                }
                return data.needSamplePerChannel;
            }
        }));
        publish("s1", ChuangPublishChannel.MAIN);
        play("s1");
        // The played sample of 10 plus the mixed 1000 gives 1010.
        waitFor(() -> sendPcm((short) 10) == 0 && fetch(2)[1] == 1010);
        // 160 samples per channel is 10 ms at the 16000 Hz set in renderConfig.
        assertEquals(160, asked.get());
    }

    @Test
    public void soundLevelsAreMeasuredFromTheAudio() {
        login("room1");
        customAudioCapture();
        publish("s1", ChuangPublishChannel.MAIN);
        play("s1");
        // An interval of 5 is rejected and 50 is accepted.
        assertEquals(10008, engine.setSoundLevelMonitorInterval(5));
        assertEquals(0, engine.setSoundLevelMonitorInterval(50));
        engine.startSoundLevelMonitor();
        // 16384 is half of the 16-bit full scale of 32768, so the level expected is 50.
        waitFor(() -> sendPcm((short) 16384) == 0 && events.has("captureLevel s1 50"));
        // The remote side must measure the same level of 50 from the played stream.
        events.await("remoteLevel s1 50");
        engine.stopSoundLevelMonitor();
        assertTrue(events.has("captureLevel"));
    }
}
