/*
 * Checks that a flip mode set for a published stream is stored in that stream's publish config,
 * polling until the setting appears.
 */
package com.valtavik.rtc.livevideo.jni;

import com.valtavik.rtc.EngineTestBase;
import com.valtavik.rtc.config.ChuangPublishConfig;
import com.valtavik.rtc.enums.ChuangPublishChannel;

import org.junit.Test;

public class ExternalFlipTest extends EngineTestBase {

    @Test
    public void acceptedFlipIsKeptForThePublishedStream() {
        login("room1");
        publish("s1", ChuangPublishChannel.MAIN);
        engine.setExternalCaptureVideoFlip("s1", 1);
        // Polled rather than read once, since the config may be updated after the call returns.
        waitFor(() -> {
            ChuangPublishConfig config = LiveVideoRoomJNI.publishConfigs.findPublishConfig("s1");
            return config != null && config.videoFlipMode == 1;
        });
    }
}
