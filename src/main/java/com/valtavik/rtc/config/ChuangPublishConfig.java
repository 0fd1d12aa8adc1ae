/*
 * Holds one channel's publish settings. The defaults are an empty stream id and relay address,
 * channel 0, profile-0 audio and a new video config.
 */
package com.valtavik.rtc.config;

import com.valtavik.rtc.entity.ChuangVideoConfig;

public class ChuangPublishConfig implements Cloneable {

    public String streamID = "";
    public String rtmpAddress = "";
    public int publishChannel = 0;
    public boolean isAudioOnly = false;
    public ChuangVideoConfig videoConfig = new ChuangVideoConfig();
    public boolean videoMute = false;
    public int videoFlipMode = 0;
    public int videoRenderMode = 0;
    public int customVideoBufferType = 0;
    public ChuangPublishAudioConfig audioConfig =
            ChuangPublishAudioConfig.createLiveVideoPublishAudioConfigWithProfile(0);
    public boolean audioMute = false;

    /**
     * The copy is shallow, so it shares the videoConfig and audioConfig objects with the original.
     */
    @Override
    public Object clone() {
        Object copy = null;
        try {
            copy = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }

}
