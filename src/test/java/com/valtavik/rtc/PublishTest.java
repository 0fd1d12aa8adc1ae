/*
 * Covers encoder settings and publishing. Video configs are kept per channel and range-checked,
 * and audio configs need a profile. Publishing on MAIN and AUX reports state, quality and
 * stream-list changes. Tests that publish log in first through the base class helpers.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;

import com.valtavik.rtc.entity.ChuangAudioConfig;
import com.valtavik.rtc.entity.ChuangStreamConfig;
import com.valtavik.rtc.entity.ChuangVideoConfig;
import com.valtavik.rtc.enums.ChuangAudioProfileId;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.enums.ChuangStreamMode;
import com.valtavik.rtc.enums.ChuangVideoConfigPreset;

import org.junit.Test;

public class PublishTest extends EngineTestBase {

    @Test
    public void encoderSettingsAreKeptPerChannelAndChecked() {
        ChuangVideoConfig config = new ChuangVideoConfig(ChuangVideoConfigPreset.PRESET_720P);
        // Setting AUX must not change MAIN: below, AUX reads back the 720P width while MAIN reads
        // the width of a default config.
        assertEquals(0, engine.setVideoConfig(config, ChuangPublishChannel.AUX));
        assertEquals(0, engine.setVideoConfig(new ChuangVideoConfig()));
        assertEquals(720, engine.getVideoConfig(ChuangPublishChannel.AUX).encodeWidth);
        assertEquals(360, engine.getVideoConfig().encodeWidth);
        // With 61 fps the same config is refused and setVideoConfig returns 12010.
        config.fps = 61;
        assertEquals(12010, engine.setVideoConfig(config));
        ChuangAudioConfig audio = new ChuangAudioConfig();
        // Any profile makes the audio config valid, while a null config or a freshly built one is
        // refused with 10008.
        audio.profileId = ChuangAudioProfileId.values()[0];
        assertEquals(0, engine.setAudioConfig(audio));
        assertEquals(10008, engine.setAudioConfig(null));
        assertEquals(10008, engine.setAudioConfig(new ChuangAudioConfig()));
        // getAudioProfileId maps a profile's value back to the same constant.
        assertEquals(ChuangAudioProfileId.COMMUNICATE_HIGH_QUALITY,
                ChuangAudioProfileId.getAudioProfileId(ChuangAudioProfileId.COMMUNICATE_HIGH_QUALITY.value()));
    }

    @Test
    public void publishOnMainAndAuxReportsStateAndQuality() {
        login("room1");
        publish("s1", ChuangPublishChannel.MAIN);
        publish("s2", ChuangPublishChannel.AUX);
        ChuangStreamConfig config = new ChuangStreamConfig();
        // config is not published here; it is reused below with an over-long id.
        config.streamMode = ChuangStreamMode.NOMAL;
        // The trailing space limits the match to the id s1 rather than any id that begins with it.
        events.await("publishQuality s1 ");
        engine.stopPublishStream(ChuangPublishChannel.AUX);
        events.await("publish s2 PUIBLISH_DISCONNECTED 0");
        events.await("streams DELETE s2");
        // an id that the engine refuses leaves the channel's stream in place
        config.streamId = new String(new char[256]).replace('\0', 'a');
        // A 256-character id makes startPublishStream return 12012, and the stop that follows
        // still reports s1.
        assertEquals(12012, engine.startPublishStream(config, ChuangPublishChannel.MAIN));
        engine.stopPublishStream(ChuangPublishChannel.MAIN);
        events.await("publish s1 PUIBLISH_DISCONNECTED 0");
    }

    @Test
    public void audioProcessingSwitchesLeaveTheEngineWorking() {
        login("room1");
        engine.enableAEC(true);
        engine.enableANS(true);
        engine.enableAGC(false);
        publish("s1", ChuangPublishChannel.MAIN);
    }
}
