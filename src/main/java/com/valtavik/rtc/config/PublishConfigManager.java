/*
 * Keeps per-channel publish settings in a map keyed by the channel's int value, and lets callers
 * edit or read them either by channel or by stream id. Channel-based setters go through
 * getOrCreateConfig, so the first write to a channel creates a default config. Stream-id methods
 * instead scan the map and act on the first entry whose streamID matches, and they create nothing.
 * Every public method is synchronized on the manager. Reads by channel return clones, while
 * findPublishConfig hands back the stored object.
 */
package com.valtavik.rtc.config;

import com.valtavik.rtc.entity.ChuangAudioConfig;
import com.valtavik.rtc.entity.ChuangVideoConfig;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.enums.ChuangVideoBufferType;
import com.valtavik.rtc.livevideo.common.Logging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PublishConfigManager {

    private static final String TAG = ChuangPublishConfig.class.getSimpleName();
    /**
     * Owns the stored configs. Setters change these objects in place, so a put after
     * getOrCreateConfig only stores the same object again under the same key.
     */
    HashMap<Integer, ChuangPublishConfig> configs;

    public PublishConfigManager() {
        configs = new HashMap<>();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public final synchronized void updateVideoConfig(
            ChuangPublishChannel channel, ChuangVideoConfig videoConfig) {
        ChuangPublishConfig config = getOrCreateConfig(channel);
        if (config == null) {
            return;
        }
        config.videoConfig = (ChuangVideoConfig) videoConfig.clone();
        // The render mode is also kept on the publish config as its int value, next to the video
        // config object.
        config.videoRenderMode = videoConfig.videoRenderMode.value();
        configs.put(channel.value(), config);
    }

    /**
     * 获取某个发布通道的流ID
     */
    public final synchronized String getStreamId(ChuangPublishChannel channel) {
        return getStreamId(channel.value());
    }

    /**
     * An unknown channel yields an empty string, which is also the default streamID of a new
     * config. Callers therefore cannot tell an absent channel from one with no stream id set.
     */
    public final synchronized String getStreamId(int channelValue) {
        if (!configs.containsKey(channelValue)) {
            return "";
        }
        return configs.get(channelValue).streamID;
    }

    public final synchronized void setVideoBufferType(
            ChuangPublishChannel channel, ChuangVideoBufferType videoBufferType) {
        ChuangPublishConfig config = getOrCreateConfig(channel);
        if (config == null) {
            return;
        }
        config.customVideoBufferType = videoBufferType.value();
        configs.put(channel.value(), config);
    }

    /**
     * 设置指定频道的音频设置参数
     */
    public final synchronized void setAudioConfig(ChuangPublishChannel channel, ChuangAudioConfig audioprofile) {
        ChuangPublishConfig config = getOrCreateConfig(channel);
        // The profile id is mapped through the audio factory, so ids outside 0–3 give the factory
        // defaults rather than an error.
        config.audioConfig = ChuangPublishAudioConfig.createLiveVideoPublishAudioConfigWithProfile(audioprofile.profileId.value());
        configs.put(channel.value(), config);
    }

    /**
     * 设置指定频道的流ID
     */
    public final synchronized void setStreamId(int channelValue, String streamID) {
        // No put is needed because the stored object is edited in place. The stream-id lookups
        // below depend on this value; if two channels share one id, whichever entry HashMap
        // iteration visits first wins.
        ChuangPublishConfig config = getOrCreateConfig(channelValue);
        config.streamID = streamID;
    }

    /**
     * 设置指定频道转直播地址
     */
    public final synchronized void setRtmpAddress(int channelValue, String rtmpAddress) {
        ChuangPublishConfig config = getOrCreateConfig(channelValue);
        config.rtmpAddress = rtmpAddress;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private synchronized boolean isVideoMute(String streamID) {
        // An unknown stream id logs a warning and reports the stream as not muted.
        for (Map.Entry<Integer, ChuangPublishConfig> e : configs.entrySet()) {
            if (e.getValue().streamID.equals(streamID)) {
                Logging.format(TAG, "get publish stream video mute: %s, %b", streamID, e.getValue().videoMute);
                return e.getValue().videoMute;
            }
        }
        Logging.w(TAG, "can not find publish stream v: " + streamID + " in config");
        return false;
    }

    /**
     * Unlike the channel setters, an unknown stream id creates no config; the call only logs a
     * warning.
     */
    public final synchronized void setVideoMute(String streamID, boolean videoMute) {
        for (Map.Entry<Integer, ChuangPublishConfig> e : configs.entrySet()) {
            if (e.getValue().streamID.equals(streamID)) {
                e.getValue().videoMute = videoMute;
                Logging.format(TAG, "set publish stream video mute: %s, %b", streamID, videoMute);
                return;
            }
        }
        Logging.w(TAG, "can not find publish stream v: " + streamID + " in config");
    }

    public final synchronized void setVideoFlipMode(int channel, int videoFlippedHorizontally) {
        ChuangPublishConfig config = getOrCreateConfig(channel);
        config.videoFlipMode = videoFlippedHorizontally;
        configs.put(channel, config);
    }

    /**
     * When no entry matches, nothing changes and nothing is logged.
     */
    public final synchronized void setVideoFlipMode(String streamID, int videoFlippedHorizontally) {
        for (Map.Entry<Integer, ChuangPublishConfig> e : configs.entrySet()) {
            if (e.getValue().streamID.equals(streamID)) {
                Logging.format(TAG, "set publish stream video flip: %s, %d", streamID, videoFlippedHorizontally);
                ChuangPublishConfig config = e.getValue();
                config.videoFlipMode = videoFlippedHorizontally;
                configs.put(e.getKey(), config);
                return;
            }
        }
    }

    public final synchronized void setAudioMute(String streamID, boolean audioMute) {
        for (Map.Entry<Integer, ChuangPublishConfig> e : configs.entrySet()) {
            if (e.getValue().streamID.equals(streamID)) {
                e.getValue().audioMute = audioMute;
                Logging.format(TAG, "set publish stream audio mute: %s, %b", streamID, audioMute);
                return;
            }
        }
        Logging.w(TAG, "can not find publish stream a: " + streamID + " in config");
    }

    private synchronized boolean isAudioMute(String streamID) {
        for (Map.Entry<Integer, ChuangPublishConfig> e : configs.entrySet()) {
            if (e.getValue().streamID.equals(streamID)) {
                Logging.format(TAG, "get publish stream audio mute: %s, %b", streamID, e.getValue().audioMute);
                return e.getValue().audioMute;
            }
        }
        Logging.w(TAG, "can not find publish stream a: " + streamID + " in config");
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public final synchronized ChuangVideoConfig getVideoConfig(ChuangPublishChannel channel) {
        // Returns null for a channel that was never written, otherwise a clone of the stored video
        // config.
        if (!configs.containsKey(channel.value())) {
            return null;
        }
        return (ChuangVideoConfig) configs.get(channel.value()).videoConfig.clone();
    }

    private synchronized ChuangAudioConfig getAudioConfig(ChuangPublishChannel channel) {
        if (!configs.containsKey(channel.value())) {
            return null;
        }
        return (ChuangAudioConfig) configs.get(channel.value()).audioConfig.clone();
    }

    private synchronized ChuangPublishConfig getPublishConfigFor(ChuangPublishChannel channel) {
        return getPublishConfig(channel.value());
    }

    /**
     * Returns the stored object itself, not a clone, so changes the caller makes alter the
     * manager's state. Returns null when no stream id matches.
     */
    public final synchronized ChuangPublishConfig findPublishConfig(String streamId) {
        for (Map.Entry<Integer, ChuangPublishConfig> e : configs.entrySet()) {
            if (e.getValue().streamID.equals(streamId)) {
                Logging.format(TAG, "get publish stream audio mute: %s, %b", streamId, e.getValue().audioMute);
                return e.getValue();
            }
        }
        Logging.e(TAG, "find publish config failed: " + streamId + ", use default");
        return null;
    }

    /**
     * Returns a shallow clone. Its top-level fields can be changed freely, but the nested video
     * and audio configs are shared with the stored config.
     */
    public final synchronized ChuangPublishConfig getPublishConfig(int channel) {
        if (!configs.containsKey(channel)) {
            return null;
        }
        return (ChuangPublishConfig) configs.get(channel).clone();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public final synchronized void clear() {
        configs.clear();
    }

    private synchronized void removeByStreamId(String streamID) {
        // Removing through the iterator avoids ConcurrentModificationException. Unlike the other
        // stream-id methods, this loop keeps going and removes every entry with a matching stream
        // id.
        Iterator<Map.Entry<Integer, ChuangPublishConfig>> iterator = configs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ChuangPublishConfig> e = iterator.next();
            if (e.getValue().streamID.equals(streamID)) {
                Logging.format(TAG, "remove publish stream config: %s", streamID);
                iterator.remove();
            }
        }
    }

    /**
     * 仅支持发布音频流
     */
    public final synchronized void setAudioOnly(ChuangPublishChannel channel, boolean isAudioOnly) {
        ChuangPublishConfig config = getOrCreateConfig(channel);
        config.isAudioOnly = isAudioOnly;
        configs.put(channel.value(), config);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ChuangPublishConfig getOrCreateConfig(ChuangPublishChannel channel) {
        return getOrCreateConfig(channel.value());
    }

    /**
     * Not synchronized itself, but every caller is a synchronized method, so map access stays
     * under the manager's lock. For example, setStreamId(1, "a") on an empty map stores a new
     * config with publishChannel 1, then sets its streamID to "a".
     */
    private ChuangPublishConfig getOrCreateConfig(int channelValue) {
        if (!configs.containsKey(channelValue)) {
            ChuangPublishConfig config = new ChuangPublishConfig();
            config.publishChannel = channelValue;
            configs.put(channelValue, config);
        }
        return configs.get(channelValue);
    }

}
