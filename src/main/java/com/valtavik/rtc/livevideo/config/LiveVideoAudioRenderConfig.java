/*
 * Plain holder of the sample rate and channel count for audio rendering.
 */
package com.valtavik.rtc.livevideo.config;

public class LiveVideoAudioRenderConfig {
    public int sampleRate;
    public int channel;
    public LiveVideoAudioRenderConfig(){}
}
