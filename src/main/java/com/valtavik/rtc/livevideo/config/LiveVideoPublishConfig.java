/*
 * Flattens the user stream and video configs into the public fields of one publish config, which
 * StreamConfigManager stores. Each setter copies only when the source passes its check and returns
 * whether it did, and on rejection it leaves every field untouched.
 */
package com.valtavik.rtc.livevideo.config;

import android.text.TextUtils;

public class LiveVideoPublishConfig extends BaseStreamConfig {
    public String streamID = "";
    public int publishChannel;
    public int videoBufferType;
    public int videoEncodeWidth = 0;
    public int videoEncodeHeight = 0;
    public int videoBitrateKbps = 0;
    public int videoFps = 0;
    public int videoFlip;
    public int videoFillMode;
    public String rtmpAddress = "";
    public boolean isAudioOnly = false;
    public int audioApplication;
    public int audioSamplerate;
    public int audioChannel;
    public int audioBitrateKbps;
    public int audioComplexity;

    public boolean setStreamConfig(LiveRoomUserStreamConfig config) {
        // TextUtils.isEmpty rejects both a null and an empty id; the RTMP address is copied
        // without any check and may be null.
        if (TextUtils.isEmpty(config.getStreamId())) {
            return false;
        } else {
            this.streamID = config.getStreamId();
            this.rtmpAddress = config.getRtmpAddress();
            return true;
        }
    }

    public boolean setVideoConfig(LiveRoomVideoConfig config) {
        // All four numbers must be positive. The audio profile is then spread into separate
        // fields, which needs getAudioProfile to return non-null, as the LiveRoomVideoConfig
        // constructors ensure.
        if (config.getVideoEncodeWidth() > 0 && config.getVideoEncodeHeight() > 0
                && config.getVideoBitrateKbps() > 0 && config.getVideoFps() > 0) {
            this.videoEncodeWidth = config.getVideoEncodeWidth();
            this.videoEncodeHeight = config.getVideoEncodeHeight();
            this.videoBitrateKbps = config.getVideoBitrateKbps();
            this.videoFps = config.getVideoFps();
            this.isAudioOnly = config.getIsAudioOnly();
            this.videoFlip = config.getVideoFlip();
            this.videoFillMode = config.getVideoFillMode();
            AudioProfile audioProfile = config.getAudioProfile();
            this.audioApplication = audioProfile.application;
            this.audioSamplerate = audioProfile.sampleRate;
            this.audioChannel = audioProfile.channelCount;
            this.audioBitrateKbps = audioProfile.bitrateKbps;
            this.audioComplexity = audioProfile.complexity;
            return true;
        } else {
            return false;
        }
    }
}
