/*
 * Connects an application-supplied custom capture source to a hardware H.264 MediaCodec, or
 * bypasses the codec when the source delivers already-encoded data. initCodec initializes the
 * source, reads its buffer type and configures the codec for surface or buffer input. start starts
 * the source and, except for type 3, starts a thread that drains encoder output until running is
 * cleared. That thread then stops and disposes the source and releases the codec itself. Each send
 * method accepts input only for its own buffer type and forwards it to pushExternalVideoFrame or
 * onEncodedFrame. release and resetEncoder stop the thread by clearing running and joining it.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;

import com.valtavik.rtc.constants.ChuangLiveVideoError;
import com.valtavik.rtc.livevideo.common.CrashReporter;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.common.StatusCode;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJNI;
import com.valtavik.rtc.livevideo.message.NativeMessageInfo;
import com.valtavik.rtc.livevideo.video.ILiveVideoCustomVideoCaptureConsumer;
import com.valtavik.rtc.livevideo.video.VideoEncodedFrameParam;
import com.valtavik.rtc.livevideo.video.VideoFrame;

import java.nio.ByteBuffer;

/**
 * 自定义采集源编码器
 */

class CustomCaptureEncoder extends BaseHardwareVideoEncoderImpl implements ILiveVideoCustomVideoCaptureConsumer {

    static final String TAG = CustomCaptureEncoder.class.getSimpleName();

    private static final String MIME_TYPE = "video/avc";
    private static final int DEFAULT_FLAG = 1;

    /**
     * 10 ms, so when no output is ready the drain loop re-checks running at least that often.
     */
    private static final int DEQUEUE_TIMEOUT_US = 10000;

    // frame data thread
    boolean running = false;
    /**
     * Non-null only between start and stopCaptureThread.
     */
    private Thread outputThread = null;

    /**
     * True until the first call with the wrong buffer type is logged. That single flag then
     * silences the message for all the send methods.
     */
    private boolean errorLogged = true;

    /**
     * Reused for type-1 ByteBuffer input and reallocated only when the computed frame size
     * changes.
     */
    private byte[] frameBuffer = new byte[0];

    public CustomCaptureEncoder(VideoCodecParameters param) {
        super(param);

        Logging.i(TAG, "HardwareVideoEncoderSync new for custom video capture, video capture source: " + captureSource);
    }

    /**
     * Returns false when the source is missing or fails, when the buffer type is 0, when no
     * encoder is found, or when any step throws.
     */
    @Override
    public boolean initCodec() {
        try {
            if (captureSource == null) {
                Logging.e(TAG, "custom video capture source not set");
                return false;
            }

            // Passes this object to the source as the consumer its frames are sent to.
            if (!captureSource.onInitialize(this, codecParams.channel)) {
                Logging.e(TAG, "custom video capture source initialize failed");
                return false;
            }

            videoBufferType = captureSource.getVideoBufferType();
            if (videoBufferType == 0) {
                Logging.e(TAG, "custom video capture source get buffer type failed: " + videoBufferType);
                return false;
            }

            // Type 3 needs no MediaCodec, because frames arrive already encoded through
            // sendCustomVideoCaptureEncodedData.
            if (videoBufferType == 3) {
                // use external video encoder
                Logging.i(TAG, "video capture source use external video encode");
                ready = true;
                return true;
            }

            HwEncoderInfo encoderInfo = null;
            // Surface input is used only when the source pushes textures and the device supports
            // them. Otherwise buffer color formats are searched and ready stays
            // false.
            if (videoBufferType == 4 && isH264HwSupportedUsingTextures()) {
                Logging.i(TAG, "HwMediaCodec use surface");
                encoderInfo = findHwEncoder(MIME_TYPE, avcCodecProps, surfaceColorFormats);
                this.ready = true;
            } else {
                Logging.i(TAG, "HwMediaCodec use memory");
                encoderInfo = findHwEncoder(MIME_TYPE, avcCodecProps, defaultColorFormats);
                this.ready = false;
            }

            if (encoderInfo != null) {
                Logging.format(TAG, "find target HwMediaCodec: name: [%s], supported color format: [0x%X], supported CBR: [%b], supported profile: [%b]",
                        encoderInfo.codecName, encoderInfo.colorFormat, encoderInfo.supportCBR, encoderInfo.supportProfile);
            } else {
                Logging.e(TAG, "find HwMediaCodec failed");
                return false;
            }

            // Bitrate is given in kbps, so a startBitrate of 1500 becomes 1500000 bps. It is
            // constant-bitrate, with a key frame every second.
            colorFormat = encoderInfo.colorFormat;
            codec = MediaCodec.createByCodecName(encoderInfo.codecName);
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, this.width, this.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderInfo.colorFormat);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, this.fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, startBitrate * 1000);
            format.setInteger(MediaFormat.KEY_CAPTURE_RATE, this.fps);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // textureInput 的 surface 要在 configure 之后、start 之前获取
            if (ready) {
                // Only the surface path gets an input surface, since ready is true here only for
                // it.
                encoderSurface = codec.createInputSurface();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void releaseCodec() {
        // stop then release. An IllegalStateException is reported to native code, and codec is
        // nulled either way.
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (IllegalStateException e) {
                LiveVideoRoomJNI.reportMessageNative(StatusCode.STATUS_1025,
                        CrashReporter.formatException(e));
            }
            codec = null;
        }
    }

