package com.valtavik.rtc.entity;

/**
 * @description Custom audio rendering configuration
 */

public class ChuangCustomAudioRenderConfig {
    /**
     *  Sampling rate
     */
    public int sampleRate;
    /**
     *  1: mono, 2: dual-channel
     */
    public int channel;
}
