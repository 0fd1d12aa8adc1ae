package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.audio.LiveVideoSoundLevelInfo;

public interface SoundLevelCallback {
    /**
     * onPlaySoundLevelUpdate delivers the levels of the played streams, onCaptureSoundLevelUpdate
     * the level of the local capture.
     */
    void onPlaySoundLevelUpdate(LiveVideoSoundLevelInfo[] audioLevels);
    void onCaptureSoundLevelUpdate(LiveVideoSoundLevelInfo speaker);
}
