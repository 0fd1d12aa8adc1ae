/*
 * Plain holder of a sample rate, channel count and type for audio recording.
 */
package com.valtavik.rtc.livevideo.config;

public class LiveVideoAudioRecordConfig {
    public int sampleRate;
    public int channelCount;
    public int type;
    public LiveVideoAudioRecordConfig() {
    }
}
