/*
 * Holds a stream id and RTMP address that LiveVideoPublishConfig.setStreamConfig copies; the id
 * starts as an empty string, which that method rejects, while the address starts null.
 */
package com.valtavik.rtc.livevideo.config;

public class LiveRoomUserStreamConfig {
    private String streamId;
    private String rtmpAddress;

    public LiveRoomUserStreamConfig() {
        this.streamId = "";
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setRtmpAddress(String rtmpAddress) {
        this.rtmpAddress = rtmpAddress;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getRtmpAddress() {
        return rtmpAddress;
    }
}
