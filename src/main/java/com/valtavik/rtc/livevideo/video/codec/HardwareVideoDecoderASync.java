/*
 * Decodes H.264 with a MediaCodec in asynchronous mode, where codec callbacks on a dedicated
 * HandlerThread pull frames instead of the caller pushing them. start creates the codec.
 * initDecoder reads the frame dimensions from the SPS, installs the callback, and configures the
 * codec to render onto the frame's surface. decodeFrameInternal only enqueues frames once a
 * keyframe has arrived. Each input callback takes the next queued frame, and each output callback
 * renders through the base class. On a codec error the decoder is torn down and a new unconfigured
 * codec is created, with configParsed cleared.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.common.MathUtils;
import com.valtavik.rtc.livevideo.video.EncodedFrame;
import com.valtavik.rtc.livevideo.video.IntPair;
import com.valtavik.rtc.livevideo.video.SpsParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class HardwareVideoDecoderASync extends BaseHardwareVideoDecoderImpl {

    private final static String TAG = HardwareVideoDecoderASync.class.getSimpleName();

    /**
     * Bounds how long an input callback blocks the handler thread waiting for a frame; on timeout
     * an empty buffer is queued so the codec gets the index back and calls again.
     */
    private final static int POLL_TIMEOUT_MS = 100;

    private final static String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * Built once in the constructor and reused each time initDecoder installs it on a new codec.
     */
    private HardwareVideoDecoderASync.CodecCallback callback;
    /**
     * Hands frames from the caller's thread to the handler thread; the unbounded deque never
     * rejects an offer, so decodeFrameInternal never waits on the codec.
     */
    private LinkedBlockingDeque<EncodedFrame> frameQueue = new LinkedBlockingDeque<>();
    /**
     * Created anew in every initDecoder and quit in stopDecoder, so each configured codec gets its
     * own callback thread.
     */
    private HandlerThread handlerThread;

    public HardwareVideoDecoderASync(Object renderView, String streamID, int fps) {
        this(renderView, 0, streamID, fps);
    }

    public HardwareVideoDecoderASync(Object renderView, int fillMode, String streamID, int fps) {
        this(renderView, fillMode, 0, streamID, fps);
    }

    public HardwareVideoDecoderASync(Object renderView, int fillMode, int renderMode, String streamID, int fps) {
        super(renderView, fillMode, renderMode, streamID, fps, null);
        this.callback = new HardwareVideoDecoderASync.CodecCallback(this);
        Logging.i(TAG, "HardwareVideoDecoderASync");
    }

    @Override
    public void start() {
        // A second start while running does nothing; if codec creation throws, running stays false
        // so a later start can retry.
        if (!this.running) {
            try {
                this.codec = MediaCodec.createDecoderByType(MIME_TYPE);
            } catch (IOException e) {
                return;
            }
            this.running = true;
            Logging.i(TAG, "start");
        }
    }

    @Override
    public void stopDecoder() {
        synchronized(this.decodeLock) {
            this.running = false;
        }
        // Quitting the looper drops callback messages still pending before the codec is stopped.
        if(this.handlerThread != null) {
            this.handlerThread.quit();
            this.handlerThread = null;
        }
        try {
            if (this.codec != null) {
                this.codec.stop();
                // The callback is detached after stop, and initDecoder installs it again on the
                // next codec.
                this.codec.setCallback(null);
            }
        } catch (IllegalStateException e) {
            Logging.e(TAG, "error when stop");
        }
        // Release runs even when stop threw, so the codec is never left allocated.
        if (this.codec != null) {
            this.codec.release();
            this.codec = null;
        }
        // configParsed false means the next frame must go through initDecoder again, and
        // waitingForKeyframe true makes decodeFrameInternal drop frames until a keyframe.
        this.state = 0;
        this.configParsed = false;
        this.waitingForKeyframe = true;
    }

    @Override
    public void reset() {
        // Pending frames are cleared before the base reset so no input callback feeds a frame
        // queued before the reset.
        frameQueue.clear();
        super.reset();
    }

    @Override
    public boolean initDecoder(PendingFrameData frame) {
        Logging.i(TAG, "init Decoder");
        // Returns false before touching the codec, leaving configParsed false.
        if (this.renderer == null) {
            Logging.e(TAG, "render is not ready");
            return false;
        }
        IntPair index = this.findStartCode(frame.yPlane, 0);
        int startCodePos = index.width;

        SpsParser spsParser = new SpsParser();
        // Parsing starts one byte past the position held in index.width and runs to the end of
        // yPlane.
        Point sz = spsParser.parse(frame.yPlane, startCodePos + 1, frame.yPlane.length - (startCodePos + 1));

        // Dimensions are rounded up to multiples of 16, e.g. 1920x1080 becomes 1920x1088.
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE,
                MathUtils.alignUp(sz.x, 16),
                MathUtils.alignUp(sz.y, 16));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, frame.rotation);
        // Zero keeps the decoder from pushing blank frames onto the surface when stopped, so the
        // last picture stays visible.
        format.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 0);

        // MediaCodec requires setCallback before configure for asynchronous mode, so the thread
        // and handler must exist first.
        this.handlerThread = new HandlerThread(TAG);
        this.handlerThread.start();
        this.codec.setCallback(this.callback, new Handler(this.handlerThread.getLooper()));

        this.codec.configure(format, frame.surface, null, 0);
        this.codec.start();

        this.configParsed = true;
        return true;
    }

    @Override
    public int decodeFrameInternal(EncodedFrame frame) {
        // Until the first keyframe every frame is rejected with 1; state then tracks the frameId
        // of the last accepted frame.
        if (waitingForKeyframe) {
            if (!frame.keyFrame) {
                return 1;
            }
            this.state = frame.frameId;
            waitingForKeyframe = false;
        }
        this.frameQueue.offer(frame);
        this.state = frame.frameId;
        return 0;
    }

    private void feedInputBuffer(MediaCodec mediaCodec, int i) {
        try {
            EncodedFrame frame = null;
            try {
                // Runs on the handler thread, so this poll blocks further callbacks for up to 100
                // ms.
                frame = frameQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if(frame == null) {
                    // An empty buffer with no flags hands the index back to the codec, which
                    // offers another buffer later.
                    mediaCodec.queueInputBuffer(i, 0, 0, System.nanoTime(), 0);
                    return;
                }
            } catch (InterruptedException e) {
                // an interrupted poll leaves frame null and ends in the catch below
            }

            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(i);
            if(inputBuffer != null) {
                // Copies from frame.buffer's current position and leaves that position at the end.
                inputBuffer.put(frame.buffer);
            }
            // Used only for the log line; e.g. frameId 30 at fps 15 gives 30 * 100000 / 15 =
            // 200000. The buffer itself is stamped with System.nanoTime.
            long pts = frame.frameId * 100000L / fps;
            Logging.format(TAG, "queue frame: id: %d, keyframe: %b, pts: %d", frame.frameId, frame.keyFrame, pts);
            mediaCodec.queueInputBuffer(i, 0, frame.length, System.nanoTime(), 0);
        } catch(Exception ex) {
            Logging.e(TAG, "onInputBufferAvailable exception: " + ex.getMessage());
        }
    }

    private void deliverOutputBuffer(int i, MediaCodec.BufferInfo bufferInfo) {
        try {
            // Renders the decoded buffer through the base class; an IllegalStateException, which
            // MediaCodec throws in the wrong state, is logged.
            this.renderOutputBuffer(i);
        } catch (IllegalStateException e) {
            Logging.e(TAG, "deliverDecodedFrame failed + " + e.getMessage());
        }
    }

    private void stopRender() {
        Logging.e(TAG, "onError");
        // Restarting after stopDecoder leaves a fresh codec with configParsed false.
        this.stopDecoder();
        this.start();
    }

    private void handleOutputFormat(MediaFormat mediaFormat) {
        this.updateVideoFormat(mediaFormat);
    }

    /**
     * Forwards each MediaCodec event to a private method of the outer decoder; all four run on the
     * handlerThread looper given in initDecoder.
     */
    private final class CodecCallback extends MediaCodec.Callback {

        HardwareVideoDecoderASync decoder;

        CodecCallback(HardwareVideoDecoderASync decoder) {
            this.decoder = decoder;
        }

        @Override
        public final void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
            decoder.feedInputBuffer(mediaCodec, i);
        }

        @Override
        public final void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
            decoder.deliverOutputBuffer(i, bufferInfo);
        }

        @Override
        public final void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            decoder.stopRender();
        }

        @Override
        public final void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            decoder.handleOutputFormat(mediaFormat);
        }
    }
}
