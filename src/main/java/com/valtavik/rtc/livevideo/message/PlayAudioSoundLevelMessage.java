/*
 * Play sound levels per stream; the list starts empty, giving the audio callback a zero-length
 * array if unfilled.
 */
package com.valtavik.rtc.livevideo.message;

import com.valtavik.rtc.livevideo.audio.LiveVideoSoundLevelInfo;

import java.util.ArrayList;
import java.util.List;

public class PlayAudioSoundLevelMessage extends LiveVideoMessage {
    public List<LiveVideoSoundLevelInfo> soundLevelInfos = new ArrayList<>();
    public int totalVolume;
}
