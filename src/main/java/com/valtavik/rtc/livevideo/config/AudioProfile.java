/*
 * Maps a numeric audio profile to encoder settings that LiveVideoPublishConfig later copies out of
 * the public fields; fromProfile starts from defaults and overrides them per profile.
 */
package com.valtavik.rtc.livevideo.config;

final class AudioProfile {
    public int sampleRate;
    public int channelCount;
    public int bitrateKbps;
    public int complexity;
    public int application;
    /**
     * These are the values stored in application: profiles 2 and 3 select APPLICATION_AUDIO, and
     * every other profile gets APPLICATION_VOIP.
     */
    static final int APPLICATION_VOIP = 0;
    static final int APPLICATION_AUDIO = 1;

    private AudioProfile() {
    }

    // fromProfile always passes 16000 Hz mono
    private AudioProfile(int sampleRate, int channelCount, int bitrateKbps, int application, int complexity) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitrateKbps = bitrateKbps;
        this.application = application;
        this.complexity = complexity;
    }

    static AudioProfile fromProfile(int profile) {
        int bitrateKbps = 16;
        int application = APPLICATION_VOIP;
        int complexity = 10;
        // A profile with no matching case keeps the defaults, so profile 7 gives 16 kbps, VOIP and
        // complexity 10; profile 0 differs from that only in complexity 9.
        switch (profile) {
            case 0:
                complexity = 9;
                break;
            case 1:
                bitrateKbps = 32;
                break;
            case 2:
                application = APPLICATION_AUDIO;
                bitrateKbps = 64;
                break;
            case 3:
                application = APPLICATION_AUDIO;
                bitrateKbps = 128;
        }

        return new AudioProfile(16000, 1, bitrateKbps, application, complexity);
    }
}
