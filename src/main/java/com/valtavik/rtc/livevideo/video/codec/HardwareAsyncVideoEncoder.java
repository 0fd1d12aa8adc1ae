/*
 * Drives a hardware H.264 encoder in MediaCodec's asynchronous mode, with frames entering through
 * an input surface rather than through buffers this code fills. initCodec builds a
 * constant-bitrate format, starts a dedicated HandlerThread and registers AsyncCallback on its
 * looper, so every codec event handled below runs on that thread. Encoded output is trimmed to its
 * valid bytes and passed to onCodecOutput. A format change yields the csd-0 and csd-1 parameter
 * sets, which are copied and handed to ConfigSink. Codec errors are either reconfigured in place,
 * ignored when transient, or handled by rebuilding the encoder through release, initCodec and
 * start.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.valtavik.rtc.livevideo.common.Logging;

import java.nio.ByteBuffer;

public class HardwareAsyncVideoEncoder extends BaseHardwareVideoEncoderImpl {
    private static final String TAG = HardwareAsyncVideoEncoder.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc";
    private static final int CONFIGURE_FLAG_ENCODE = 1;

    private MediaFormat mediaFormat;
    private HandlerThread handlerThread;
    private AsyncCallback callback;

    private HardwareAsyncVideoEncoder(VideoCodecParameters data) {
        super(data);
        Logging.i(TAG, TAG);
    }

    @Override
    public boolean initCodec() {
        try {
            // Creation sits inside the try, so a device without a matching encoder makes initCodec
            // return false instead of throwing.
            codec = MediaCodec.createEncoderByType(MIME_TYPE);

            mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // startBitrate is multiplied by 1000 before it reaches the codec, so a start value of
            // 800 is configured as 800000 bits per second; the key frame interval above is one
            // second.
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, startBitrate * 1000);
            mediaFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, fps);
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

            // Asynchronous mode requires setCallback before configure; the Handler ties callbacks
            // to handlerThread, which release later quits.
            callback = new AsyncCallback(this);
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            codec.setCallback(callback, new Handler(handlerThread.getLooper()));

            codec.configure(mediaFormat, null, null, CONFIGURE_FLAG_ENCODE);
            // An input surface can only be created after configure and before start;
            // encoderSurface is what upstream rendering draws into.
            encoderSurface = codec.createInputSurface();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void release() {
        Logging.i(TAG, "on release hardware async encoder");

        // Quitting the looper first drops pending callback messages, and the join waits for one
        // that is running, so none run while the codec is being stopped. A release from a callback
        // itself cannot wait for its own thread.
        if (handlerThread != null) {
            handlerThread.quit();
            if (Thread.currentThread() != handlerThread) {
                try {
                    handlerThread.join();
                } catch (InterruptedException e) {
                }
            }
            handlerThread = null;
        }
        super.release();
        // stop throws IllegalStateException when the codec is not in a started state, for example
        // after a failed initCodec; the exception is logged and the codec is still released below.
        try {
            if (codec != null)
                codec.stop();
        } catch (IllegalStateException e) {
            Logging.e(TAG, "failed when stop");
        }
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }

    /**
     * Resolution changes are ignored, so the surface keeps the size initCodec configured.
     */
    @Override
    public void updateEncodeResolution(int newWidth, int newHeight) {
        // do nothing
    }

    // 从surface输入数据,mediacodec会自动处理,无需编码
    public static void encodeTimedFrames() {
        Logging.i(TAG, "onInputBufferAvailable");
    }

    /**
     * Runs on the callback thread. position and limit bound the buffer to this frame's payload, so
     * offset 0 with size 4096 exposes bytes 0 to 4096. The index goes back to the codec only after
     * onCodecOutput, so the consumer must finish with the buffer before returning. A null buffer
     * is released unread.
     */
    public final void handleOutputBuffer(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
        try {
            ByteBuffer buffer = mediaCodec.getOutputBuffer(index);
            if (buffer == null) {
                codec.releaseOutputBuffer(index, false);
                return;
            }
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            onCodecOutput(buffer, info);
            codec.releaseOutputBuffer(index, false);
        } catch (IllegalStateException e) {
            Logging.e(TAG, "onOutputBufferAvailable failed");
        }
    }

    /**
     * Recoverable errors stop the codec, configure it again with the saved mediaFormat and start
     * it; transient ones only log. Any other error tears the encoder down and builds it anew.
     * Because this runs on handlerThread, release skips the join on its own thread, and initCodec
     * then starts a fresh thread.
     */
    private void handleCodecError(MediaCodec mediaCodec, MediaCodec.CodecException exception) {
        Logging.e(TAG, "video codec error");
        if (exception.isRecoverable()) {
            mediaCodec.stop();
            mediaCodec.configure(mediaFormat, null, null, CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } else if (exception.isTransient()) {
            Logging.e(TAG, "video codec error isTransient");
            return;
        } else {
            release();
            initCodec();
            start();
        }
    }

    private void saveCodecConfig(MediaFormat format) {
        ByteBuffer sps = format.getByteBuffer("csd-0");
        ByteBuffer pps = format.getByteBuffer("csd-1");
        // array() exposes the whole backing array of each buffer, and clone keeps the stored
        // copies independent of the format object.
        spsData = sps.array().clone();
        ppsData = pps.array().clone();
        ConfigSink.accept(spsData);
        ConfigSink.accept(ppsData);
    }


    /**
     * Holds an explicit encoder reference and forwards each codec event, already on handlerThread,
     * to the matching encoder method.
     */
    static final class AsyncCallback extends MediaCodec.Callback {
        HardwareAsyncVideoEncoder encoder;

        AsyncCallback(HardwareAsyncVideoEncoder enc) {
            encoder = enc;
        }

        @Override
        public final void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            // 从Surface输入数据,编码器会自动处理,无需编码
            HardwareAsyncVideoEncoder.encodeTimedFrames();
        }

        @Override
        public final void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
            encoder.handleOutputBuffer(mediaCodec, index, info);
        }

        @Override
        public final void onError(MediaCodec mediaCodec, MediaCodec.CodecException exception) {
            encoder.handleCodecError(mediaCodec, exception);
        }

        @Override
        public final void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            encoder.saveCodecConfig(mediaFormat);
        }

    }
}
