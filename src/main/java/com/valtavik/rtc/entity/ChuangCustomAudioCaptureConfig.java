package com.valtavik.rtc.entity;

/**
 * @description Custom audio acquisition configuration
 */

public class ChuangCustomAudioCaptureConfig {
    /**
     *  Sampling rate
     */
    public int sampleRate;
    /**
     *  1: mono, 2: dual-channel
     */
    public int channel;
}
