/*
 * Feeds H.264 frames from a ByteBuffer into a MediaCodec decoder. decodeFrame copies each frame's
 * bytes and keeps SPS and PPS in PendingFrameData until both are present, then calls initDecoder.
 * Until configParsed is set, other frames are refused; after that each one gets an increasing
 * frameId and goes to decodeFrameInternal. decodeLock makes decodeFrame and reset run one at a
 * time. When the output format changes, the visible size goes to the VideoRenderController built
 * in the constructor.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.config.LiveVideoRenderConfig;
import com.valtavik.rtc.livevideo.video.EncodedFrame;
import com.valtavik.rtc.livevideo.video.IntPair;

import java.nio.ByteBuffer;

/**
 * The shared part of the H.264 hardware decoders: the render target, the wait for the SPS and PPS
 * that configure the codec, the wait for a key frame, and the frames handed to
 * decodeFrameInternal. Decoded buffers are rendered straight onto the renderer's surface.
 */
public abstract class BaseHardwareVideoDecoderImpl implements VideoDecoder {
    private static final String TAG = BaseHardwareVideoDecoderImpl.class.getSimpleName();

    /** H.264 NAL unit types of the parameter sets, as frameType. */
    static final int NAL_SPS = 7;
    static final int NAL_PPS = 8;

    protected MediaCodec codec;
    /**
     * While false, decodeFrame refuses every frame and returns false, including SPS and PPS.
     */
    protected volatile boolean running = false;
    protected volatile boolean configParsed = false;
    protected volatile boolean waitingForKeyframe = true;
    /** The id of the last frame handed to the codec. */
    protected int state = 0;
    protected int fps;
    protected String streamId;
    protected final Object outputLock = new Object();
    protected final Object decodeLock = new Object();
    protected VideoRenderController renderer;

    /**
     * Keeps the latest SPS in yPlane and the latest PPS in uPlane until both are present, together
     * with the surface and colour value passed to initDecoder.
     */
    private final PendingFrameData pendingFrame = new PendingFrameData();
    /**
     * The source of frameId. It counts only the frames passed on after configuration, starting at
     * 0, and being an int it wraps after 2^31 frames.
     */
    private int frameCount = 0;

    /**
     * The renderer is created here, so its surface is ready to hand to the codec when the
     * parameter sets arrive. renderConfig is not stored.
     */
    BaseHardwareVideoDecoderImpl(Object renderView, int fillMode, int renderMode, String streamId, int fps, LiveVideoRenderConfig renderConfig) {
        this.streamId = streamId;
        this.fps = fps;
        this.renderer = new VideoRenderController(renderView, fillMode, renderMode, streamId);
    }

    /**
     * The first H.264 start code (00 00 01 or 00 00 00 01) at or after offset: width is the index
     * of the byte after it, height its length; (-1, 0) when there is none.
     */
    protected IntPair findStartCode(byte[] data, int offset) {
        // The bound i + 2 keeps the three-byte test inside the array, and the four-byte form
        // checks i + 3 itself. Example: for 00 00 00 01 65 at offset 0, the three-byte test fails
        // at i 0 and the four-byte test matches, giving (4, 4).
        for (int i = offset; i + 2 < data.length; i++) {
            if (data[i] == 0 && data[i + 1] == 0) {
                if (data[i + 2] == 1) {
                    return new IntPair(i + 3, 3);
                }
                if (i + 3 < data.length && data[i + 2] == 0 && data[i + 3] == 1) {
                    return new IntPair(i + 4, 4);
                }
            }
        }
        return new IntPair(-1, 0);
    }

    /**
     * Shows a decoded buffer on the renderer's surface and gives the buffer back to the codec.
     */
    protected void renderOutputBuffer(int index) {
        codec.releaseOutputBuffer(index, true);
    }

    /**
     * Hands the decoded size to the renderer: the output format's crop where it gives one, else
     * its width and height.
     */
    protected void updateVideoFormat(MediaFormat format) {
        Logging.i(TAG, "decoder output format of " + streamId + ": " + format);
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Crop bounds are inclusive, hence the + 1. Example: crop right 1279 and bottom 719, with
        // left and top 0 or absent, give 1280x720 whatever the buffer size is.
        if (format.containsKey(MediaFormat.KEY_CROP_RIGHT) && format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
            width = format.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - format.getInteger(MediaFormat.KEY_CROP_LEFT, 0);
            height = format.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - format.getInteger(MediaFormat.KEY_CROP_TOP, 0);
        }
        renderer.setViewSize(width, height);
    }

    /**
     * Decoding starts again at the next key frame.
     */
    @Override
    public void reset() {
        synchronized (decodeLock) {
            waitingForKeyframe = true;
        }
    }

    @Override
    public void release() {
        // The codec is stopped first, then the renderer is released and set to null. Later
        // parameter sets then pass a null surface.
        stopDecoder();
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * SPS and PPS (frameType 7 and 8) are kept until both are there, then configure the codec
     * with the renderer's surface; later frames are copied and queued for decoding. False when
     * the frame could not be used.
     */
    @Override
    public boolean decodeFrame(ByteBuffer frameBuffer, int offset, int length, boolean keyFrame, int frameType, long pts, int width, int height) {
        // The bytes are copied through a duplicate, so the caller's buffer keeps its position. The
        // copy is made before the lock is taken. An offset or length past the buffer's limit
        // throws from position or get.
        byte[] data = new byte[length];
        ByteBuffer source = frameBuffer.duplicate();
        source.position(offset);
        source.get(data, 0, length);
        synchronized (decodeLock) {
            if (!running) {
                return false;
            }
            // A repeated SPS or PPS after configuration replaces the stored copy but does not
            // configure the codec again.
            if (frameType == NAL_SPS || frameType == NAL_PPS) {
                if (frameType == NAL_SPS) {
                    pendingFrame.yPlane = data;
                } else {
                    pendingFrame.uPlane = data;
                }
                if (configParsed || !pendingFrame.hasPlanes()) {
                    return true;
                }
                // After release the renderer is null, so initDecoder is given a null surface.
                pendingFrame.surface = renderer == null ? null : renderer.getSurface();
                // initDecoder passes this on as the codec's colour format
                pendingFrame.rotation = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
                return initDecoder(pendingFrame);
            }
            // Picture frames that arrive before both parameter sets have configured the codec are
            // dropped with false.
            if (!configParsed) {
                return false;
            }
            EncodedFrame frame = new EncodedFrame(ByteBuffer.allocate(length), data, length, keyFrame, pts);
            frame.buffer.flip();
            frame.frameId = frameCount++;
            // A negative result from decodeFrameInternal is reported as a failure.
            return decodeFrameInternal(frame) >= 0;
        }
    }
}
