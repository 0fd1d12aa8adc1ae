/*
 * Keeps one mute and render config per stream id in a map, and every access is synchronized on the
 * manager. The mute setters create a bare BaseStreamConfig placeholder when no entry exists.
 * putPublishConfig or putPlayConfig later replaces that entry and carries over its local mute
 * flags, so a mute set before a stream starts still applies. The typed getters, the typed removers
 * and the fill, flip and view setters act only when the stored entry has the matching subclass.
 * updateRemoteMute records mute changes reported for a remote stream.
 */
package com.valtavik.rtc.livevideo.config;

import com.valtavik.rtc.livevideo.common.Logging;

import java.util.HashMap;

public class StreamConfigManager {
    private final static String TAG = StreamConfigManager.class.getSimpleName();
    /**
     * Holds at most one config per stream id, so a publish config and a play config for the same
     * id replace each other.
     */
    private final HashMap<String, BaseStreamConfig> configs = new HashMap<>();

    public StreamConfigManager() {
    }

    public final synchronized void setAudioMute(String streamID, boolean isMute) {
        BaseStreamConfig curConfig = null;
        // A key that maps to null is treated like a missing one and gets a fresh placeholder.
        if (configs.containsKey(streamID)) {
            curConfig = configs.get(streamID);
            Logging.format(TAG, "update stream: [%s] config, audio mute: [%b]", streamID, isMute);
        }
        if (curConfig == null) {
            curConfig = new BaseStreamConfig();
            Logging.format(TAG, "find stream: [%s] config failed, create set audio mute: [%b]", streamID, isMute);
        }
        // Only audioMute changes; an existing entry keeps its other flags and its subclass, so a
        // play or publish config stays typed.
        curConfig.audioMute = isMute;
        configs.put(streamID, curConfig);
    }

    public final synchronized void setVideoMute(String streamID, boolean isMute) {
        // Logs the request first, then follows the same lookup and placeholder path as
        // setAudioMute.
        Logging.format(TAG, "stream: [%s] set video mute: %b", streamID, isMute);
        BaseStreamConfig curConfig = null;
        if (configs.containsKey(streamID)) {
            curConfig = configs.get(streamID);
            Logging.format(TAG, "update stream: [%s] config, video mute: [%b]", streamID, isMute);
        }
        if (curConfig == null) {
            curConfig = new BaseStreamConfig();
            Logging.format(TAG, "find stream: [%s] config failed, create set video mute: [%b]", streamID, isMute);
        }
        curConfig.videoMute = isMute;
        configs.put(streamID, curConfig);
    }

    /**
     * An unknown id reads as not muted.
     */
    private synchronized boolean isAudioMute(String streamID) {
        if (configs.containsKey(streamID)) {
            BaseStreamConfig config = configs.get(streamID);
            if (config != null) {
                return config.audioMute;
            }
        }
        return false;
    }

    private synchronized boolean isVideoMute(String streamID) {
        if (configs.containsKey(streamID)) {
            BaseStreamConfig config = configs.get(streamID);
            if (config != null) {
                return config.videoMute;
            }
        }
        return false;
    }

    /**
     * Removes whatever kind of entry the id holds, unlike the typed removers below.
     */
    private synchronized void removeConfig(String streamID) {
        configs.remove(streamID);
    }

    /**
     * A play config under the same id stays in place, so removing with the wrong kind does
     * nothing.
     */
    private synchronized void removePublishConfig(String streamID) {
        if (configs.containsKey(streamID)) {
            BaseStreamConfig config = configs.get(streamID);
            if (config instanceof LiveVideoPublishConfig) {
                configs.remove(streamID);
            }
        }
    }

    public final synchronized void removePlayConfig(String streamID) {
        if (configs.containsKey(streamID)) {
            BaseStreamConfig config = configs.get(streamID);
            if (config instanceof LiveVideoPlayConfig) {
                configs.remove(streamID);
            }
        }
    }

    // returns false when the stream is unknown or the remote mute state is already the given one
    public final synchronized boolean updateRemoteMute(String streamID, int mutedState) {
        if (!configs.containsKey(streamID)) {
            Logging.e(TAG, "find streamID: " + streamID + " failed");
            return false;
        } else {
            BaseStreamConfig config = configs.get(streamID);
            if (config == null) {
                Logging.e(TAG, "find streamID: " + streamID + " null config");
                return false;
            } else {
                // Example: with audioMuteRemote false, REMOTE_AUDIO_MUTED (201) sets it and
                // returns true, and a repeat of the same call returns false. States other than the
                // four remote codes, such as STATE_CONNECTED, change nothing and return true.
                switch (mutedState) {
                    case StreamStateCode.REMOTE_AUDIO_MUTED:
                    case StreamStateCode.REMOTE_AUDIO_UNMUTED:
                        boolean isMuted = mutedState == StreamStateCode.REMOTE_AUDIO_MUTED;
                        if (isMuted == config.audioMuteRemote) {
                            return false;
                        } else {
                            config.audioMuteRemote = isMuted;
                            configs.put(streamID, config);
                            return true;
                        }
                    case StreamStateCode.REMOTE_VIDEO_MUTED:
                    case StreamStateCode.REMOTE_VIDEO_UNMUTED:
                        boolean isVideoMuted = mutedState == StreamStateCode.REMOTE_VIDEO_MUTED;
                        if (isVideoMuted == config.videoMuteRemote) {
                            return false;
                        } else {
                            config.videoMuteRemote = isVideoMuted;
                            // There is no break here: after a video change is recorded, control
                            // falls into default and returns true.
                            configs.put(streamID, config);
                        }
                    default:
                        return true;
                }
            }
        }
    }

