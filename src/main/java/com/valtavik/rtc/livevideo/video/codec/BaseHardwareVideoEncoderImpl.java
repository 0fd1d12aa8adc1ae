/*
 * Drives Android MediaCodec video encoding and hands encoded frames to native code. Static methods
 * pick a hardware encoder by walking MediaCodecList against vendor-prefix, SDK-level and
 * color-format tables, gated by process-wide disable flags. An instance configures itself in the
 * constructor and takes raw frames through pushExternalVideoFrame into srcBuffer or the GL
 * renderer. A timing thread paces processFrame against the native audio encode timestamp, applying
 * requested mute, flip, key-frame and quality changes before filling codec input. onCodecOutput
 * and onEncodedFrame queue frames under frameQueueLock, and an output thread drains them every 10
 * ms to pushEncodedVideoData, numbering them and recycling pooled buffers.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Size;
import android.view.Surface;

import com.valtavik.rtc.livevideo.common.CrashReporter;
import com.valtavik.rtc.livevideo.common.DeviceInfo;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.common.MathUtils;
import com.valtavik.rtc.livevideo.common.StatusCode;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJNI;
import com.valtavik.rtc.livevideo.message.NativeMessageInfo;
import com.valtavik.rtc.livevideo.video.EncodedFrame;
import com.valtavik.rtc.livevideo.video.ILiveVideoCustomVideoCaptureSource;
import com.valtavik.rtc.livevideo.video.VideoEncodedFrameParam;
import com.valtavik.rtc.livevideo.video.VideoFrame;
import com.valtavik.rtc.livevideo.video.VideoMediaEngine;
import com.valtavik.rtc.livevideo.video.VideoTrafficControlInfo;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseHardwareVideoEncoderImpl implements VideoEncoder, DrawErrorCallback {
    private static final String TAG = BaseHardwareVideoEncoderImpl.class.getSimpleName();
    private static final int MAX_FPS = 60;
    private static final int DEFAULT_FPS = 15;
    private static final int SUBSAMPLE_FACTOR = 2;
    private static final int FRAME_PUSH_TIMEOUT_MS = 10000;
    private static final int DEFAULT_FORMAT = 6;
    /**
     * Size of each direct buffer that obtainBuffer allocates when the pool is empty;
     * configureCodec overwrites this starting value from the frame size and start bitrate.
     */
    private int maxBufferSize = 8294400;
    private static final int LATENCY_FALLBACK_MS = 200;
    /**
     * Staging array for codec output, sized width*height*3/2 by configureCodec; onCodecOutput
     * copies each output buffer into it and shifts key frames right to make room for the parameter
     * sets.
     */
    private byte[] outputBuffer = null;
    /**
     * Parameter-set bytes placed ahead of every key frame in onCodecOutput; both must be non-null
     * before the first key frame arrives there.
     */
    byte[] spsData = null;
    byte[] ppsData = null;
    /**
     * Recycled direct buffers for queued frames: obtainBuffer takes one, drainFrameQueue rewinds
     * and returns it, and resetCodec empties the pool. The queue is unbounded, so returning a
     * buffer never blocks, and extra buffers allocated under load stay pooled.
     */
    LinkedBlockingQueue<ByteBuffer> bufferPool = new LinkedBlockingQueue();
    /**
     * Configured frame rate, clamped by configureCodec to 1..60 (zero or less becomes 15); it is
     * the divisor in every frame-time and timestamp calculation.
     */
    int fps;
    private int frameIntervalMs;
    int width;
    int height;
    /**
     * Requested encode size; checkResolutionChange compares it with width and height on every
     * processed frame.
     */
    int targetWidth;
    int targetHeight;
    int startBitrate;
    /**
     * Set by requestKeyFrameWithLowBitrate and consumed once by applyKeyFrameRequest on the timing
     * thread.
     */
    boolean keyFrameRequested = false;
    int qualityType = 0;
    int frameRotation = 0;
    /**
     * Requested/applied pairs: the public setters write only the requested value, and processFrame
     * copies it into the applied one on the timing thread, so renderer changes happen there.
     */
    boolean muted = false;
    boolean muteRequested = false;
    int flip = 0;
    int flipRequested = 0;
    Surface encoderSurface;
    MediaCodec codec;
    /**
     * Guards release, resetInternal, pushExternalVideoFrame and onEncodedFrame against each other;
     * the timing and output thread loops do not take it.
     */
    private final Object lock = new Object();
    VideoCodecParameters codecParams;
    private VideoEncoderGl frameRenderer;
    private QualityAdapter rateAdapter = new QualityAdapter();
    private long nativeHandle;
    /**
     * Pacing state for encodeTimedFrames: frames scheduled since baseTimeMillis, the wall-clock
     * base, and the next due time. release zeroes all three, so the next run rebases on the audio
     * clock.
     */
    private long sentFrameCount = 0L;
    private long baseTimeMillis = 0L;
    private long nextFrameTimeMillis = 0L;
    /**
     * currentFrameId counts frames produced on the timing thread; encodedFrameId counts frames
     * handed to native code by the output thread and becomes each frame's id.
     */
    private int currentFrameId = 0;
    private int encodedFrameId = 0;
    /**
     * Frames queued into the codec; fillInputBuffer turns it into presentation timestamps.
     */
    private long inputFrameCount = 0L;
    /**
     * While the rate adapter's fps differs from fps, adaptiveFps holds the adapter's rate and
     * encodeByFps thins frames to it.
     */
    private boolean adaptiveFpsEnabled = false;
    private long fpsFrameCount = 0L;
    private long nextAdaptiveFrameMillis = 0L;
    private AtomicInteger adaptiveFps = new AtomicInteger(0);
    /**
     * The timing thread waits on this between passes; stopTimingThread notifies it to cut the wait
     * short.
     */
    private final Object timingLock = new Object();
    private Thread timingThread;
    private boolean timingRunning = false;
    private boolean encoderReady = false;
    private boolean nativeReady = false;
    /**
     * Wait between timing passes; starts at 1 and configureCodec sets it from the frame interval.
     */
    private int waitIntervalMs = 1;
    private boolean audioOnlyMode = false;
    private long lastFrameTimeMillis = 0L;
    /**
     * Limits the frame-timeout report to one per instance; it is only ever set to true.
     */
    private boolean frameTimeoutReported = false;
    /**
     * True routes processFrame to a renderer draw; false makes it convert srcBuffer into a codec
     * input buffer, and configureCodec then preallocates 4-byte-per-pixel source buffers at the
     * target size.
     */
    boolean ready = true;
    /**
     * Process-wide; once disableH264HwCodec clears it, updateBitrate skips the adapter and
     * fillInputBuffer does nothing for every instance.
     */
    static boolean h264HwEnabled = true;
    private final Object frameQueueLock = new Object();
    /**
     * ArrayDeque is not thread-safe, so every access goes through frameQueueLock.
     */
    private Queue<EncodedFrame> encodedFrameQueue = new ArrayDeque();
    private boolean outputThreadRunning = false;
    private Thread outputThread;
    /**
     * Stride and height of the last pushed frame; a change reallocates srcBuffer and
     * srcBackBuffer.
     */
    private Size srcSize = new Size(0, 0);
    private ByteBuffer srcBuffer;
    private ByteBuffer srcBackBuffer;
    private boolean rateReset = false;
    /**
     * Static, so setLatencyMode affects every instance: zero uses one frame interval as the
     * audio-sync tolerance, any other value uses 200 ms.
     */
    private static int latencyMode = 0;
    boolean flipRequestedFlag = false;
    private static final int DEFAULT_ADAPT_FPS = 30;
    private static final double BITRATE_BEGIN_DEC_FACTOR = 2.0D;
    private static final double MIN_FPS_FACTOR = 3.0D;
    private static final int FPS_STEP = 10;
    private static final int COLOR_FORMAT_VENDOR = 2141391876;
    private static final int MODE_DEFAULT = 0;
    private static String[] blacklistedModels;
    private static String[] fallbackModels;
    private static String[] softwareCodecPrefixes;
    private static final String MIME_AVC = "video/avc";
    private static final String MIME_HEVC = "video/hevc";
    private static final int MAX_ENCODE_FPS = 30;
    private static final int OUTPUT_TIMEOUT_US = 5000;
    private static final String MIME_VP8 = "video/x-vnd.on2.vp8";
    private static final String MIME_VP9 = "video/x-vnd.on2.vp9";
    private double minFpsFactor;
    private double minBitrateFactor;
    private int bitrateDecStep;
    private BitrateAdjustmentType bitrateAdjustment;
    private double bitrateBeginDecFactor;
    private EncodeState encodeState;
    private static int instanceCount;
    int colorFormat;
    private ByteBuffer lastBuffer;
    private static boolean whitelistEnabled;
    static CodecProperty exynos21;
    static CodecProperty exynos23;
    static CodecProperty freescale19;
    static CodecProperty[] avcCodecProps;
    static CodecProperty[] hevcCodecProps;
    /**
     * Mime types removed by the disable methods; the support checks test it before probing
     * MediaCodecList.
     */
    static Set<String> disabledMimeTypes;
    static CodecProperty intel19;
    static CodecProperty intel21;
    static CodecProperty hisi19;
    static CodecProperty hisi21;
    static CodecProperty img19;
    static CodecProperty img21;
    static CodecProperty ms19;
    static CodecProperty mtk19;
    static CodecProperty mtk21;
    static CodecProperty nvidia19;
    static CodecProperty qcomBackup;
    static CodecProperty qcom21;
    static CodecProperty qcomPrimary;
    static CodecProperty rk19;
    static CodecProperty sprd19;
    static CodecProperty google19;
    static int[] defaultColorFormats;
    static int[] surfaceColorFormats;
    static CodecProperty ti19;
    static CodecProperty[] surfaceCodecProps;
    static CodecProperty allwinner19;
    /**
     * Every constructor writes this from its parameters, so the most recently built instance
     * decides isH264HwSupportedUsingTextures.
     */
    static boolean surfaceEncodeDisabled;
    static boolean encoderSurfaceDisabled;
    private MediaCodec legacyCodec;
    private int legacyWidth;
    private int legacyHeight;
    private int legacyStride;
    private long legacyTimestamp;
    private int legacyFlags;
    private int legacyOffset;
    private int legacySize;
    private int legacyBitrate;
    private int legacyFps;
    private long legacyPts;
    private Surface legacySurface;
    private ByteBuffer[] legacyInputBuffers;
    private ByteBuffer[] legacyOutputBuffers;
    private Thread legacyThread;
    /**
     * Capture source for the channel; used for traffic control and key-frame requests when
     * videoBufferType is the custom type 3.
     */
    ILiveVideoCustomVideoCaptureSource captureSource = null;
    /**
     * Compared with 3 and 4, the BUFFER_TYPE_CUSTOM and BUFFER_TYPE_TEXTURE values of
     * VideoBufferType, to choose the custom, texture or byte-buffer path.
     */
    int videoBufferType = 0;
    int videoFormat = 0;
    VideoTrafficControlInfo trafficControlInfo = new VideoTrafficControlInfo();

    /**
     * Fetches the channel's capture source first, because configureCodec runs the whole setup,
     * including buffer pool, codec init and renderer, from inside the constructor.
     */
    BaseHardwareVideoEncoderImpl(VideoCodecParameters params) {
        this.captureSource = VideoMediaEngine.getCaptureSource(params.channel);
        this.codecParams = params;
        surfaceEncodeDisabled = params.disableSurface;
        this.configureCodec(params);
        this.bitrateAdjustment = BitrateAdjustmentType.NO_ADJUSTMENT;
        this.lastBuffer = null;
        this.encodeState = new EncodeState();
    }

    public static void setLatencyMode(int level) {
        latencyMode = level;
    }

    /**
     * Clears the global flag as well as blocking the mime type, so existing instances also stop
     * filling codec input and updating the rate adapter.
     */
    public static void disableH264HwCodec() {
        Logging.w(TAG, "hw encoding is disabled by application.");
        h264HwEnabled = false;
        disabledMimeTypes.add(MIME_AVC);
    }

    public static void disableHEVCHwCodec() {
        Logging.w(TAG, "HEVC encoding is disabled by application.");
        disabledMimeTypes.add(MIME_HEVC);
    }

    public static void disableEncoderSurface() {
        Logging.w(TAG, "encoder surface is disabled by application.");
        encoderSurfaceDisabled = true;
    }

    public static void disableVp8HwCodec() {
        Logging.w(TAG, "VP8 encoding is disabled by application.");
        disabledMimeTypes.add(MIME_VP8);
    }

    public static void disableVp9HwCodec() {
        Logging.w(TAG, "VP9 encoding is disabled by application.");
        disabledMimeTypes.add(MIME_VP9);
    }

    /**
     * Records the whitelist choice in a static and returns false at once for a disabled mime type;
     * otherwise true when findHwEncoder finds an AVC encoder offering one of the buffer color
     * formats.
     */
    public static boolean isH264HwSupported(boolean enableWhitelist) {
        whitelistEnabled = enableWhitelist;
        if (disabledMimeTypes.contains(MIME_AVC)) {
            return false;
        } else {
            return findHwEncoder(MIME_AVC, avcCodecProps, defaultColorFormats) != null;
        }
    }

    /**
     * Each check returns false in turn: the constructor's disable flag, the global surface
     * disable, an exact match of the device brand/model string in the model list, and the AVC
     * disable; only then does it probe for an encoder offering the surface color format.
     */
    public static boolean isH264HwSupportedUsingTextures() {
        if (surfaceEncodeDisabled) {
            Logging.w(TAG, "surface encode is disabled");
            return false;
        } else if (encoderSurfaceDisabled) {
            Logging.w(TAG, "fallback not use surface");
            return false;
        } else if (Arrays.asList(blacklistedModels).contains(DeviceInfo.getBrandModel())) {
            Logging.w(TAG, "Model: " + DeviceInfo.getBrandModel() + " has black listed H.264 surface encoder.");
            return false;
        } else if (disabledMimeTypes.contains(MIME_AVC)) {
            return false;
        } else {
            return findHwEncoder(MIME_AVC, avcCodecProps, surfaceColorFormats) != null;
        }
    }

    /**
     * Same gating as the H.264 check, against hevcCodecProps and the HEVC disable.
     */
    public static boolean isHEVCHwSupported(boolean enableWhitelist) {
        whitelistEnabled = enableWhitelist;
        if (disabledMimeTypes.contains(MIME_HEVC)) {
            return false;
        } else {
            return findHwEncoder(MIME_HEVC, hevcCodecProps, defaultColorFormats) != null;
        }
    }

    /**
     * Always false, whatever the argument; no probe is made.
     */
    public static boolean isVp8HwSupported(boolean enableWhitelist) {
        return false;
    }

    /**
     * Returns the first encoder in MediaCodecList order that lists the mime type, whose name
     * starts with a table prefix at an SDK level no lower than that entry's minimum, and that
     * offers a color from colorList; null when none qualifies.
     */
    public static HwEncoderInfo findHwEncoder(String mime, CodecProperty[] supportedHwCodecProperties, int[] colorList) {
        // First pass only logs every encoder that supports the mime type.
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = null;
            try {
                info = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Logging.e(TAG, "Cannot retrieve encoder codec info" + e.getMessage());
            }

            if (info != null && info.isEncoder()) {
                String codecName = null;
                for (String type : info.getSupportedTypes()) {
                    if (type.equals(mime)) {
                        codecName = info.getName();
                        break;
                    }
                }

                if (codecName != null) {
                    Logging.i(TAG, "loop Found candidate encoder " + codecName);
                }
            }
        }

        // This second pass makes the selection; a codec whose info lookup throws is skipped.
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = null;
            try {
                info = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Logging.e(TAG, "Cannot retrieve encoder codec info" + e.getMessage());
            }

            if (info == null || !info.isEncoder()) {
                continue;
            }

            String codecName = null;
            for (String type : info.getSupportedTypes()) {
                if (type.equals(mime)) {
                    codecName = info.getName();
                    break;
                }
            }

            if (codecName == null) {
                continue;
            }

            Logging.i(TAG, "Found candidate encoder " + codecName);
            boolean supported = false;
            BitrateAdjustmentType adjustment = BitrateAdjustmentType.NO_ADJUSTMENT;
            // The first entry whose prefix matches and whose minimum SDK is met wins; a prefix
            // match below its SDK minimum falls through to later entries. Every entry in the
            // static tables has NO_ADJUSTMENT, so with them adjustment stays NO_ADJUSTMENT.
            for (CodecProperty property : supportedHwCodecProperties) {
                if (!codecName.startsWith(property.prefix)) {
                    continue;
                }

                if (Build.VERSION.SDK_INT < property.minSdk) {
                    Logging.w(TAG, "Codec " + codecName + " is disabled due to SDK version " + Build.VERSION.SDK_INT);
                    continue;
                }

                if (property.bitrateAdjustment != BitrateAdjustmentType.NO_ADJUSTMENT) {
                    adjustment = property.bitrateAdjustment;
                    Logging.w(TAG, "Codec " + codecName + " requires bitrate adjustment: " + adjustment);
                }

                supported = true;
                break;
            }

            if (!supported) {
                continue;
            }

            MediaCodecInfo.CodecCapabilities capabilities;
            try {
                capabilities = info.getCapabilitiesForType(mime);
            } catch (IllegalArgumentException e) {
                Logging.e(TAG, "Cannot retrieve encoder capabilities " + e.getMessage());
                continue;
            }

            for (int codecColor : capabilities.colorFormats) {
                Logging.v(TAG, "   Color: 0x" + Integer.toHexString(codecColor));
            }

            // The outer loop over the caller's list makes its order the preference: a codec
            // offering both of the first two default formats is matched with the first one.
            for (int supportedColor : colorList) {
                for (int codecColor : capabilities.colorFormats) {
                    if (codecColor == supportedColor) {
                        MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
                        boolean supportCBR = false;
                        if (encoderCapabilities != null && encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                            Logging.d(TAG, "is CBR Mode supported");
                            supportCBR = true;
                        }

                        boolean supportProfile = false;
                        // Probes baseline profile support with a 640x480 test format, only for AVC
                        // on API 23 and later; otherwise supportProfile stays false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mime.equals(MIME_AVC)) {
                            MediaFormat format = MediaFormat.createVideoFormat(mime, 640, 480);
                            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                            supportProfile = capabilities.isFormatSupported(format);
                        }

                        Logging.d(TAG, "Found target encoder for mime " + mime + " : " + codecName + ". Color: 0x"
                                + Integer.toHexString(codecColor) + ". Bitrate adjustment: " + adjustment);
                        return new HwEncoderInfo(codecName, codecColor, adjustment, supportCBR, supportProfile);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Does nothing without a codec. A black frame goes to the renderer before the codec starts.
     * The timeout clock restarts here. A codec error is reported, and then no timing thread
     * starts.
     */
    @Override
    public void start() {
        if (this.codec == null) {
            return;
        }

        try {
            this.pushBlackFrame();
            this.lastFrameTimeMillis = System.currentTimeMillis();
            this.codec.start();
        } catch (MediaCodec.CodecException e) {
            LiveVideoRoomJNI.reportMessageNative(StatusCode.STATUS_1028, CrashReporter.formatException(e));
            LiveVideoRoomJNI.sendNotifyMessage(NativeMessageInfo.APPLICATION_PUBLISHER, NativeMessageInfo.ACTION_RESTART, 1006);
            // no timing thread for a codec that did not start
            return;
        }

        // When start runs on the timing thread itself it does not try to start another;
        // startTimingThread also ignores the call while a thread exists, so one timing thread runs
        // per instance.
        if (Thread.currentThread() != this.timingThread) {
            this.startTimingThread();
        }

    }

    /**
     * Holds lock across teardown: stops and joins the timing thread first, so no pass runs while
     * resetCodec joins the output thread and empties the pool, then zeroes the counters and pacing
     * state so a later start rebases.
     */
    @Override
    public void release() {
        synchronized (this.lock) {
            Logging.i(TAG, "base hw encoder release start");
            this.encoderReady = false;
            this.stopTimingThread();
            this.resetCodec();
            this.encodedFrameId = 0;
            this.currentFrameId = 0;
            this.sentFrameCount = 0L;
            this.baseTimeMillis = 0L;
            this.nextFrameTimeMillis = 0L;
            Logging.i(TAG, "base hw encoder release done");
        }
    }

    // Paces video frames against the audio encode timestamp.
    private void encodeTimedFrames() {
        if (this.encoderReady) {
            long now = System.currentTimeMillis();
            // The first pass after a reset seeds the frame counter from the audio clock: audio at
            // 3000 ms and 15 fps gives frame 45, and the wall clock becomes the base.
            if (this.baseTimeMillis == 0L) {
                this.currentFrameId = this.getEncodeTimestamp() * this.fps / 1000;
                this.baseTimeMillis = now;
            }

            if (now >= this.nextFrameTimeMillis) {
                // Due times come from the base and the count rather than adding rounded intervals:
                // at 15 fps the third frame is due at base+200, not base+198.
                ++this.sentFrameCount;
                this.nextFrameTimeMillis = this.baseTimeMillis + 1000L * this.sentFrameCount / (long)this.fps;
                long videoTime = (long)(this.currentFrameId * 1000 / this.fps);
                int audioTime = this.getEncodeTimestamp();
                int tolerance = latencyMode == 0 ? this.frameIntervalMs : 200;
                // Video ahead of audio by the tolerance or more skips this slot, but
                // sentFrameCount has already advanced, so the schedule moves on. At 15 fps in mode
                // 0, frame 50 (3333 ms) against audio at 3200 ms is skipped, since 3333 >= 3266.
                if (videoTime >= (long)audioTime + (long)tolerance) {
                    return;
                }

                this.encodeFrame(now, false);

                // Catch up while the video lags behind the audio.
                while(audioTime >= videoTime + (long)tolerance) {
                    // A lag of a second or more jumps the counter instead: audio at 5000 ms with a
                    // 66 ms interval sets frame 74, and encodedFrameId follows, so output ids jump
                    // too.
                    if ((long)audioTime >= videoTime + 1000L) {
                        this.currentFrameId = audioTime / this.frameIntervalMs - 1;
                        Logging.format(TAG, "force fixed video frameID from: %d, to %d;", this.encodedFrameId, this.currentFrameId);
                        this.encodedFrameId = this.currentFrameId;
                    }

                    // Each forced call goes through processFrame, which increments currentFrameId,
                    // so videoTime grows and the loop ends.
                    this.encodeFrame(now, true);
                    videoTime = (long)(this.currentFrameId * 1000 / this.fps);
                }

                // Every fps*10 output frames (150 at 15 fps) the counters are compared; a gap of
                // more than one resets currentFrameId to encodedFrameId, while a gap of exactly
                // one is left alone. The check also fires while encodedFrameId is 0.
                if (this.encodedFrameId % (this.fps * 10) == 0) {
                    int drift = Math.abs(this.currentFrameId - this.encodedFrameId);
                    if (drift > 1) {
                        this.currentFrameId = this.encodedFrameId;
                    }
                }
            }
        }

    }

    /**
     * timingRunning is set before start so the new thread's loop does not exit on its first check.
     */
    private void startTimingThread() {
        if (this.timingThread == null) {
            this.timingRunning = true;
            this.timingThread = new FrameTimingThread();
            this.timingThread.start();
        }

    }

    /**
     * Clears encoderReady so the next pass does nothing, clears timingRunning to end the loop, and
     * notifies timingLock so a waiting thread wakes now instead of after waitIntervalMs. An
     * interrupt during join is swallowed and the reference is still cleared.
     */
    private void stopTimingThread() {
        this.encoderReady = false;
        this.timingRunning = false;
        synchronized(this.timingLock) {
            this.timingLock.notifyAll();
        }

        if (this.timingThread != null) {
            try {
                this.timingThread.join();
            } catch (InterruptedException e) {
            }

            this.timingThread = null;
        }

    }

    /**
     * Returns false when not ready, for a format outside 1 to 5, or for a non-texture frame
     * without buf; returns true without storing anything in audio-only mode. The arrival time
     * feeds the frame-timeout check.
     */
    @Override
    public boolean pushExternalVideoFrame(VideoFrame frame) {
        synchronized(this.lock) {
            if (!this.encoderReady) {
                Logging.e(TAG, "encoder not ready or already released");
                return false;
            }

            if (this.audioOnlyMode) {
                return true;
            }

            this.lastFrameTimeMillis = System.currentTimeMillis();
            this.frameRotation = frame.rotation;
            this.videoFormat = frame.format;
            int frameSize;
            // Buffers are keyed on stride and height. Formats 4 and 5 take 1.5 bytes per pixel,
            // formats 1 to 3 take 4: a 640-stride, 480-row frame needs 460,800 or 1,228,800 bytes.
            if (this.srcSize.getWidth() != frame.stride || this.srcSize.getHeight() != frame.height) {
                if (frame.format != 4 && frame.format != 5) {
                    if (frame.format == 3) {
                        frameSize = frame.stride * frame.height << 2;
                    } else {
                        if (frame.format != 2 && frame.format != 1) {
                            Logging.e(TAG, "unknown video buffer format: " + frame.format);
                            return false;
                        }

                        frameSize = frame.stride * frame.height << 2;
                    }
                } else {
                    frameSize = frame.stride * frame.height * 3 / 2;
                }

                Logging.format(TAG, "reinit srcData buffer from: [%d x %d] to [%d x %d], frameSize: %d", this.srcSize.getWidth(), this.srcSize.getHeight(), frame.stride, frame.height, frameSize);
                this.srcSize = new Size(frame.stride, frame.height);
                this.srcBuffer = ByteBuffer.allocateDirect(frameSize);
                this.srcBackBuffer = ByteBuffer.allocateDirect(frameSize);
            }

            // The texture type hands the frame to the renderer and leaves srcBuffer untouched.
            if (this.videoBufferType == 4) {
                this.frameRenderer.submitFrame(frame);
            } else {
                if (frame.buf == null) {
                    Logging.formatError(TAG, "video buffer type is: %d, format: %d, buf is null", this.videoBufferType, this.videoFormat);
                    return false;
                }

                // Each push overwrites from position 0, so only the latest frame is kept for the
                // next fillInputBuffer.
                this.srcBuffer.rewind();
                if (frame.format != 4 && frame.format != 5) {
                    if (frame.format == 3) {
                        frameSize = frame.stride * frame.height << 2;
                    } else {
                        if (frame.format != 2 && frame.format != 1) {
                            Logging.e(TAG, "unknown video buffer format: " + frame.format);
                            return false;
                        }

                        frameSize = frame.stride * frame.height << 2;
                    }
                } else {
                    frameSize = frame.stride * frame.height * 3 / 2;
                }

                // A format change at the same size can need more room than the buffer has.
                if (this.srcBuffer.capacity() < frameSize) {
                    this.srcBuffer = ByteBuffer.allocateDirect(frameSize);
                    this.srcBackBuffer = ByteBuffer.allocateDirect(frameSize);
                }
                this.srcBuffer.put(frame.buf, 0, frameSize);
            }

            return true;
        }
    }

    /**
     * Returns false in this class, so configureCodec logs init failed and starts no output thread
     * unless this is overridden.
     */
    @Override
    public boolean initCodec() {
        return false;
    }

    /**
     * Called from the constructor and resetInternal. fps is clamped before frameIntervalMs and
     * waitIntervalMs derive from it, and initCodec must produce codec before the renderer is
     * built. encoderReady becomes true only when codec exists; after a successful initCodec the
     * custom type 3 returns early with nativeReady set and no renderer.
     */
    private void configureCodec(VideoCodecParameters params) {
        // Uses the raw parameter size; onCodecOutput relies on this array holding a whole output
        // buffer.
        this.outputBuffer = new byte[params.width * params.height * 3 / 2];
        this.fps = params.fps;
        this.width = params.width;
        this.height = params.height;
        this.targetWidth = this.width;
        this.targetHeight = this.height;
        this.startBitrate = params.bitrateStart;
        this.trafficControlInfo.width = params.width;
        this.trafficControlInfo.height = params.height;
        this.trafficControlInfo.fps = params.fps;

        for(int i = 0; i < 2; ++i) {
            // Each pool buffer is the larger of one NV12-sized frame and one second of data at the
            // start bitrate read as kbps, rounded up to 16. For 1280x720 at 1500: max(1,382,400,
            // 187,504) = 1,382,400. Each instance keeps its own size.
            maxBufferSize = Math.max(this.targetWidth * this.targetHeight * 3 / 2, MathUtils.alignUp(this.startBitrate * 1000 / 8, 16));
            ByteBuffer buffer = ByteBuffer.allocateDirect(maxBufferSize);

            try {
                this.bufferPool.put(buffer);
            } catch (InterruptedException e) {
            }
        }

        // An fps of 0 or less becomes 15, and anything above 60 becomes 60.
        if (this.fps <= 0) {
            this.fps = 15;
        }

        if (this.fps > 60) {
            this.fps = 60;
        }

        // The interval follows the clamped rate.
        this.frameIntervalMs = 1000 / this.fps;

        // Passes run twice per frame interval at 30 fps or less and once per interval above that:
        // 15 fps waits 33 ms and 60 fps waits 16 ms. Given the clamp, the wait is never zero.
        if (this.fps <= 30) {
            this.waitIntervalMs = this.frameIntervalMs / 2;
        } else {
            this.waitIntervalMs = this.frameIntervalMs;
        }

        if (this.initCodec()) {
            this.outputThreadRunning = true;
            this.outputThread = new EncodeOutputThread();
            this.outputThread.start();
            // The custom source produces encoded data itself, so no rate adapter or renderer is
            // set up; onEncodedFrame checks nativeReady.
            if (this.videoBufferType == 3) {
                this.nativeReady = true;
                return;
            }

            this.rateAdapter.setCodec(this.codec);
            this.rateAdapter.setParameters(params);
            this.qualityType = this.rateAdapter.getQualityType();
        } else {
            Logging.e(TAG, "init failed");
        }

        if (this.codec != null) {
            Surface surface = null;
            if (this.videoBufferType == 4) {
                surface = this.encoderSurface;
            }

            this.frameRenderer = new VideoEncoderGl(surface, params.videoFillMode, this);
            this.frameRenderer.setViewSize(this.width, this.height);
            // With the texture type feeding codec input buffers, the renderer must read frames
            // back so fillInputBuffer can convert them.
            if (this.videoBufferType == 4 && !this.ready) {
                this.frameRenderer.enableReadback(true);
            }

            // When codec input is filled from srcBuffer, buffers are preallocated at the target
            // size with 4 bytes per pixel (1,228,800 for 640x480), and srcSize records it so a
            // push of the same size reuses them.
            if (!this.ready) {
                int frameSize = this.targetWidth * this.targetHeight << 2;
                this.srcSize = new Size(this.targetWidth, this.targetHeight);
                Logging.format(TAG, "reinit srcData buffer from: to [%d x %d], frameSize: %d", this.srcSize.getWidth(), this.srcSize.getHeight(), frameSize);
                this.srcBuffer = ByteBuffer.allocateDirect(frameSize);
                this.srcBackBuffer = ByteBuffer.allocateDirect(frameSize);
            }

            this.encoderReady = true;
        } else {
            Logging.e(TAG, "mEncoder is null!");
        }

    }

    /**
     * Reports the adapted rate while the adapter disagrees with fps, otherwise the configured
     * rate; getEncodeFps returns the same.
     */
    public int getEncoderFps() {
        return this.adaptiveFpsEnabled ? this.adaptiveFps.get() : this.fps;
    }

    /**
     * For the custom type the bitrate goes straight to the capture source as traffic-control info,
     * with the size and fps recorded at configure; the rate adapter is updated too unless H.264
     * hardware was disabled globally.
     */
    public void updateBitrate(int bitrate) {
        if (this.videoBufferType == 3) {
            this.trafficControlInfo.bitrateKbps = bitrate;
            this.captureSource.onEncodedDataTrafficControl(this.trafficControlInfo, 0);
        }

        if (h264HwEnabled) {
            this.rateAdapter.updateBitrate(bitrate);
        }

    }

    /**
     * Stores the size only; the encoder follows on the next processFrame through
     * checkResolutionChange. Zero or negative sizes are logged and ignored.
     */
    public void updateEncodeResolution(int width, int height) {
        if (width > 0 && height > 0) {
            Logging.format(TAG, "update encode resolution from: [%d * %d] to [%d * %d]", this.width, this.height, width, height);
            this.targetWidth = width;
            this.targetHeight = height;
        } else {
            Logging.e(TAG, "update encode resolution error: " + width + " " + height);
        }

    }

    public int getEncodeFps() {
        return this.adaptiveFpsEnabled ? this.adaptiveFps.get() : this.fps;
    }

    private void flushFrameRenderer() {
        if (this.frameRenderer != null) {
            this.frameRenderer.draw();
        }

    }

    /**
     * Takes a codec input buffer without waiting; when none is free or colorFormat is the excluded
     * value, the frame is dropped and inputFrameCount does not advance. Muted frames are filled
     * black at the target size; otherwise native code converts srcBuffer into the codec's color
     * format with the fill mode and flip.
     */
    private void fillInputBuffer() {
        if (h264HwEnabled) {
            int inputIndex = this.codec.dequeueInputBuffer(0L);
            if (inputIndex >= 0 && this.colorFormat != 2135033992) {
                ByteBuffer inputBuffer = this.codec.getInputBuffer(inputIndex);
                int dataSize;
                if (this.videoBufferType == 4) {
                    if (this.frameRenderer != null) {
                        // Texture type: the renderer reads the drawn frame back into srcBuffer and
                        // returns its size.
                        Size textureSize = this.frameRenderer.readFrame(this.srcBuffer);
                        if (textureSize != null) {
                            this.srcBuffer.rewind();
                            if (textureSize != null) {
                                int textureFlip;
                                // Texture readback is vertically inverted, so toggle the vertical flip bit.
                                if ((this.flip & 2) != 0) {
                                    // -3 clears the bit with value 2 and keeps the rest, so flip 3
                                    // becomes 1 and flip 1 becomes 3.
                                    textureFlip = this.flip & -3;
                                } else {
                                    textureFlip = this.flip | 2;
                                }

                                if (this.muted) {
                                    this.fillYUVBufferBlack(this.nativeHandle, inputBuffer, this.targetWidth, this.targetHeight);
                                } else {
                                    this.fillYUVBuffer(this.nativeHandle, inputBuffer, this.targetWidth, this.targetHeight, this.colorFormat, this.srcBuffer, textureSize.getWidth(), textureSize.getHeight(), 6, this.codecParams.videoFillMode, textureFlip);
                                }
                            } else {
                                Logging.e(TAG, "get texture data size null");
                            }
                        }
                    }
                } else if (this.muted) {
                    this.fillYUVBufferBlack(this.nativeHandle, inputBuffer, this.targetWidth, this.targetHeight);
                } else {
                    this.fillYUVBuffer(this.nativeHandle, inputBuffer, this.targetWidth, this.targetHeight, this.colorFormat, this.srcBuffer, this.srcSize.getWidth(), this.srcSize.getHeight(), this.videoFormat, this.codecParams.videoFillMode, this.flip);
                }

                // The queued size assumes 1.5 bytes per pixel at the target size whatever
                // colorFormat is: 460,800 for 640x480. Timestamps count frames, not wall time:
                // frame 30 at 15 fps is 2,000,000 us.
                dataSize = this.targetWidth * this.targetHeight * 3 / 2;
                long presentationTimeUs = 1000000L * this.inputFrameCount++ / (long)this.fps;
                this.codec.queueInputBuffer(inputIndex, 0, dataSize, presentationTimeUs, 0);
            }
        }

    }

    /**
     * One frame step on the timing thread. The counter advances first, which keeps the forced
     * catch-up loop in encodeTimedFrames moving. Audio-only mode skips the resize, frame-rate and
     * timeout checks, but pending key-frame, quality, mute and flip requests still apply and a
     * frame is still drawn or filled.
     */
    private void processFrame() {
        ++this.currentFrameId;
        if (!this.audioOnlyMode) {
            this.checkResolutionChange();
            this.updateFrameRate();
            this.checkFrameTimeout();
        }

        this.applyKeyFrameRequest();
        this.applyQualityType();
        this.applyMute();
        this.applyFlip();
        if (this.ready) {
            if (this.frameRenderer != null) {
                this.frameRenderer.draw();
            }

        } else {
            this.fillInputBuffer();
        }
    }

    /**
     * Thins frames to the adapted rate on its own schedule: at 10 fps a frame is processed every
     * 100 ms, and a key frame is requested after every 10 processed frames. A due slot with an
     * adapted rate of zero or less does nothing at all.
     */
    private void encodeByFps(long timestamp) {
        if (timestamp >= this.nextAdaptiveFrameMillis) {
            int targetFps = this.adaptiveFps.get();
            if (targetFps > 0) {
                if (this.nextAdaptiveFrameMillis == 0L) {
                    this.nextAdaptiveFrameMillis = timestamp + (long)(1000 / targetFps);
                } else {
                    this.nextAdaptiveFrameMillis += (long)(1000 / targetFps);
                }

                this.processFrame();
                ++this.fpsFrameCount;
                if (this.fpsFrameCount >= (long)targetFps) {
                    this.rateAdapter.requestKeyFrame();
                    this.fpsFrameCount = 0L;
                }
            }
        } else {
            // Frame skipped by the adapted frame rate: queue placeholder data instead.
            ++this.currentFrameId;
            // The placeholder still passes through drainFrameQueue and takes the next
            // encodedFrameId, so both counters keep advancing together.
            ByteBuffer buffer = this.obtainBuffer();
            byte[] bytes = EncoderDataUtils.emptyFrameData;
            EncodedFrame skippedFrame = new EncodedFrame(buffer, bytes, bytes.length, false, 0L);
            this.enqueueOutput(skippedFrame);
        }

    }

    /**
     * Forced catch-up frames bypass thinning; otherwise thinning applies only while
     * adaptiveFpsEnabled.
     */
    private void encodeFrame(long timestamp, boolean forced) {
        if (forced) {
            this.processFrame();
        } else if (!this.adaptiveFpsEnabled) {
            this.processFrame();
        } else {
            this.encodeByFps(timestamp);
        }

    }

    /**
     * width and height change only in configureCodec, so until a resize goes through, the mismatch
     * is found again on every frame and resetEncoder is retried.
     */
    private void checkResolutionChange() {
        if (this.width != this.targetWidth || this.height != this.targetHeight) {
            Logging.i(TAG, "check resolution changed, reset encoder");
            if (!this.resetEncoder(this.targetWidth, this.targetHeight)) {
                Logging.e(TAG, "encoder change resolution failed");
            }

            Logging.i(TAG, "encoder change resolution succeed");
        }

    }

    /**
     * Polls the adapter once per frame. A rate equal to fps turns thinning off and clears its
     * schedule and counter, so re-enabling starts fresh; a rate of zero or less is logged yet
     * still stored.
     */
    private void updateFrameRate() {
        this.rateAdapter.update();
        int adapterFps = this.rateAdapter.getFps();
        if (adapterFps <= 0) {
            Logging.e(TAG, "get fps: " + adapterFps + " from adapter");
        }

        if (adapterFps != this.fps) {
            this.adaptiveFps.set(adapterFps);
            this.adaptiveFpsEnabled = true;
        } else {
            this.adaptiveFpsEnabled = false;
            this.fpsFrameCount = 0L;
            this.nextAdaptiveFrameMillis = 0L;
        }

    }

    /**
     * The flag is cleared before the adapter call, so one request yields one adapter key-frame
     * request.
     */
    private void applyKeyFrameRequest() {
        if (this.keyFrameRequested) {
            this.keyFrameRequested = false;
            this.rateAdapter.requestKeyFrame();
            this.rateReset = true;
        }

    }

    /**
     * Pushes the quality type only when it differs, so repeated frames do not reapply it.
     */
    private void applyQualityType() {
        if (this.qualityType != this.rateAdapter.getQualityType()) {
            this.rateAdapter.setQualityType(this.qualityType);
        }

    }

    /**
     * Runs for each codec output buffer. The end-of-stream flag ends handling. The key-frame
     * flag marks frames that get SPS and PPS in front. The adapter is told the frame size even
     * when the frame is then dropped as too short (4 bytes or less).
     */
    final void onCodecOutput(ByteBuffer codecOutputBuffer, MediaCodec.BufferInfo bufferInfo) {
        codecOutputBuffer.position(bufferInfo.offset);
        // The copy happens before the flags are checked, so end-of-stream data also lands in
        // outputBuffer but is never queued.
        codecOutputBuffer.get(this.outputBuffer, 0, bufferInfo.size);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Logging.i(TAG, "recv end of stream flag");
        } else {
            boolean isKeyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            this.rateAdapter.onFrameEncoded(isKeyFrame, bufferInfo.size);
            if (bufferInfo.size <= 4) {
                Logging.format(TAG, "invalid data or length: %d", bufferInfo.size);
            } else {
                EncoderDataUtils.checkEncodedData(this.outputBuffer, bufferInfo.size);
                int size = bufferInfo.size;
                if (isKeyFrame) {
                    // Key frames are prefixed with SPS and PPS.
                    int headerLength = this.spsData.length + this.ppsData.length;
                    // arraycopy handles the overlapping shift correctly: with a 12-byte SPS, a
                    // 4-byte PPS and a 5000-byte frame, data moves to offset 16 and 5016 bytes are
                    // queued. outputBuffer must hold the frame plus both headers.
                    System.arraycopy(this.outputBuffer, 0, this.outputBuffer, headerLength, bufferInfo.size);
                    System.arraycopy(this.spsData, 0, this.outputBuffer, 0, this.spsData.length);
                    System.arraycopy(this.ppsData, 0, this.outputBuffer, this.spsData.length, this.ppsData.length);
                    size += this.spsData.length + this.ppsData.length;
                }

                ByteBuffer buffer = this.obtainBuffer();
                EncodedFrame sourceFrame = new EncodedFrame(buffer, this.outputBuffer, size, isKeyFrame, 0L);
                this.enqueueOutput(sourceFrame);
            }
        }

    }

    /**
     * Entry for encoded data from the custom source, rejected unless configureCodec set
     * nativeReady. The reference time is kept, so drainFrameQueue uses it instead of a frame-count
     * time when it is nonzero.
     */
    final void onEncodedFrame(ByteBuffer data, int dataLength, VideoEncodedFrameParam param, long referenceTimeMillisecond) {
        synchronized(this.lock) {
            if (!this.nativeReady) {
                Logging.e(TAG, "encoder not ready or already released");
                return;
            }

            this.rateAdapter.onFrameEncoded(param.isKeyframe, dataLength);
            ByteBuffer buffer = this.obtainBuffer();
            EncodedFrame frame = new EncodedFrame(buffer, data, dataLength, param.isKeyframe, referenceTimeMillisecond);
            this.enqueueOutput(frame);
        }

    }

    public void setVideoCodecQualityType(int type) {
        this.qualityType = type;
    }

    public void updatePublishFactor(double bitrateBeginDecFpsFactor, double minFpsFactor, double minBitrateFactor) {
        this.rateAdapter.updatePublishFactor(bitrateBeginDecFpsFactor, minFpsFactor, minBitrateFactor);
    }

    /**
     * Zero in audio-only mode, otherwise the adapter's current bitrate.
     */
    public int getEncodeBitrate() {
        return this.audioOnlyMode ? 0 : this.rateAdapter.getBitrate();
    }

    private native int getAudioEncodeTimestampNative(long nativeObject);

    /**
     * Native audio encode time in ms, read on each timing pass; encodeTimedFrames paces video
     * against it.
     */
    private int getEncodeTimestamp() {
        return this.getAudioEncodeTimestampNative(this.nativeHandle);
    }

    private native boolean pushEncodedVideoData(long nativeObject, ByteBuffer data, int length, boolean keyFrame, int frameId, int rotation, long timestamp);

    /**
     * The codec's key frame follows on the next processFrame; the custom source is asked at once
     * instead.
     */
    public void requestKeyFrameWithLowBitrate() {
        this.keyFrameRequested = true;
        if (this.videoBufferType == 3) {
            this.captureSource.onRequestKeyFrame(this.codecParams.channel);
        }

    }

    /**
     * Stores the handle that every native method in this class receives.
     */
    public void setNativeObject(long nativeObject) {
        this.nativeHandle = nativeObject;
    }

    /**
     * Rebuilds the encoder at a new size under lock: tears down renderer, output thread, surface
     * and pool, reconfigures with the adapter's target bitrate as the new start bitrate, and
     * restarts. The timing thread keeps running, so start does not spawn another. Always returns
     * true.
     */
    final boolean resetInternal(int width, int height) {
        synchronized(this.lock) {
            Logging.i(TAG, "reset internal 0");
            this.resetCodec();
            Logging.i(TAG, "reset internal 1");
            this.codecParams.width = width;
            this.codecParams.height = height;
            this.codecParams.bitrateStart = this.rateAdapter.getTargetBitrate();
            this.configureCodec(this.codecParams);
            Logging.i(TAG, "reset internal 2");
            this.start();
            Logging.i(TAG, "reset internal 3");
        }
        return true;
    }

    /**
     * The renderer is released before the output thread is joined; that thread sleeps 10 ms
     * between drains, so the join can wait that long plus one drain. Frames still queued stay in
     * encodedFrameQueue, and the pool is emptied for configureCodec to refill.
     */
    private void resetCodec() {
        if (this.frameRenderer != null) {
            this.frameRenderer.release();
            this.frameRenderer = null;
        }

        this.outputThreadRunning = false;
        if (this.outputThread != null) {
            try {
                this.outputThread.join();
            } catch (InterruptedException e) {
            }

            this.outputThread = null;
        }

        if (this.encoderSurface != null) {
            this.encoderSurface.release();
            this.encoderSurface = null;
        }

        this.nativeReady = false;
        this.bufferPool.clear();
    }

    /**
     * True once a codec exists, or for the custom type, which needs none.
     */
    public boolean isInit() {
        return this.codec == null && this.videoBufferType != 3 ? false : true;
    }

    /**
     * Applied on the next processFrame by applyMute.
     */
    public void setMute(boolean mute) {
        this.muteRequested = mute;
    }

    /**
     * Applied on the next processFrame by applyFlip.
     */
    public void setFlip(int flip) {
        this.flipRequested = flip;
    }

    public void setupBitrateAdaptFilter(boolean enable, int windowSize, int chekcIntervalSec) {
        this.rateAdapter.setupBitrateAdaptFilter(enable, windowSize, chekcIntervalSec);
    }

    /**
     * Entering audio-only mode sends a black frame to the renderer; leaving it sends nothing, and
     * pushExternalVideoFrame resumes storing frames.
     */
    public void setIsAudioOnlyMode(boolean isAudioOnly) {
        Logging.i(TAG, "set audio only: " + isAudioOnly);
        this.audioOnlyMode = isAudioOnly;
        if (this.audioOnlyMode) {
            this.pushBlackFrame();
        }

    }

    private void enqueueOutput(EncodedFrame frame) {
        synchronized(this.frameQueueLock) {
            this.encodedFrameQueue.add(frame);
        }
    }

    /**
     * Holds frameQueueLock while calling native code, so enqueueOutput callers wait for the whole
     * drain. A frame with timestamp 0 gets encodedFrameId*1000/fps: frame 45 at 15 fps becomes
     * 3000 ms. Each buffer is rewound and returned to the pool after its push.
     */
    private void drainFrameQueue() {
        synchronized(this.frameQueueLock) {
            while(!this.encodedFrameQueue.isEmpty()) {
                EncodedFrame frame;
                if ((frame = this.encodedFrameQueue.poll()) != null) {
                    long timestamp = frame.timestamp;
                    if (timestamp == 0L) {
                        timestamp = (long)(this.encodedFrameId * 1000 / this.fps);
                    }

                    this.pushEncodedVideoData(this.nativeHandle, frame.buffer, frame.length, frame.keyFrame, this.encodedFrameId, this.frameRotation, timestamp);
                    ++this.encodedFrameId;
                    frame.buffer.rewind();

                    try {
                        this.bufferPool.put(frame.buffer);
                    } catch (InterruptedException e) {
                    }
                }
            }

        }
    }

    /**
     * Only a change reaches the renderer; muted also makes fillInputBuffer write black frames.
     */
    private void applyMute() {
        if (this.muted != this.muteRequested) {
            this.muted = this.muteRequested;
            if (this.frameRenderer != null) {
                this.frameRenderer.setMute(this.muted);
            }
        }

    }

    /**
     * Only a change reaches the renderer; fillInputBuffer reads flip on every frame.
     */
    private void applyFlip() {
        if (this.flip != this.flipRequested) {
            this.flip = this.flipRequested;
            if (this.frameRenderer != null) {
                this.frameRenderer.setFlipMode(this.flip);
            }
        }

    }

    private native void fillYUVBuffer(long nativeObject, ByteBuffer dst, int dstWidth, int dstHeight, int colorFormat, ByteBuffer src, int srcWidth, int srcHeight, int srcFormat, int fillMode, int flip);

    private native void fillYUVBufferBlack(long nativeObject, ByteBuffer dst, int width, int height);

    /**
     * Falls back to a new direct buffer of maxBufferSize when the pool is empty; that buffer joins
     * the pool after its first drain.
     */
    private ByteBuffer obtainBuffer() {
        // One poll, so two threads cannot both see the last buffer.
        ByteBuffer buffer = this.bufferPool.poll();
        if (buffer == null) {
            Logging.e(TAG, "alloc new buffer");
            return ByteBuffer.allocateDirect(maxBufferSize);
        } else {
            return buffer;
        }
    }

    /**
     * Uses the configured size rather than the target size, in format 3, which
     * pushExternalVideoFrame sizes at 4 bytes per pixel; without a renderer it does nothing.
     */
    private void pushBlackFrame() {
        VideoFrame frame = new VideoFrame();
        frame.stride = this.codecParams.width;
        frame.height = this.codecParams.height;
        frame.format = 3;
        frame.buf = EncoderDataUtils.createBlankFrame(frame.stride, frame.height);
        if (this.frameRenderer != null) {
            this.frameRenderer.submitFrame(frame);
        }

    }

    /**
     * Reports once when 10 s or more have passed since the last pushed frame or since start: last
     * 1000, now 11000 triggers it. A zero lastFrameTimeMillis means no start or push yet and is
     * not checked.
     */
    private void checkFrameTimeout() {
        if (!this.audioOnlyMode) {
            long now = System.currentTimeMillis();
            if (!this.frameTimeoutReported && this.lastFrameTimeMillis != 0L && now >= this.lastFrameTimeMillis + 10000L) {
                this.frameTimeoutReported = true;
                String message = String.format(Locale.US, "last: %d, now: %d", this.lastFrameTimeMillis, now);
                LiveVideoRoomJNI.reportMessageNative(StatusCode.STATUS_1029, message);
                Logging.e(TAG, "user push external video frame timeout: " + message);
            }
        }

    }

    /**
     * Returns false in this class; a resize requested through checkResolutionChange takes effect
     * only where this is overridden.
     */
    @Override
    public boolean resetEncoder(int width, int height) {
        return false;
    }

    /**
     * Only logs the renderer's failure code; encoding goes on.
     */
    @Override
    public void onDrawTextureFailed(int code) {
        Logging.e(TAG, "on DrawTextureFailed: " + code);
    }

    static {
        // Tables for findHwEncoder: each CodecProperty gives a name prefix and a minimum SDK
        // level. avcCodecProps serves both AVC probes, and hevcCodecProps accepts codecs only from
        // API 21.
        blacklistedModels = null;
        fallbackModels = null;
        softwareCodecPrefixes = null;
        instanceCount = 0;
        whitelistEnabled = true;
        surfaceEncodeDisabled = false;
        encoderSurfaceDisabled = false;
        disabledMimeTypes = new HashSet();
        qcomPrimary = new CodecProperty("OMX.qcom.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        exynos23 = new CodecProperty("OMX.Exynos.", 23, BitrateAdjustmentType.NO_ADJUSTMENT);
        intel21 = new CodecProperty("OMX.Intel.", 21, BitrateAdjustmentType.NO_ADJUSTMENT);
        surfaceCodecProps = new CodecProperty[]{qcomPrimary, exynos23, intel21};
        qcomBackup = new CodecProperty("OMX.qcom.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        exynos21 = new CodecProperty("OMX.Exynos.", 21, BitrateAdjustmentType.NO_ADJUSTMENT);
        mtk19 = new CodecProperty("OMX.MTK.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        img19 = new CodecProperty("OMX.IMG.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        rk19 = new CodecProperty("OMX.rk.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        hisi19 = new CodecProperty("OMX.hisi.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        allwinner19 = new CodecProperty("OMX.allwinner.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        ti19 = new CodecProperty("OMX.TI.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        ms19 = new CodecProperty("OMX.MS.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        freescale19 = new CodecProperty("OMX.Freescale.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        sprd19 = new CodecProperty("OMX.sprd.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        intel19 = new CodecProperty("OMX.Intel.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        nvidia19 = new CodecProperty("OMX.Nvidia.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        google19 = new CodecProperty("OMX.google.", 19, BitrateAdjustmentType.NO_ADJUSTMENT);
        avcCodecProps = new CodecProperty[]{qcomBackup, exynos21, mtk19, img19, hisi19, ti19, intel19, nvidia19, rk19, allwinner19, ms19, freescale19, sprd19, google19};
        qcom21 = new CodecProperty("OMX.qcom.", 21, BitrateAdjustmentType.NO_ADJUSTMENT);
        hisi21 = new CodecProperty("OMX.hisi.", 21, BitrateAdjustmentType.NO_ADJUSTMENT);
        img21 = new CodecProperty("OMX.IMG.", 21, BitrateAdjustmentType.NO_ADJUSTMENT);
        mtk21 = new CodecProperty("OMX.MTK.", 21, BitrateAdjustmentType.NO_ADJUSTMENT);
        hevcCodecProps = new CodecProperty[]{qcom21, hisi21, img21, mtk21};
        // Matched exactly against DeviceInfo.getBrandModel() by isH264HwSupportedUsingTextures.
        blacklistedModels = new String[]{"huawei/eva-dl00", "huawei/dvc-an20", "honor/bln-al40", "huawei/huawei gra-ul10", "huawei/trt-tl10", "huawei/was-tl10", "honor/knt-ul10", "honor/bnd-al10"};
        softwareCodecPrefixes = new String[]{"omx.google.", "omx.ffmpeg.", "omx.pv", "omx.k3.ffmpeg.", "omx.avcodec.", "omx.ittiam.", "omx.sec.avc.sw.", "omx.marvell.video.h264encoder"};
        // Order is preference order for findHwEncoder's color match.
        defaultColorFormats = new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar, COLOR_FORMAT_VENDOR,
                MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar};
        surfaceColorFormats = new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface};
    }

    /**
     * Calls encodeTimedFrames, then waits on timingLock for waitIntervalMs; stopTimingThread's
     * notify ends the wait early and the cleared flag ends the loop.
     */
    private final class FrameTimingThread extends Thread {
        private FrameTimingThread() {
        }

        @Override
        public final void run() {
            while(BaseHardwareVideoEncoderImpl.this.timingRunning) {
                BaseHardwareVideoEncoderImpl.this.encodeTimedFrames();

                try {
                    synchronized(BaseHardwareVideoEncoderImpl.this.timingLock) {
                        BaseHardwareVideoEncoderImpl.this.timingLock.wait(BaseHardwareVideoEncoderImpl.this.waitIntervalMs);
                    }
                } catch (InterruptedException e) {
                }
            }

        }
    }

    /**
     * Drains the frame queue every 10 ms until resetCodec clears outputThreadRunning; a drain in
     * progress finishes, and a flag cleared during the sleep ends the loop without another drain.
     */
    private final class EncodeOutputThread extends Thread {
        private EncodeOutputThread() {
        }

        @Override
        public final void run() {
            while(BaseHardwareVideoEncoderImpl.this.outputThreadRunning) {
                BaseHardwareVideoEncoderImpl.this.drainFrameQueue();

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
            }

        }
    }

    /**
     * Adjustment a codec needs, carried from CodecProperty into HwEncoderInfo.
     */
    enum BitrateAdjustmentType {
        NO_ADJUSTMENT,
        FRAME_RATE_ADJUSTMENT,
        DYNAMIC_ADJUSTMENT;

        private BitrateAdjustmentType() {
        }
    }

    /**
     * Result of findHwEncoder: codec name, the matched color format, and the CBR and
     * baseline-profile probe results.
     */
    static final class HwEncoderInfo {
        public final BitrateAdjustmentType bitrateAdjustment;
        public final String codecName;
        public final int colorFormat;
        public final boolean supportCBR;
        public final boolean supportProfile;

        public HwEncoderInfo(String codecName, int colorFormat, BitrateAdjustmentType bitrateAdjustmentType, boolean supportCBR, boolean supportProfile) {
            this.codecName = codecName;
            this.colorFormat = colorFormat;
            this.bitrateAdjustment = bitrateAdjustmentType;
            this.supportCBR = supportCBR;
            this.supportProfile = supportProfile;
        }
    }

    /**
     * The prefix is matched case-sensitively with startsWith against codec names.
     */
    private static final class CodecProperty {
        public final BitrateAdjustmentType bitrateAdjustment;
        public final String prefix;
        public final int minSdk;

        CodecProperty(String prefix, int minSupportedSdk, BitrateAdjustmentType bitrateAdjustmentType) {
            this.prefix = prefix;
            this.minSdk = minSupportedSdk;
            this.bitrateAdjustment = bitrateAdjustmentType;
        }
    }

    private static final class EncodeState {
        private boolean initialized;
        private ByteBuffer inputBuffer;
        private ByteBuffer outputBuffer;
        private ByteBuffer configBuffer;
        private int frameCount;
        private int keyFrameCount;
        private int droppedCount;

        private EncodeState() {
        }
    }

    /**
     * Buffer type codes compared with videoBufferType; getValues returns a copy so callers cannot
     * change the table.
     */
    public static final class VideoBufferType {
        public static final int BUFFER_TYPE_RAW = 1;
        public static final int BUFFER_TYPE_BYTE = 2;
        public static final int BUFFER_TYPE_CUSTOM = 3;
        public static final int BUFFER_TYPE_TEXTURE = 4;
        private static final int[] ALL_BUFFER_TYPES;

        public static int[] getValues() {
            return (int[])ALL_BUFFER_TYPES.clone();
        }

        static {
            ALL_BUFFER_TYPES = new int[]{BUFFER_TYPE_RAW, BUFFER_TYPE_BYTE, BUFFER_TYPE_CUSTOM, BUFFER_TYPE_TEXTURE};
        }

        private VideoBufferType(String enumName, int ordinal) {
        }
    }
}
