package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.audio.LiveVideoSoundLevelInfo;

public interface SoundLevelCallback {
    /**
     * onSoundLevels delivers levels for many streams, onSoundLevel for one speaker.
     */
    void onPlaySoundLevelUpdate(LiveVideoSoundLevelInfo[] audioLevels);
    void onCaptureSoundLevelUpdate(LiveVideoSoundLevelInfo speaker);
}