    /**
     * captureSource must be non-null, which a successful initCodec ensures.
     */
    @Override
    public void start() {
        if (!captureSource.onStart(codecParams.channel)) {
            Logging.e(TAG, "custom video capture source start failed");
            // If the source fails to start, a restart notification with 1001 is sent and nothing
            // else is started.
            LiveVideoRoomJNI.sendNotifyMessage(NativeMessageInfo.APPLICATION_PUBLISHER, NativeMessageInfo.ACTION_RESTART, 1001);
            return;
        }

        if (videoBufferType == 3) {
            // encoded data push externally
            return;
        }

        super.start();

        // Set before the thread starts so that its loop does not exit immediately.
        running = true;
        outputThread = new Thread() {
            @Override
            public void run() {
                while (running) {
                    deliverOutput();
                }

                // The source is stopped and the codec released on this thread, after the last
                // dequeue, so draining never overlaps the release.
                if (captureSource != null) {
                    captureSource.onStop(codecParams.channel);
                    captureSource.onDispose(codecParams.channel);
                }
                releaseCodecFromThread();
            }
        };
        outputThread.start();
    }

    @Override
    public void release() {
        super.release();
        // The join waits for the output thread, which stops and disposes the source and releases
        // the codec before it ends; only without that thread is the source stopped here.
        boolean outputThreadRan = outputThread != null;
        stopCaptureThread();

        if (!outputThreadRan && captureSource != null) {
            captureSource.onStop(codecParams.channel);
            captureSource.onDispose(codecParams.channel);
        }
    }

    @Override
    public boolean resetEncoder(int width, int height) {
        Logging.i(TAG, "reset encoder called");

        // The join makes the thread's tail stop and dispose the source and release the codec
        // before the base reset runs. The method always reports success.
        stopCaptureThread();
        super.resetInternal(width, height);

        Logging.i(TAG, "reset encoder done");
        return true;
    }

    /**
     * Builds, but does not start, a thread with the same drain-then-tear-down body as the one
     * created in start.
     */
    private Thread createCaptureThread() {
        return new Thread() {
            @Override
            public void run() {
                while (running) {
                    deliverOutput();
                }

                if (captureSource != null) {
                    captureSource.onStop(codecParams.channel);
                    captureSource.onDispose(codecParams.channel);
                }
                releaseCodecFromThread();
            }
        };
    }

