/*
 * Static entry points for encoders: both creation methods return a new CustomCaptureEncoder, and
 * the disable and latency methods only forward to static methods on BaseHardwareVideoEncoderImpl.
 */
package com.valtavik.rtc.livevideo.video.codec;

public class HardwareVideoEncoderFactory {

    public static BaseHardwareVideoEncoderImpl createHardwareVideoEncoder(VideoCodecParameters codecParameters) {
        return createSyncHardwareVideoEncoder(codecParameters);
    }

    public static BaseHardwareVideoEncoderImpl createSyncHardwareVideoEncoder(VideoCodecParameters codecParameters) {
        return new CustomCaptureEncoder(codecParameters);
    }

    /**
     * Returns a new MediaCodecEncoder on each call, separate from the BaseHardwareVideoEncoderImpl
     * path above.
     */
    public static MediaCodecEncoder createMediaCodecEncoder() {
        return new MediaCodecEncoder();
    }

    public static void disableEncoderSurface() {
        BaseHardwareVideoEncoderImpl.disableEncoderSurface();
    }

    public static void disableHwEncoder() {
        BaseHardwareVideoEncoderImpl.disableH264HwCodec();
    }

    public static void setLatencyMode(int level) {
        BaseHardwareVideoEncoderImpl.setLatencyMode(level);
    }
}
