/*
 * Capture sound-level message whose constructor always supplies a LiveVideoSoundLevelInfo, which
 * PublishMessageHandler hands to the audio callback.
 */
package com.valtavik.rtc.livevideo.message;

import com.valtavik.rtc.livevideo.audio.LiveVideoSoundLevelInfo;

public class CaptureAudioSoundLevelMessage extends LiveVideoMessage {
    LiveVideoSoundLevelInfo soundLevelInfo;

    public CaptureAudioSoundLevelMessage() {
        soundLevelInfo = new LiveVideoSoundLevelInfo();
    }
}