    /**
     * Returns true even for a placeholder that a mute setter created.
     */
    private synchronized boolean containsConfig(String streamID) {
        return configs.containsKey(streamID);
    }

    private synchronized boolean isPublishConfig(String streamID) {
        if (configs.containsKey(streamID)) {
            BaseStreamConfig config = configs.get(streamID);
            if (config instanceof LiveVideoPublishConfig) {
                return true;
            }
        }
        return false;
    }

    private synchronized boolean isPlayConfig(String streamID) {
        if (configs.containsKey(streamID)) {
            BaseStreamConfig config = configs.get(streamID);
            if (config instanceof LiveVideoPlayConfig) {
                return true;
            }
        }
        return false;
    }

    private synchronized void putPublishConfig(String streamID, LiveVideoPublishConfig publishConfig) {
        // Only the local mute flags are carried over from the old entry; the remote mute flags
        // keep the new object's values.
        if (configs.containsKey(streamID)) {
            BaseStreamConfig existingConfig = configs.get(streamID);
            if (existingConfig != null) {
                publishConfig.videoMute = existingConfig.videoMute;
                publishConfig.audioMute = existingConfig.audioMute;
            }
        }
        configs.put(streamID, publishConfig);
    }

    public final synchronized void putPlayConfig(String streamID, LiveVideoPlayConfig playConfig) {
        // Same carry-over as putPublishConfig, so a mute set on a play stream before playback is
        // kept.
        if (configs.containsKey(streamID)) {
            BaseStreamConfig existingConfig = configs.get(streamID);
            if (existingConfig != null) {
                playConfig.videoMute = existingConfig.videoMute;
                playConfig.audioMute = existingConfig.audioMute;
            }
        }
        configs.put(streamID, playConfig);
    }

    /**
     * Returns null when the id is absent or holds a different kind of config.
     */
    private synchronized LiveVideoPublishConfig getPublishConfig(String streamID) {
        if (configs.containsKey(streamID)) {
            BaseStreamConfig config = configs.get(streamID);
            if (config instanceof LiveVideoPublishConfig) {
                return (LiveVideoPublishConfig) config;
            }
        }
        return null;
    }

    public final synchronized LiveVideoPlayConfig getPlayConfig(String streamID) {
        if (configs.containsKey(streamID)) {
            BaseStreamConfig config = configs.get(streamID);
            if (config instanceof LiveVideoPlayConfig) {
                return (LiveVideoPlayConfig) config;
            }
        }
        return null;
    }

    /**
     * Drops every entry, including placeholders that held pending mute flags.
     */
    private synchronized void clearConfigs() {
        configs.clear();
    }

    public final synchronized void setFillMode(String streamID, int fillMode) {
        // Ignored unless the id holds a play config. The change is made on the stored object, so
        // anyone holding a reference from getPlayConfig sees it.
        if (configs.containsKey(streamID)) {
            BaseStreamConfig config = configs.get(streamID);
            if (config instanceof LiveVideoPlayConfig) {
                LiveVideoPlayConfig curPlayConfig = (LiveVideoPlayConfig) config;
                curPlayConfig.fillMode = fillMode;
            }
        }
    }

    public final synchronized void setFlipMode(String streamID, int mode) {
        if (configs.containsKey(streamID)) {
            BaseStreamConfig config = configs.get(streamID);
            if (config instanceof LiveVideoPlayConfig) {
                LiveVideoPlayConfig curPlayConfig = (LiveVideoPlayConfig) config;
                curPlayConfig.flipMode = mode;
            }
        }
    }

    /**
     * The view is stored as an Object without any check and may be null.
     */
    public final synchronized void setView(String streamID, Object view) {
        if (configs.containsKey(streamID)) {
            BaseStreamConfig config = configs.get(streamID);
            if (config instanceof LiveVideoPlayConfig) {
                LiveVideoPlayConfig curPlayConfig = (LiveVideoPlayConfig) config;
                curPlayConfig.view = view;
            }
        }
    }
}
