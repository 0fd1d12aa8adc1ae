package com.valtavik.rtc.entity;

import java.nio.ByteBuffer;

/**
 * @description Audio information
 */

public class ChuangAudioMixingData {

    /**
     *  Sampling rate
     */
    public int sampleRate;
    /**
     *  1: mono, 2: dual-channel
     */
    public int channel;
    /**
     *  Bits per sample
     */
    public int bits;
    /**
     *  PCM data
     */
    public ByteBuffer pcmData;
    /**
     *  samples to be processed per channel
     */
    public int needSamplePerChannel;
}
