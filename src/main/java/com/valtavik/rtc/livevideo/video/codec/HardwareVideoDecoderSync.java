/*
 * Decodes H.264 with a MediaCodec in synchronous mode: the caller's thread pushes input through
 * decodeFrameInternal while a dedicated output thread pulls decoded buffers. start creates the
 * codec and starts that thread. The thread waits on outputLock until initDecoder configures the
 * codec or stopDecoder clears running. It then drains output until running turns false, and
 * finally stops and releases the codec itself. stopDecoder wakes and joins the thread, so the
 * codec is released before stopDecoder returns.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.common.MathUtils;
import com.valtavik.rtc.livevideo.config.LiveVideoRenderConfig;
import com.valtavik.rtc.livevideo.video.EncodedFrame;
import com.valtavik.rtc.livevideo.video.IntPair;
import com.valtavik.rtc.livevideo.video.SpsParser;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HardwareVideoDecoderSync extends BaseHardwareVideoDecoderImpl {

    static final String TAG = HardwareVideoDecoderSync.class.getSimpleName();

    private final static String MIME_TYPE = "video/avc";

    /**
     * Each dequeueOutputBuffer waits at most 100 ms, so the drain loop rechecks running at least
     * that often and stopDecoder's join is bounded by it.
     */
    private final static int OUTPUT_TIMEOUT_US = 100000;
    /**
     * The longest the caller blocks for a free input buffer before decodeFrameInternal gives up
     * with -2.
     */
    private final static int INPUT_TIMEOUT_US = 500000;

    private Thread outputThread;

    public HardwareVideoDecoderSync(Object outputView, int fillMode, int renderMode, String streamID, int fps, LiveVideoRenderConfig renderConfig) {
        super(outputView, fillMode, renderMode, streamID, fps, renderConfig);
    }

    @Override
    public void start() {
        if (!this.running) {
            try {
                this.codec = MediaCodec.createDecoderByType(MIME_TYPE);
            } catch (IOException e) {
                return;
            }
            Logging.i(TAG, "create output thread, "+ streamId);
            this.running = true;
            // stopInternal returns the output thread unstarted; running is set first so the
            // thread's loops do not exit at once.
            this.outputThread = this.stopInternal();
            this.outputThread.start();
        }
    }

    @Override
    public void stopDecoder() {
        // Clearing running before the notify makes the waiting thread's loop condition fail on
        // wake-up and ends the drain loop.
        this.running = false;
        Logging.i(TAG, "stop decoder 1, "+ streamId);
        synchronized(this.outputLock) {
            this.outputLock.notify();
            Logging.i(TAG, "stop decoder notify, "+ streamId);
        }
        Logging.i(TAG, "stop decoder 2, "+ streamId);
        try {
            Logging.i(TAG, "stop decoder 3, "+ streamId);
            if (this.outputThread != null) {
                // Blocks until the output thread has stopped and released the codec; an interrupt
                // skips the wait but the fields below are still reset.
                this.outputThread.join();
                this.outputThread = null;
            }
            Logging.i(TAG, "stop decoder 4, "+ streamId);
        } catch (InterruptedException e) {
        }
        // Clearing configParsed forces initDecoder before the next decode, and waitingForKeyframe
        // drops frames until a keyframe.
        this.state = 0;
        this.configParsed = false;
        this.waitingForKeyframe = true;
        Logging.i(TAG, "stop decoder done, "+ streamId);
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public boolean initDecoder(PendingFrameData frame) {
        IntPair index = this.findStartCode(frame.yPlane, 0);
        int startCodePos = index.width;
        SpsParser spsParser = new SpsParser();
        Point sz = spsParser.parse(frame.yPlane, startCodePos + 1, frame.yPlane.length - (startCodePos + 1));
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE,
                MathUtils.alignUp(sz.x, 16),
                MathUtils.alignUp(sz.y, 16));
        // yPlane and uPlane are handed to the codec as codec-specific data csd-0 and csd-1.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(frame.yPlane));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(frame.uPlane));

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, frame.rotation);
        format.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 0);
        // Output renders directly onto frame.surface; null crypto and flags 0 configure a decoder.
        this.codec.configure(format, frame.surface, null, 0);
        this.codec.start();
        this.configParsed = true;
        // Wakes the output thread so it starts draining the now-started codec.
        synchronized(this.outputLock) {
            this.outputLock.notify();
        }
        return true;
    }


    private Thread stopInternal() {
        return new Thread("HardwareVideoDecoderSync.outputThread") {
            @Override
            public final void run() {
                Logging.i(TAG, "decoder thread started, "+ streamId);
                try {
                    // Waits for initDecoder or stopDecoder; a notify sent before this wait is
                    // seen through configParsed or running.
                    synchronized (outputLock) {
                        while (running && !configParsed) {
                            outputLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // Ignore.
                }
                // If stopDecoder came before initDecoder, running is already false, the loop is
                // skipped and the unconfigured codec is still released.
                while (running) {
                    drainOutputBuffer();
                }
                releaseCodec();
            }
        };
    }

    private void drainOutputBuffer() {
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int result = this.codec.dequeueOutputBuffer(info, OUTPUT_TIMEOUT_US);

            switch (result) {
                // A format change carries no picture, so only the base class format is updated.
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    this.updateVideoFormat(this.codec.getOutputFormat());
                    return;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    return;
                default:
                    // Other negative codes, such as the deprecated output-buffers-changed signal,
                    // are logged and skipped.
                    if (result < 0) {
                        Logging.v(TAG, "dequeueOutputBuffer returned " + result);
                        return;
                    }
                    this.renderOutputBuffer(result);
            }
        } catch (IllegalStateException e) {
            Logging.e(TAG, "deliverDecodedFrame failed + "+ e.getMessage());
        }
    }

    /**
     * Stop and release each have their own try so release still runs when stop throws, e.g. on a
     * never-configured codec.
     */
    private void releaseCodec() {
        try {
            this.codec.stop();
        } catch (Exception e) {
            Logging.e(TAG, "Media decoder stop failed");
        }

        try {
            this.codec.release();
        } catch (Exception e) {
            Logging.e(TAG, "Media decoder release failed");
        }

        Logging.d(TAG, "Release on output thread done");
        this.codec = null;
    }

    @Override
    public int decodeFrameInternal(EncodedFrame frame) {
        // Return codes: 1 means skipped while waiting for a keyframe, 0 means queued, and -1 to -5
        // name the step that failed.
        if (waitingForKeyframe) {
            if (!frame.keyFrame) {
                return 1;
            }
            this.state = frame.frameId;
            waitingForKeyframe = false;
        }

        int index;
        try {
            index = this.codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            this.state = frame.frameId;
        } catch (IllegalStateException e) {
            Logging.e(TAG, "dequeueInputBuffer failed");
            return -1;
        }

        if (index < 0) {
            Logging.e(TAG, "decode() - no HW buffers available; decoder falling behind");
            return -2;
        }

        ByteBuffer buffer;
        try {
            buffer = this.codec.getInputBuffer(index);
        } catch (IllegalStateException e) {
            Logging.e(TAG, "getInputBuffers failed");
            return -3;
        }

        // Compares the codec buffer's capacity with frame.buffer's limit, rejecting rather than
        // overflowing.
        if (buffer.capacity() < frame.buffer.limit()) {
            Logging.e(TAG, "decode() - HW buffer too small");
            return -4;
        }

        buffer.put(frame.buffer);
        // put moved frame.buffer's position to its limit; rewinding lets the same frame be read
        // again.
        frame.buffer.rewind();

        // fps must be non-zero; e.g. frameId 30 at fps 15 gives 3000000 / 15 = 200000.
        long pts = frame.frameId * 100000L;
        pts /= this.fps;
        try {
            this.codec.queueInputBuffer(index, 0, frame.length, pts, 0);
        } catch (IllegalStateException e) {
            Logging.e(TAG, "queueInputBuffer failed");
            return -5;
        }
        return 0;
    }
}
