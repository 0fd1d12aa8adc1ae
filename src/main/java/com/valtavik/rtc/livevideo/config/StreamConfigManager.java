package com.valtavik.rtc.livevideo.config;

import com.valtavik.rtc.livevideo.common.Logging;

import java.util.HashMap;

/**
 * Holds one entry per stream ID, whether a publish config, a play config or a bare
 * BaseStreamConfig with only mute flags. Every method locks this manager. Returned configs are the
 * stored objects, so later changes to them happen outside the lock.
 */
public class StreamConfigManager {
    private final static String TAG = StreamConfigManager.class.getSimpleName();
    private final HashMap<String, BaseStreamConfig> configs = new HashMap<>();

    public StreamConfigManager() {
    }

    public final synchronized void setAudioMute(String mStreamID, boolean isMute) {
        BaseStreamConfig curConfig = null;
        if (configs.containsKey(mStreamID)) {
            curConfig = configs.get(mStreamID);
            Logging.format(TAG, "update stream: [%s] config, audio mute: [%b]", mStreamID, isMute);
        }
        // Muting an unknown stream creates a placeholder entry, so the state survives until a
        // publish or play config is put for that ID.
        if (curConfig == null) {
            curConfig = new BaseStreamConfig();
            Logging.format(TAG, "find stream: [%s] config failed, create set audio mute: [%b]", mStreamID, isMute);
        }
        curConfig.audioMute = isMute;
        configs.put(mStreamID, curConfig);
    }

    public final synchronized void setVideoMute(String mStreamID, boolean isMute) {
        Logging.format(TAG, "stream: [%s] set video mute: %b", mStreamID, isMute);
        BaseStreamConfig curConfig = null;
        if (configs.containsKey(mStreamID)) {
            curConfig = configs.get(mStreamID);
            Logging.format(TAG, "update stream: [%s] config, video mute: [%b]", mStreamID, isMute);
        }
        if (curConfig == null) {
            curConfig = new BaseStreamConfig();
            Logging.format(TAG, "find stream: [%s] config failed, create set video mute: [%b]", mStreamID, isMute);
        }
        curConfig.videoMute = isMute;
        configs.put(mStreamID, curConfig);
    }

