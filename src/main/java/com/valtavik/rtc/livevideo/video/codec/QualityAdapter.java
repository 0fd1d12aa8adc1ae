/*
 * Keeps all rate state under the object's monitor, so the encoder thread reporting frames and
 * control calls that change targets can interleave. setParameters seeds the limits and starts
 * measuring from scratch. updateBitrate and updatePublishFactor change the inputs of adaptFps, and
 * onFrameEncoded adds bytes to the open window. update is called repeatedly; it closes the window
 * when due and works out fps again. Every codec call goes through setCodecParameters, which does
 * nothing until setCodec has supplied a codec.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.graphics.Point;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.SystemClock;

import com.valtavik.rtc.livevideo.common.LinearFunction;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.common.MovingAverage;

/**
 * Rate control of a hardware encoder: hands bitrate and key-frame requests to the MediaCodec,
 * measures the bitrate of what the codec puts out, and picks the frame rate for the target
 * bitrate. With bitrate first, the frame rate falls in a straight line from the configured rate
 * at bitrateMax / bitrateBeginDecFpsFactor down to fps / minFpsFactor at minBitrateFactor times
 * that bitrate, and stays there below it; with fps first it stays at the configured rate.
 * Bitrates are in kbps.
 */
public class QualityAdapter {
    private static final String TAG = QualityAdapter.class.getSimpleName();

    private MediaCodec codec;
    /**
     * Starts as fps first, so adaptFps returns maxFps until bitrate first is selected.
     */
    private int qualityType = VideoCodecParameters.VIDEO_CODEC_QUALITY_TYPE_FPS_FIRST;
    private int maxFps = 30;
    private int fps = 30;
    private int bitrateMax;
    private int bitrateMin;
    private int targetBitrate;

    /**
     * With these defaults, the frame rate starts to fall below half of bitrateMax and bottoms out
     * at a third of the configured rate.
     */
    private double bitrateBeginDecFpsFactor = 2.0D;
    private double minFpsFactor = 3.0D;
    private double minBitrateFactor = VideoCodecParameters.MIN_BITRATE_FACTOR;

    private boolean filterEnabled = false;
    private int checkIntervalSec = 1;
    /**
     * Created with 3. setupBitrateAdaptFilter resets it to another window size.
     */
    private final MovingAverage bitrateAverage = new MovingAverage(3);
    /**
     * 0 means no measuring interval is open; the next update opens one.
     */
    private long windowStartMs = 0L;
    private long windowBytes = 0L;
    private int measuredBitrate = 0;

    public synchronized void setCodec(MediaCodec codec) {
        this.codec = codec;
    }

    public synchronized void setParameters(VideoCodecParameters params) {
        maxFps = params.fps;
        fps = params.fps;
        bitrateMax = params.bitrateMax;
        bitrateMin = params.bitrateMin;
        targetBitrate = params.bitrateStart;
        qualityType = params.codecQualityType;
        windowStartMs = 0L;
        windowBytes = 0L;
        measuredBitrate = 0;
    }

    public synchronized int getQualityType() {
        return qualityType;
    }

    public synchronized void setQualityType(int qualityType) {
        this.qualityType = qualityType;
        fps = adaptFps();
    }

