/*
 * Plain holder for one stream's sound level and voice-activity flag.
 */
package com.valtavik.rtc.livevideo.audio;

public class LiveVideoSoundLevelInfo {
    public String streamID;
    public int soundLevel;
    public boolean vad;
}
