/*
 * Builds a video encoding setup from a quality level 0 to 5, then lets callers adjust single
 * values through setters that check them and return whether they were accepted. Each level fixes a
 * portrait resolution and bitrate, a 15 fps rate and audio profile 0. LiveVideoPublishConfig later
 * reads every value through the getters, including the package-private audio profile.
 */
package com.valtavik.rtc.livevideo.config;

public class LiveRoomVideoConfig {
    private int flipMode = 0;
    private int fillMode = 0;
    private int encodeWidth;
    private int encodeHeight;
    private int fps;
    private int bitrateKbps;
    private boolean audioOnly;
    /**
     * Only the length of VIDEO_FPSS is used, as the upper bound of valid quality levels;
     * VIDEO_BITRATES is indexed by level.
     */
    public static final int[] VIDEO_FPSS = {5, 10, 15, 20, 25, 30};
    public static final int[] VIDEO_BITRATES = {300, 400, 600, 1200, 1500, 3000};
    private AudioProfile audioProfile;

    public LiveRoomVideoConfig() {
        applyQualityLevel(2);
    }

    public LiveRoomVideoConfig(int quality) {
        // Levels outside 0 to 5 fall back to level 2, which also keeps VIDEO_BITRATES[quality] in
        // applyQualityLevel inside the array.
        if (quality >= VIDEO_FPSS.length || quality < 0) {
            quality = 2;
        }
        applyQualityLevel(quality);
    }

    public void setAudioProfile(int profile) {
        this.audioProfile = AudioProfile.fromProfile(profile);
    }

    private void applyQualityLevel(int quality) {
        switch (quality) {
            case 0:
                this.encodeWidth = 180;
                this.encodeHeight = 320;
                break;
            case 1:
                this.encodeWidth = 270;
                this.encodeHeight = 480;
                break;
            case 2:
                this.encodeWidth = 360;
                this.encodeHeight = 640;
                break;
            case 3:
                this.encodeWidth = 540;
                this.encodeHeight = 960;
                break;
            case 4:
                this.encodeWidth = 720;
                this.encodeHeight = 1280;
                break;
            case 5:
                this.encodeWidth = 1080;
                this.encodeHeight = 1920;
                break;
        }

        this.fps = 15;
        // Example: level 4 gives 720 by 1280 at 15 fps and 1200 kbps.
        this.bitrateKbps = VIDEO_BITRATES[quality];
        // Resets audio to profile 0, replacing any profile that was set earlier.
        this.audioProfile = AudioProfile.fromProfile(0);
    }

    public boolean setVideoResolution(int width, int height) {
        if (width > 0 && height > 0) {
            this.encodeWidth = width;
            this.encodeHeight = height;
            return true;
        } else {
            return false;
        }
    }

    public boolean setVideoFps(int fps) {
        // Accepts 1 to 300; a rejected value leaves the previous rate unchanged.
        if (fps > 0 && fps <= 300) {
            this.fps = fps;
            return true;
        } else {
            return false;
        }
    }

    public boolean setVideoBitrateKbps(int kbps) {
        if (kbps > 0 && kbps < 100000) {
            this.bitrateKbps = kbps;
            return true;
        } else {
            return false;
        }
    }

    public void setAudioOnly(boolean isAudioOnly) {
        this.audioOnly = isAudioOnly;
    }

    public void setVideoFlipMode(int flip) {
        this.flipMode = flip;
    }

    public void setVideoFillMode(int fillMode) {
        this.fillMode = fillMode;
    }

    public boolean setVideoConfig(LiveRoomVideoConfig config) {
        // The non-short-circuit &= runs every setter even after an earlier rejection, so valid
        // values are still copied, and the result is true only if all three were accepted; flip,
        // fill, audio-only and the audio profile are not copied.
        boolean b = this.setVideoBitrateKbps(config.getVideoBitrateKbps());
        b &= this.setVideoFps(config.getVideoFps());
        b &= this.setVideoResolution(config.getVideoEncodeWidth(), config.getVideoEncodeHeight());
        return b;
    }

    public int getVideoEncodeWidth() {
        return this.encodeWidth;
    }

    public int getVideoEncodeHeight() {
        return this.encodeHeight;
    }

    public int getVideoBitrateKbps() {
        return this.bitrateKbps;
    }

    public int getVideoFps() {
        return this.fps;
    }

    public boolean getIsAudioOnly() {
        return this.audioOnly;
    }

    public int getVideoFlip() {
        return this.flipMode;
    }

    public int getVideoFillMode() {
        return this.fillMode;
    }

    final AudioProfile getAudioProfile() {
        return this.audioProfile;
    }
}