    /**
     * The new target, held within [bitrateMin, bitrateMax] where they are set, goes to the codec.
     */
    public synchronized void updateBitrate(int bitrateKbps) {
        // Example: with bitrateMax 1500 and bitrateMin 300, a request of 2000 becomes 1500 and a
        // request of 100 becomes 300. A limit of 0 or less is not applied.
        int bitrate = bitrateKbps;
        if (bitrateMax > 0) {
            bitrate = Math.min(bitrate, bitrateMax);
        }
        if (bitrateMin > 0) {
            bitrate = Math.max(bitrate, bitrateMin);
        }
        targetBitrate = bitrate;
        Bundle bundle = new Bundle();
        // MediaCodec takes bits per second, so the value in kbps is multiplied by 1000.
        bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate * 1000);
        setCodecParameters(bundle);
        fps = adaptFps();
    }

    public synchronized void updatePublishFactor(double bitrateBeginDecFpsFactor, double minFpsFactor, double minBitrateFactor) {
        // If any factor is zero or negative, all three keep their old values and fps is not
        // recomputed.
        if (bitrateBeginDecFpsFactor > 0 && minFpsFactor > 0 && minBitrateFactor > 0) {
            this.bitrateBeginDecFpsFactor = bitrateBeginDecFpsFactor;
            this.minFpsFactor = minFpsFactor;
            this.minBitrateFactor = minBitrateFactor;
            fps = adaptFps();
        }
    }

    /**
     * The measured output bitrate: that of the last check interval, or the average of the last
     * windowSize intervals with the filter on.
     */
    public synchronized int getBitrate() {
        return measuredBitrate;
    }

    public synchronized int getTargetBitrate() {
        return targetBitrate;
    }

    public synchronized int getFps() {
        return fps;
    }

    /**
     * Closes the measuring interval once checkIntervalSec has passed, and adapts the frame rate.
     */
    public synchronized void update() {
        long now = SystemClock.elapsedRealtime();
        // Example: 250,000 bytes over a 1,000 ms window give 250000 * 8 / 1000 = 2000; bits
        // divided by milliseconds is kbps.
        if (windowStartMs == 0L) {
            windowStartMs = now;
        } else if (now - windowStartMs >= checkIntervalSec * 1000L) {
            int bitrate = (int) (windowBytes * 8 / (now - windowStartMs));
            bitrateAverage.add(bitrate);
            // Every interval's value goes into the average even with the filter off, so turning
            // the filter on uses values already collected, unless setupBitrateAdaptFilter has
            // reset them.
            measuredBitrate = filterEnabled ? (int) Math.round(bitrateAverage.getAverage()) : bitrate;
            windowStartMs = now;
            windowBytes = 0L;
        }
        // fps is worked out again on every call, even when no interval closed.
        fps = adaptFps();
    }

    public synchronized void requestKeyFrame() {
        Bundle bundle = new Bundle();
        bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        setCodecParameters(bundle);
    }

    public synchronized void setupBitrateAdaptFilter(boolean enable, int windowSize, int checkIntervalSec) {
        filterEnabled = enable;
        bitrateAverage.reset(windowSize);
        // An interval below one second is raised to one, which also keeps the division in update
        // away from zero.
        this.checkIntervalSec = Math.max(1, checkIntervalSec);
    }

    /**
     * Only the size counts toward the window, so key frames and other frames weigh the same.
     */
    public synchronized void onFrameEncoded(boolean keyFrame, int size) {
        windowBytes += size;
    }

    private int adaptFps() {
        if (qualityType != VideoCodecParameters.VIDEO_CODEC_QUALITY_TYPE_BITRATE_FIRST || bitrateMax <= 0) {
            return maxFps;
        }
        // Example: take bitrateMax 2000, maxFps 30, the default factors and minBitrateFactor 0.5.
        // This gives beginBitrate 1000, minFps 10 and minBitrate 500, and a target of 750, halfway
        // along the line, gives 20 fps.
        int beginBitrate = (int) (bitrateMax / bitrateBeginDecFpsFactor);
        // minFps never drops below 1, even when minFpsFactor is larger than maxFps.
        int minFps = Math.max(1, (int) Math.round(maxFps / minFpsFactor));
        int minBitrate = (int) (beginBitrate * minBitrateFactor);
        if (targetBitrate >= beginBitrate) {
            return maxFps;
        }
        if (targetBitrate <= minBitrate) {
            return minFps;
        }
        LinearFunction line = new LinearFunction(new Point(minBitrate, minFps), new Point(beginBitrate, maxFps));
        return (int) Math.round(line.valueAt(targetBitrate));
    }

    private void setCodecParameters(Bundle bundle) {
        // Before setCodec the bundle is dropped, but targetBitrate and fps have already changed.
        if (codec == null) {
            return;
        }
        try {
            codec.setParameters(bundle);
        } catch (IllegalStateException e) {
            // The codec's IllegalStateException is only logged, so a rejected parameter change
            // does not reach the caller.
            Logging.e(TAG, "set codec parameters failed: " + e.getMessage());
        }
    }
}