    /**
     * Unknown streams read as not muted.
     */
    private synchronized boolean isAudioMute(String mStreamID) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config != null) {
                return config.audioMute;
            }
        }
        return false;
    }

    private synchronized boolean isVideoMute(String mStreamID) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config != null) {
                return config.videoMute;
            }
        }
        return false;
    }

    private synchronized void removeConfig(String mStreamID) {
        configs.remove(mStreamID);
    }

    /**
     * Removes only publish entries; a play entry or placeholder under the same ID stays.
     */
    private synchronized void removePublishConfig(String mStreamID) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config instanceof LiveVideoPublishConfig) {
                configs.remove(mStreamID);
            }
        }
    }

    /**
     * Removes only play entries; publish entries and mute placeholders under the same ID stay.
     */
    public final synchronized void removePlayConfig(String mStreamID) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config instanceof LiveVideoPlayConfig) {
                configs.remove(mStreamID);
            }
        }
    }

    // returns false when the stream is unknown or the remote mute state is already the given one
    public final synchronized boolean updateRemoteMute(String mStreamID, int mutedState) {
        // Unlike the local mute setters, this never creates an entry.
        if (!configs.containsKey(mStreamID)) {
            Logging.e(TAG, "find streamID: " + mStreamID + " failed");
            return false;
        } else {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config == null) {
                Logging.e(TAG, "find streamID: " + mStreamID + " null config");
                return false;
            } else {
                // Each pair drives one flag: 201 sets audio muted and 202 clears it, while 203 and
                // 204 do the same for video.
                switch (mutedState) {
                    case StreamStateCode.REMOTE_AUDIO_MUTED:
                    case StreamStateCode.REMOTE_AUDIO_UNMUTED:
                        boolean isMuted = mutedState == StreamStateCode.REMOTE_AUDIO_MUTED;
                        if (isMuted == config.audioMoteRemote) {
                            return false;
                        } else {
                            config.audioMoteRemote = isMuted;
                            configs.put(mStreamID, config);
                            return true;
                        }
                    // After a changed video flag, execution falls through to default and returns
                    // true. Any other code also returns true without changing anything.
                    case StreamStateCode.REMOTE_VIDEO_MUTED:
                    case StreamStateCode.REMOTE_VIDEO_UNMUTED:
                        boolean isVideoMuted = mutedState == StreamStateCode.REMOTE_VIDEO_MUTED;
                        if (isVideoMuted == config.videoMuteRemote) {
                            return false;
                        } else {
                            config.videoMuteRemote = isVideoMuted;
                            configs.put(mStreamID, config);
                        }
                    default:
                        return true;
                }
            }
        }
    }

    private synchronized boolean containsConfig(String mStreamID) {
        return configs.containsKey(mStreamID);
    }

    private synchronized boolean isPublishConfig(String mStreamID) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config instanceof LiveVideoPublishConfig) {
                return true;
            }
        }
        return false;
    }

    private synchronized boolean isPlayConfig(String mStreamID) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config instanceof LiveVideoPlayConfig) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces whatever entry the ID had, carrying over only the local audio and video mute flags.
     * Remote flags on the new config stay as given.
     */
    private synchronized void putPublishConfig(String mStreamID, LiveVideoPublishConfig publishConfig) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig liveVideoPlayConfig = configs.get(mStreamID);
            if (liveVideoPlayConfig != null) {
                publishConfig.videoMute = liveVideoPlayConfig.videoMute;
                publishConfig.audioMute = liveVideoPlayConfig.audioMute;
            }
        }
        configs.put(mStreamID, publishConfig);
    }

    /**
     * Same carry-over as putPublishConfig: stored local mute flags override those on playConfig.
     * Any previous entry, including a publish config, is replaced.
     */
    public final synchronized void putPlayConfig(String mStreamID, LiveVideoPlayConfig playConfig) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig liveVideoPlayConfig = configs.get(mStreamID);
            if (liveVideoPlayConfig != null) {
                playConfig.videoMute = liveVideoPlayConfig.videoMute;
                playConfig.audioMute = liveVideoPlayConfig.audioMute;
            }
        }
        configs.put(mStreamID, playConfig);
    }

    private synchronized LiveVideoPublishConfig getPublishConfig(String mStreamID) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config instanceof LiveVideoPublishConfig) {
                return (LiveVideoPublishConfig) config;
            }
        }
        return null;
    }

    /**
     * Returns null when the ID is absent or holds a publish config or placeholder.
     */
    public final synchronized LiveVideoPlayConfig getPlayConfig(String mStreamID) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config instanceof LiveVideoPlayConfig) {
                return (LiveVideoPlayConfig) config;
            }
        }
        return null;
    }

    private synchronized void clearConfigs() {
        configs.clear();
    }

    /**
     * Ignored unless the entry is a play config; setFlipMode and setView behave the same way.
     */
    public final synchronized void setFillMode(String mStreamID, int fillMode) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config instanceof LiveVideoPlayConfig) {
                LiveVideoPlayConfig curPlayConfig = (LiveVideoPlayConfig) config;
                curPlayConfig.fillMode = fillMode;
            }
        }
    }

    public final synchronized void setFlipMode(String mStreamID, int mode) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config instanceof LiveVideoPlayConfig) {
                LiveVideoPlayConfig curPlayConfig = (LiveVideoPlayConfig) config;
                curPlayConfig.flipMode = mode;
            }
        }
    }

    public final synchronized void setView(String mStreamID, Object mView) {
        if (configs.containsKey(mStreamID)) {
            BaseStreamConfig config = configs.get(mStreamID);
            if (config instanceof LiveVideoPlayConfig) {
                LiveVideoPlayConfig curPlayConfig = (LiveVideoPlayConfig) config;
                curPlayConfig.view = mView;
            }
        }
    }
}
