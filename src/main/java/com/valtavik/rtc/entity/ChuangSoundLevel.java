package com.valtavik.rtc.entity;

/**
 * @description Real-time volume and current VAD status of the flow
 */

public class ChuangSoundLevel {
    /**
     * stream id
     */
    public String streamID;
    /**
     * Sound level
     */
    public int soundLevel;
    /**
     * Voice detection (VAD)
     */
    public boolean vad;

}
