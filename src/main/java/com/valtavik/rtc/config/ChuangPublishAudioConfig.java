/*
 * Describes the audio encoding settings for a published stream, chosen from a small profile id:
 * sample rate, channel count, bitrate in kbps, application mode and complexity. Both constructors
 * are private, so instances come only from the static factory or from clone. The fields stay
 * public and mutable afterwards.
 */
package com.valtavik.rtc.config;

class ChuangPublishAudioConfig implements Cloneable {

    private ChuangPublishAudioConfig() {
    }

    private ChuangPublishAudioConfig(int samplerate, int channel, int bitrateKbps, int application, int complexity) {
        this.samplerate = samplerate;
        this.channel = channel;
        this.bitrateKbps = bitrateKbps;
        this.application = application;
        this.complexity = complexity;
    }

    public int samplerate;
    public int channel;
    public int bitrateKbps;
    public int application;
    public int complexity;

    final static int APPLICATION_COMMUNICATION = 0;
    final static int APPLICATION_MUSIC = 1;

    /**
     * Every profile keeps 16000 Hz mono, and only bitrate, mode and complexity vary. For example,
     * profile 2 yields 64 kbps, music mode and complexity 10. An id outside 0–3 matches no case
     * and keeps the defaults of 16 kbps, communication mode and complexity 10, which differ from
     * profile 0 only in complexity.
     */
    static ChuangPublishAudioConfig createLiveVideoPublishAudioConfigWithProfile(int profileid) {
        int samplerate = 16 * 1000;
        int channel = 1;
        int bitrateKbps = 16;
        int application = APPLICATION_COMMUNICATION;
        int complexity = 10;
        switch (profileid) {
            case 0:
                bitrateKbps = 16;
                application = APPLICATION_COMMUNICATION;
                complexity = 9;
                break;
            case 1:
                bitrateKbps = 32;
                application = APPLICATION_COMMUNICATION;
                complexity = 10;
                break;
            case 2:
                bitrateKbps = 64;
                application = APPLICATION_MUSIC;
                complexity = 10;
                break;
            case 3:
                bitrateKbps = 128;
                application = APPLICATION_MUSIC;
                complexity = 10;
                break;
        }

        return new ChuangPublishAudioConfig(samplerate, channel, bitrateKbps, application, complexity);
    }

    @Override
    protected Object clone() {
        // The class implements Cloneable, so super.clone does not throw here. The field-by-field
        // copy is enough because every field is an int.
        Object copy = null;
        try {
            copy = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }

}