    /**
     * Negative indices, meaning no buffer within the timeout or format and buffer changes, return
     * without action. Any IllegalStateException is logged and swallowed.
     */
    private void deliverOutput() {
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            if (index < 0) {
                return;
            }
            ByteBuffer outputBuffer = codec.getOutputBuffer(index);
            // Narrows the buffer to this frame's payload range before it is handed on.
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                Logging.d(TAG, "Config frame generated. Offset: " + info.offset + ". Size: " + info.size);
                // keep copies of the codec-specific data (csd-0 / csd-1) and hand them on
                MediaFormat mediaFormat = codec.getOutputFormat();
                // Copies of the csd-0 and csd-1 arrays are kept in spsData and ppsData and passed
                // to ConfigSink one after the other.
                ByteBuffer spsBuffer = mediaFormat.getByteBuffer("csd-0");
                ByteBuffer ppsBuffer = mediaFormat.getByteBuffer("csd-1");
                spsData = spsBuffer.array().clone();
                ppsData = ppsBuffer.array().clone();
                ConfigSink.accept(spsData);
                ConfigSink.accept(ppsData);
            } else {
                onCodecOutput(outputBuffer, info);
            }
            // false returns the buffer to the codec without rendering it.
            codec.releaseOutputBuffer(index, false);
        } catch (IllegalStateException e) {
            Logging.e(TAG, "deliverOutput failed");
        }
    }

    private void releaseCodecFromThread() {
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (IllegalStateException e) {
                LiveVideoRoomJNI.reportMessageNative(StatusCode.STATUS_1025,
                        CrashReporter.formatException(e));
            }
            codec = null;
        }
    }

    /**
     * Safe to call with no thread. The join has no timeout, an interrupt is ignored, and
     * outputThread is nulled in every case.
     */
    private void stopCaptureThread() {
        running = false;
        try {
            if (outputThread != null) {
                outputThread.join();
            }
        } catch (InterruptedException e) {
            // ignored
        }
        outputThread = null;
    }

    @Override
    public int sendCustomVideoCaptureRawData(ByteBuffer data, int width, int height, int pixelFormat, int rotation, long referenceTimeMillisecond) {
        // Only buffer type 1 accepts ByteBuffer frames. Any other type gets an error code and no
        // frame.
        if (videoBufferType != 1) {
            if (errorLogged) {
                Logging.e(TAG, "error sendCustomVideoCaptureRawData called with custom video buffer type: " + videoBufferType);
                errorLogged = false;
            }
            return ChuangLiveVideoError.CHUANG_CUSTOM_VIDEO_CAPTURE_CALLED_ERROR;
        }

        int size = 0;
        // Format 3 takes 4 bytes per pixel, so 640x480 needs 1228800. Formats 4 and 5 take 1.5, so
        // 640x480 needs 460800. Any other format copies 0 bytes.
        if (pixelFormat == 3) {
            size = width * height << 2;
        } else if (pixelFormat == 4
                || pixelFormat == 5) {
            size = width * height * 3 / 2;
        }

        if (frameBuffer.length != size) {
            Logging.format(TAG, "realloc custom video capture buffer size: %d, width: %d, height: %d", size, width, height);
            frameBuffer = new byte[size];
        }

        // Advances data's position by size and throws if fewer bytes remain. Every frame refers to
        // the same array, which the next call overwrites.
        data.get(frameBuffer, 0, size);
        VideoFrame frame = new VideoFrame();
        frame.buf = frameBuffer;
        frame.height = height;
        frame.stride = width;
        frame.format = pixelFormat;
        // Milliseconds to nanoseconds, the unit of the other paths: 1500 ms becomes 1500000000.
        frame.timeStamp = referenceTimeMillisecond * 1000000;
        frame.rotation = rotation;
        pushExternalVideoFrame(frame);
        return 0;
    }

    @Override
    public int sendCustomVideoCaptureRawData(byte[] data, int width, int height, int pixelFormat, int rotation, long referenceTimeMillisecond) {
        if (videoBufferType != 2) {
            if (errorLogged) {
                Logging.e(TAG, "error sendCustomVideoCaptureRawData called with custom video buffer type: " + videoBufferType);
                errorLogged = false;
            }
            return ChuangLiveVideoError.CHUANG_CUSTOM_VIDEO_CAPTURE_CALLED_ERROR;
        }

        VideoFrame frame = new VideoFrame();
        frame.buf = data;
        frame.height = height;
        frame.stride = width;
        frame.format = pixelFormat;
        frame.timeStamp = System.nanoTime();
        frame.rotation = rotation;
        pushExternalVideoFrame(frame);
        return 0;
    }

    /**
     * Type 4 only. The frame records the EGL context current on the calling thread together with
     * the texture id and transform matrix.
     */
    @Override
    public int sendCustomVideoCaptureTextureData(int textureID,
                                                 int pixelFormat,
                                                 int width,
                                                 int height,
                                                 int rotation,
                                                 float[] matrix,
                                                 long referenceTimeMillisecond) {
        if (videoBufferType != 4) {
            if (errorLogged) {
                Logging.e(TAG, "error sendCustomVideoCaptureTextureData called with custom video buffer type: " + videoBufferType);
                errorLogged = false;
            }
            return ChuangLiveVideoError.CHUANG_CUSTOM_VIDEO_CAPTURE_CALLED_ERROR;
        }

        VideoFrame frame = new VideoFrame();
        frame.eglContext14 = EGL14.eglGetCurrentContext();
        frame.height = height;
        frame.stride = width;
        frame.textureID = textureID;
        frame.format = pixelFormat;
        frame.transform = matrix;
        frame.timeStamp = System.nanoTime();
        frame.rotation = rotation;
        pushExternalVideoFrame(frame);

        return 0;
    }

    /**
     * Type 3 only. Data is forwarded with the caller's timestamp, skipping MediaCodec.
     */
    @Override
    public int sendCustomVideoCaptureEncodedData(ByteBuffer data, int dataLength, VideoEncodedFrameParam param, long referenceTimeMillisecond) {
        if (videoBufferType != 3) {
            if (errorLogged) {
                Logging.e(TAG, "error sendCustomVideoCaptureEncodedData called with custom video buffer type: " + videoBufferType);
                errorLogged = false;
            }
            return ChuangLiveVideoError.CHUANG_CUSTOM_VIDEO_CAPTURE_CALLED_ERROR;
        }

        onEncodedFrame(data, dataLength, param, referenceTimeMillisecond);

        return 0;
    }

    @Override
    public SurfaceTexture getCustomVideoCaptureSurfaceTexture() {
        if (videoBufferType != 5) {
            if (errorLogged) {
                Logging.e(TAG, "error getCustomVideoCaptureSurfaceTexture called with custom video buffer type: " + videoBufferType);
                errorLogged = false;
            }
            return null;
        }

        return null;
    }
}
