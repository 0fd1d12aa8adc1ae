/*
 * Carries the settings for one encoder: size, frame rate, bitrates, quality mode, fill mode,
 * channel, stream id and key frame interval. The public constructor fills them in and maps an
 * unknown quality mode to frame-rate first. isValid checks that the required numbers are positive.
 */
package com.valtavik.rtc.livevideo.video.codec;

public class VideoCodecParameters {
    /**
     * Assigned to bitrateCap by the public constructor. Bitrates here are in kbps, since the
     * encoders multiply them by 1000.
     */
    static final int DEFAULT_BITRATE_KBPS_LIMIT = 400;
    static final float MIN_FPS_FACTOR = 0.5f;

    static final float MIN_BITRATE_FACTOR = 0.25f;
    // Available Quality Type
    public static final int VIDEO_CODEC_QUALITY_TYPE_FPS_FIRST = 0;        // 帧率优先

    public static final int VIDEO_CODEC_QUALITY_TYPE_BITRATE_FIRST = 1;        // 码率优先
    // Available Render Type
    public static final int RENDER_TYPE_SURFACEVIEW = 0;        // 视图渲染，使用SurfaceView
    public static final int RENDER_TYPE_TEXTUREVIEW = 1;        // 视图渲染，使用TextureView
    public int width;
    public int height;
    public int fps;
    public int bitrateStart;
    public int channel;
    int maxFpsLimit;
    int bitrateLimitKbps;
    int qualityLevel;
    int bitrateMax;
    int bitrateMin;
    int bitrateCap;
    int codecQualityType;
    public int videoFillMode;
    // 是否禁用 input surface，禁用后使用内存编码
    boolean disableSurface = false;
    public String streamId = "";
    int keyIntervalSec;

    /**
     * Leaves every number at 0, bitrateCap included, so isValid stays false until the fields are
     * set.
     */
    VideoCodecParameters() {
    }

    /**
     * maxFpsLimit, bitrateLimitKbps and qualityLevel are not set here and stay 0.
     */
    public VideoCodecParameters(int width, int height, int fps, int startBitrate, int maxBitrate, int minBitrate, int qualityMode, int fillMode, boolean disableSurface, int channel, String streamId, int keyIntervalSec) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrateStart = startBitrate;
        this.bitrateMax = maxBitrate;
        this.bitrateMin = minBitrate;
        this.bitrateCap = DEFAULT_BITRATE_KBPS_LIMIT;
        this.videoFillMode = fillMode;
        this.disableSurface = disableSurface;
        this.channel = channel;
        this.streamId = streamId;
        this.keyIntervalSec = keyIntervalSec;

        // Any other value, for example 5, falls back to VIDEO_CODEC_QUALITY_TYPE_FPS_FIRST.
        if (qualityMode == VIDEO_CODEC_QUALITY_TYPE_BITRATE_FIRST || qualityMode == VIDEO_CODEC_QUALITY_TYPE_FPS_FIRST) {
            this.codecQualityType = qualityMode;
        } else {
            this.codecQualityType = VIDEO_CODEC_QUALITY_TYPE_FPS_FIRST;// 无效值默认帧率优先
        }
    }

    final boolean isValid() {
        // Checks only that each value is positive: min, start and max are not compared with each
        // other, and channel and keyIntervalSec are not checked.
        if (this.width > 0 && this.height > 0
                && this.fps > 0 && this.bitrateStart > 0 && this.bitrateMin > 0
                && this.bitrateMax > 0 && this.bitrateCap > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a readable name for a quality type, with "Unknown" for values outside the two
     * constants.
     */
    static String getQualityTypeName(int qualityType) {
        if (qualityType == VIDEO_CODEC_QUALITY_TYPE_BITRATE_FIRST) {
            return "Bitrate First";
        } else if (qualityType == VIDEO_CODEC_QUALITY_TYPE_FPS_FIRST) {
            return "FPS First";
        } else {
            return "Unknown";
        }
    }
}
