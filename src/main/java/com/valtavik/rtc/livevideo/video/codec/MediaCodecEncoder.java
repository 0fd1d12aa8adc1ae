/*
 * Wraps one hardware H.264 MediaCodec for a publish stream, fed either through an input surface or
 * by writing converted pixels into codec input buffers. initCodec stores the stream parameters,
 * picks the surface or memory path from the custom buffer type, finds and creates a matching
 * hardware encoder, and prepares QualityAdapter before initEncoder configures the codec; start
 * must follow before frames are encoded. Each encodeFrame first rebuilds the encoder when the
 * target resolution has changed, lets QualityAdapter adjust the bitrate and applies a pending key
 * frame request. It then encodes a texture through CaptureRenderer or a memory frame through the
 * native fill methods. Output is pulled with dequeOutputBuffer, which reports every frame to
 * QualityAdapter, and returned with releaseOutputBuffer. Key frame and snapshot requests are flags
 * that can be set at any time and are consumed on the next encoded frame.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.valtavik.rtc.IChuangPublisherTakeSnapshotCallback;
import com.valtavik.rtc.constants.ChuangLiveVideoError;
import com.valtavik.rtc.enums.ChuangStreamRotation;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.video.ILiveVideoCustomVideoCaptureSource;
import com.valtavik.rtc.livevideo.video.VideoCaptureFrame;
import com.valtavik.rtc.livevideo.video.VideoTrafficControlInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class MediaCodecEncoder {
    private static final String TAG = MediaCodecEncoder.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc";
    /**
     * Chosen in initCodec: true means frames reach the codec through encoderSurface, false means
     * they are copied into codec input buffers.
     */
    private boolean isUseSurface = true;

    private BaseHardwareVideoEncoderImpl.HwEncoderInfo mediaCodecEncoderProperties;
    private MediaCodec mediaCodec;
    private long forcedKeyFrameMs;

    // 推流分辨率
    private String streamId;
    /**
     * Size the codec is currently configured for, written by initEncoder. targetEncodeWidth and
     * targetEncodeHeight hold the requested size, and checkEncoderResolution rebuilds the codec
     * whenever the two pairs differ.
     */
    private int encodeWidth;
    private int encodeHeight;

    // target encode resolution
    private int targetEncodeWidth;
    private int targetEncodeHeight;

    private int fps;
    private int videoRenderMode = 0;    // 视频填充模式
    private int videoFlipMode = 0;      // mirror 和 flip
    private int keyFrameInterval = 1;   // 关键帧间隔（秒）
    private int codecQualityType = 0;   // 帧率优先
    private int publishChannel = 0;

    private Surface encoderSurface = null;
    private CaptureRenderer codecDrawer = null;

    private boolean isAudioOnly = false;
    private boolean mute = false;

    private boolean wantedTakeSnapshot = false;
    private IChuangPublisherTakeSnapshotCallback snapshotCallback = null;

    /**
     * Handle passed unchanged to the native fill methods; it is set through setNativeObject.
     */
    private long nativeObject;
    /**
     * Set by requestKeyFrame and cleared by the next encodeFrame, which turns it into a
     * QualityAdapter key frame request.
     */
    boolean wantedKeyFrame = false;
    /**
     * Four bytes per pixel at the encode size. It is allocated only on the memory path, where
     * takeSnapshot converts frames into it.
     */
    private ByteBuffer snapShotBuffer;

    // bitrate adapter for publish，进行码率适配
    private final QualityAdapter qualityAdapter = new QualityAdapter();

    // 采用MediaCodec_BUFFER_FORMAT_ABGR 视频编码buffer格式
    private static final int VIDEO_BUFFER_FORMAT_ABGR = 7;
    // 采用MediaCodec_BUFFER_FORMAT_ARGB 视频编码buffer格式
    private static final int VIDEO_BUFFER_FORMAT_ARGB = 8;

    ILiveVideoCustomVideoCaptureSource customVideoCaptureSource = null;
    /**
     * initCodec rejects 0. Type 4 marks texture input that may use the surface path, and type 3
     * also routes bitrate updates and key frame requests to customVideoCaptureSource.
     */
    int customVideoBufferType = 0;
    /**
     * Filled with the stream size and fps at init and with the bitrate in updateBitrate, before it
     * is sent to the capture source.
     */
    VideoTrafficControlInfo trafficControlInfo = new VideoTrafficControlInfo();

    MediaCodecEncoder() {
        Logging.i(TAG, "MediaCodecEncoder create");
    }

    /**
     * Returns 0 on success or a ChuangLiveVideoError code. The parameters are stored before any
     * check, so they stay set even when the call fails.
     */
    private int initCodec(VideoCodecParameters params, int videoBufferType) {
        Logging.i(TAG, "mediaCodec init called: " + params);
        streamId = params.streamId;
        targetEncodeWidth = params.width;
        targetEncodeHeight = params.height;
        fps = params.fps;
        // 设置编码通道号
        publishChannel = params.channel;
        videoRenderMode = params.videoFillMode;
        keyFrameInterval = params.keyIntervalSec;

        trafficControlInfo.width = params.width;
        trafficControlInfo.height = params.height;
        trafficControlInfo.fps = params.fps;

        customVideoBufferType = videoBufferType;
        // A buffer type of 0 fails before any encoder lookup or allocation.
        if (customVideoBufferType == 0) {
            Logging.e(TAG, "custom video capture source get buffer type failed: " + customVideoBufferType);
            return ChuangLiveVideoError.CHUANG_CUSTOM_VIDEO_CONFIG_ERROR;
        }

        // check if hw encoder support input surface, if input buffer is texture,
        // use input surface, or try use memory input
        // 自定义视频采集缓冲区类型为 CHUANG_VIDEO_BUFFER_FORMAT_TEXTURE_OES 且 符合使用 surface 的条件
        BaseHardwareVideoEncoderImpl.HwEncoderInfo codecInfo;
        // Only buffer type 4 can use the surface path, and only when isH264HwSupportedUsingTextures allows it.
        // Every other type, including 4 with surfaces disabled, looks for a memory-format encoder.
        if (customVideoBufferType == 4 && !params.disableSurface && BaseHardwareVideoEncoderImpl.isH264HwSupportedUsingTextures()) {
            Logging.i(TAG, "HwMediaCodec use surface");      // 纹理 --> surface
            codecInfo = BaseHardwareVideoEncoderImpl.findHwEncoder(MIME_TYPE, BaseHardwareVideoEncoderImpl.avcCodecProps, BaseHardwareVideoEncoderImpl.surfaceColorFormats);
            isUseSurface = true;
        } else {
            Logging.i(TAG, "HwMediaCodec use memory");        // 其余 --> 内存
            codecInfo = BaseHardwareVideoEncoderImpl.findHwEncoder(MIME_TYPE, BaseHardwareVideoEncoderImpl.avcCodecProps, BaseHardwareVideoEncoderImpl.defaultColorFormats);
            isUseSurface = false;
        }

        // No hardware encoder supports the chosen color formats, and nothing has been allocated
        // yet.
        if (codecInfo == null) {
            Logging.e(TAG, "find HwMediaCodec failed");
            return ChuangLiveVideoError.CHUANG_HARDWARE_ENCODER_NOT_FOUND;
        }

        Logging.format(TAG, "find target HwMediaCodec: name: [%s], " +
                        "supported color format: [0x%X], supported CBR: [%b], supported profile: [%b]",
                codecInfo.codecName, codecInfo.colorFormat, codecInfo.supportCBR, codecInfo.supportProfile);

        // 运行至此，已找到 可用的编码器配置，可用的编码器
        this.mediaCodecEncoderProperties = codecInfo;

        try {
            // Creates the exact codec that was found rather than any encoder for the MIME type, so
            // the color format recorded in codecInfo applies to it.
            mediaCodec = MediaCodec.createByCodecName(codecInfo.codecName);
        } catch (Exception e) {
            Logging.e(TAG, "create MediaCodecEncoder failed, " + e.getMessage());
            return ChuangLiveVideoError.CHUANG_HARDWARE_ENCODER_CREATE_FAILED;
        }

        // 初始化 qualityAdapter
        qualityAdapter.setCodec(mediaCodec);
        qualityAdapter.setParameters(params);
        // The quality type is read back from QualityAdapter after setParameters, not taken
        // directly from params.
        codecQualityType = qualityAdapter.getQualityType();

        // 初始化编码器
        return initEncoder(params.width, params.height, mediaCodecEncoderProperties, params.bitrateStart);
    }

    private MediaFormat getOutputFormat() {
        return mediaCodec.getOutputFormat();
    }

    private void start() {
        // The null check lets start, and stop below, be called after release or after a failed
        // creation.
        if (mediaCodec != null) {
            mediaCodec.start();
        }
    }

    private void stop() {
        if (mediaCodec != null) {
            mediaCodec.stop();
        }
    }

    private void release() {
        if (mediaCodec != null) {
            // The drawer is released too, since it renders into the codec's input surface or owns
            // the offscreen pixel buffer.
            mediaCodec.release();
            mediaCodec = null;
        }

        if (codecDrawer != null) {
            codecDrawer.release();
            codecDrawer = null;
        }
    }

    private void updateBitrate(int bitrate) {
        // Only for buffer type 3 does the capture source receive the new bitrate, together with
        // the stored size and fps, and customVideoCaptureSource must be set in that case.
        // QualityAdapter gets the bitrate in every case.
        if (customVideoBufferType == 3) {
            trafficControlInfo.bitrateKbps = bitrate;

            customVideoCaptureSource.onEncodedDataTrafficControl(trafficControlInfo, 0);
        }
        qualityAdapter.updateBitrate(bitrate);
    }

    // 调整降帧率和降码率的比例
    private void updatePublishFactor(double fpsBeginDropFactor, double factorMinFps, double factorMinBitrate) {
        qualityAdapter.updatePublishFactor(fpsBeginDropFactor, factorMinFps, factorMinBitrate);
    }

    // called from native
    private void requestKeyFrame() {
        Logging.i(TAG, "requestKeyFrame called from native");
        // Only records the request; QualityAdapter is asked for the key frame on the next
        // encodeFrame.
        wantedKeyFrame = true;
        if (customVideoBufferType == 3) {
            customVideoCaptureSource.onRequestKeyFrame(publishChannel);
        }
    }

    // 实时码率
    private int getRealEncodeBitrate() {
        return qualityAdapter.getBitrate();
    }

    private void setAudioOnly(boolean audioOnly) {
        Logging.i(TAG, "set audio only: " + audioOnly);
        // 这个直接设置了，没有上锁保护
        this.isAudioOnly = audioOnly;
    }

    /**
     * In audio-only mode the resolution and bitrate checks are skipped, but a pending key frame is
     * still applied and the frame is still encoded. Returns 0 or the error from the chosen encode
     * path.
     */
    private int encodeFrame(VideoCaptureFrame captureFrame) {
        int errorCode = 0;
        if (!this.isAudioOnly) {
            checkEncoderResolution();   // 让编码的图片分辨率等于targetEncodeWidth
            checkEncoderBitrate();      // 检查码率适配
        }

        checkEncoderWantedKeyframe();
        if (captureFrame.useTexture) {
            errorCode = encodeTextureFrame(captureFrame);
        } else {
            errorCode = encodeMemoryFrame(captureFrame.dataBuffer, captureFrame.width, captureFrame.height, captureFrame.format, videoFlipMode, captureFrame.referenceTimeMillisecond);
        }
        return errorCode;
    }

    private void checkEncoderResolution() {
        if (encodeWidth != targetEncodeWidth || encodeHeight != targetEncodeHeight) {
            Logging.i(TAG, "check resolution changed, reset encoder");
            // initEncoder records the new size before configuring, so encodeWidth and encodeHeight
            // match the target after this call even when it fails, and the reset is not attempted
            // again on the next frame.
            boolean resetSuccess = resetEncoder(targetEncodeWidth, targetEncodeHeight);
            if (!resetSuccess) {
                Logging.e(TAG, "encoder change resolution failed");
            } else {
                Logging.i(TAG, "encoder change resolution succeed");
            }
        }
    }

    private boolean resetEncoder(int w, int h) {
        // reset -> configure -> start
        if (mediaCodec != null) {
            // stop followed by reset returns the codec to its uninitialized state, which configure
            // requires. The drawer is released because it was bound to the old surface and size.
            mediaCodec.stop();
            mediaCodec.reset();
        }

        if (codecDrawer != null) {
            codecDrawer.release();
            codecDrawer = null;
        }
        // 使用新分辨率重新初始化编码器相关配置
        int errorCode = initEncoder(w, h, mediaCodecEncoderProperties, qualityAdapter.getTargetBitrate());
        // The rebuilt codec starts at QualityAdapter's current target bitrate, not at
        // params.bitrateStart. On failure the codec is left unconfigured and is not started.
        if (errorCode != 0) {
            return false;
        }

        // 重新创建完配置，同样的操作又要从start()来一遍
        mediaCodec.start();
        return true;
    }

    /**
     * Records the new size first, then configures a constant-bitrate format using the encoder's
     * color format. startBitrate is multiplied by 1000, so 1200 becomes 1200000 bits per second,
     * and keyFrameInterval is in seconds. Returns 0 or an error code.
     */
    private int initEncoder(int w, int h, BaseHardwareVideoEncoderImpl.HwEncoderInfo info, int startBitrate) {
        // update resolution
        encodeWidth = w;
        encodeHeight = h;

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, encodeWidth, encodeHeight);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, info.colorFormat);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, startBitrate * 1000);
        mediaFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, fps);
        // CBR
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

        try {
            // 在mediaFormat已设置的信息，和Surface\MediaCrypto\标志，进行配置
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Logging.e(TAG, "MediaCodecEncoder configure failed, " + e.getMessage());
            return ChuangLiveVideoError.CHUANG_HARDWARE_ENCODER_CONFIGURE_FAILED;
        }

        // create surface
        if (isUseSurface) {
            try {
                // The input surface can only be created between configure and start;
                // CaptureRenderer draws frames onto it at the encode size.
                encoderSurface = mediaCodec.createInputSurface();
                codecDrawer = new CaptureRenderer(encoderSurface, encodeWidth, encodeHeight, videoRenderMode);
            } catch (Exception e) {
                Logging.e(TAG, "MediaCodecEncoder create input surface failed, " + e.getMessage());
                return ChuangLiveVideoError.CHUANG_HARDWARE_ENCODER_CREATE_FAILED;
            }
        } else {
            // Texture input that could not use a surface: the renderer draws offscreen, and
            // encodeTextureFrame reads its pixels back.
            if (customVideoBufferType == 4) {
                // use input texture, use memory encode
                Logging.i(TAG, "media codec encoder check use texture as input, use memory encode");
                codecDrawer = new CaptureRenderer(encodeWidth, encodeHeight, videoRenderMode);
            }
            // Multiplication binds tighter than the shift, so this is width times height times 4
            // bytes; 640 by 360 gives 921600 bytes.
            snapShotBuffer = ByteBuffer.allocateDirect(encodeWidth * encodeHeight << 2);
        }

        if (codecDrawer != null) {
            codecDrawer.setTargetFlip(videoFlipMode);
        }
        return 0;
    }

    private void checkEncoderBitrate() {
        qualityAdapter.update();
    }

    // 需要关键帧，向编码器发送指令
    private void checkEncoderWantedKeyframe() {
        // The flag is cleared before forwarding, so several requests that arrive between frames
        // yield a single QualityAdapter.requestKeyFrame call.
        if (wantedKeyFrame) {
            wantedKeyFrame = false;
            qualityAdapter.requestKeyFrame();
        }
    }

    private void setVideoCodecQualityType(int type) {
        this.codecQualityType = type;
    }

    private void setupBitrateAdaptFilter(boolean enable, int window, int checkIntervalSec) {
        qualityAdapter.setupBitrateAdaptFilter(enable, window, checkIntervalSec);
    }

    private int encodeTextureFrame(VideoCaptureFrame captureFrame) {
        // use texture encoder to texture encode
        // or use memory encoder
        int errorCode;
        // codecDrawer exists only on the surface path and, on the memory path, for buffer type 4;
        // any other setup rejects texture frames here.
        if (codecDrawer == null) {
            errorCode = ChuangLiveVideoError.CHUANG_INTERNAL_STATE_ERROR;
        } else {
            // On the texture path the drawer takes the snapshot, and the callback reference is
            // dropped here, so encodeMemoryFrame below never sees the flag.
            if (wantedTakeSnapshot) {
                wantedTakeSnapshot = false;
                codecDrawer.requestSnapshot(snapshotCallback, streamId);
                snapshotCallback = null;
            }

            if (encoderSurface != null) {
                errorCode = codecDrawer.drawFrame(captureFrame);
            } else {

                //input texture,  render texture to rgb texture, and copy render buffer to input bytebuffer
                codecDrawer.drawFrame(captureFrame);

                // The drawer's pixel buffer holds the rendered frame at the encode size and is
                // passed on as VIDEO_BUFFER_FORMAT_ABGR through the memory path.
                ByteBuffer readRGBABuffer = codecDrawer.getPixelBuffer();
                errorCode = 0;

                // 非 90/270 旋转时，翻转位取反
                int flip = videoFlipMode;
                if ((captureFrame.rotation != ChuangStreamRotation.ROTATION_90.value() &&
                        captureFrame.rotation != ChuangStreamRotation.ROTATION_270.value())) {
                    // Inverts both low flip bits: 0 becomes 3, 1 becomes 2 and 3 becomes 0. For 90
                    // and 270 degree rotation the flip is used unchanged.
                    flip = (~flip & 0x3);
                }

                encodeMemoryFrame(readRGBABuffer, encodeWidth, encodeHeight, VIDEO_BUFFER_FORMAT_ABGR, flip, captureFrame.referenceTimeMillisecond);
            }
        }
        return errorCode;
    }

    private int encodeMemoryFrame(ByteBuffer srcBuffer, int width, int height, int format, int flip, long timeMillis) {
        int errorCode = 0;
        ByteBuffer inputBuffer;

        // A timeout of 0 only polls; when no input buffer is free, the frame is dropped and -2 is
        // returned.
        int inputIndex = mediaCodec.dequeueInputBuffer(0); // no waiting
        if (inputIndex >= 0) {
            inputBuffer = mediaCodec.getInputBuffer(inputIndex);
            // Size of a 4:2:0 frame at the encode size, one and a half bytes per pixel, so 1280 by
            // 720 gives 1382400 bytes.
            int realFrameSize = encodeWidth * encodeHeight * 3 / 2;
            if (inputBuffer != null) {
                if (mute) {
                    fillYUVBufferBlack(inputBuffer, encodeWidth, encodeHeight);
                } else {
                    // 按编码器颜色格式填充 inputBuffer
                    fillYUVBuffer(nativeObject, inputBuffer,
                            encodeWidth,
                            encodeHeight,
                            mediaCodecEncoderProperties.colorFormat,
                            srcBuffer,
                            width,
                            height,
                            format,
                            videoRenderMode,
                            flip);
                }
            }
            // Frame times arrive in milliseconds and MediaCodec expects microseconds, so 40 ms
            // becomes 40000.
            mediaCodec.queueInputBuffer(inputIndex, 0, realFrameSize, timeMillis * 1000, 0);
            // The snapshot is converted from the source frame after the encoded copy has been
            // queued.
            if (wantedTakeSnapshot) {
                wantedTakeSnapshot = false;
                takeSnapshot(srcBuffer, width, height, format, flip);
            }

            // 恢复数据可读
            srcBuffer.rewind();
        } else {
            Logging.e(TAG, "encodeMemoryFrame no available buffer");
            errorCode = -2;
        }
        return errorCode;
    }

    private void takeSnapshot(ByteBuffer srcBuffer, int width, int height, int format, int flip) {
        // fill rgba buffer to snapshot size
        // rgba buffer --> bmp
        snapShotBuffer.rewind();
        snapShotBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int adaptFlip = flip;
        // Bit 0 decides the result: a flip with bit 0 clear gains it (0 becomes 1, 2 becomes 3),
        // and one with bit 0 set becomes 0 (1 and 3 both become 0).
        if ((adaptFlip & 0x01) == 0) {
            adaptFlip |= 1;
        } else {
            adaptFlip = 0;
        }
        // 输出 snapShotBuffer， 输入 srcBuffer
        fillRGBABuffer(nativeObject, snapShotBuffer, encodeWidth, encodeHeight, VIDEO_BUFFER_FORMAT_ABGR, srcBuffer, width, height, format, videoRenderMode, adaptFlip);
        // use argb
        // ARGB_8888  每个像素占4byte
        Bitmap dstBmp = Bitmap.createBitmap(encodeWidth, encodeHeight, Bitmap.Config.ARGB_8888);
        // Copies the converted pixels straight into the bitmap, which the callback receives
        // together with the stream id and 0.
        dstBmp.copyPixelsFromBuffer(snapShotBuffer);

        // pass snapshot to callback
        if (snapshotCallback != null) {
            snapshotCallback.takeSnapshotCallBack(streamId, 0, dstBmp);
        }
    }

    // 获取index处的输出缓冲区
    private ByteBuffer getOutputBuffer(int index) {
        return mediaCodec.getOutputBuffer(index);
    }

    // 从编码完成的缓冲区队列出队缓冲区
    private int dequeOutputBuffer(MediaCodec.BufferInfo bufferInfo, long timeoutUs) {
        // Returns the codec's buffer index or one of MediaCodec's negative info codes. An
        // exception is mapped to -1, the same value as INFO_TRY_AGAIN_LATER. The size and key
        // frame flag of every dequeued frame go to QualityAdapter.
        int outputIndex;
        try {
            outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (outputIndex >= 0) {
                boolean keyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                qualityAdapter.onFrameEncoded(keyFrame, bufferInfo.size);
            }
        } catch (Exception e) {
            Logging.e(TAG, "dequeOutputBuffer failed: " + e.getMessage());
            outputIndex = -1;
        }
        return outputIndex;
    }

    private void releaseOutputBuffer(int index) {
        if (mediaCodec != null) {
            // false returns the buffer without rendering it.
            mediaCodec.releaseOutputBuffer(index, false);
        }
    }

    // 重新初始化 codecDrawer
    private void reInitCodecDrawer() {
        if (codecDrawer != null) {
            // Only marks the drawer; any reinitialization is left to the drawer itself.
            codecDrawer.markReinitNeeded();
        }
    }

    private void setMute(boolean mute) {
        // The drawer handles muting for texture frames, while the mute field makes
        // encodeMemoryFrame write a black frame instead of converting the source.
        if (codecDrawer != null) {
            codecDrawer.setMuted(mute);
        }
        this.mute = mute;
    }

    private void setFlip(int flip) {
        // 仅用于设置texture的flip和mirror
        if (codecDrawer != null) {
            codecDrawer.setTargetFlip(flip);
        }

        // 用于fillYUV来进行flip和mirror
        this.videoFlipMode = flip;
    }

    private void setRenderMode(int renderMode) {
        // videoRenderMode also feeds the CaptureRenderer that initEncoder creates and the native
        // fill calls, so a later resize keeps the mode.
        if (codecDrawer != null) {
            codecDrawer.setRenderMode(renderMode);
        }
        videoRenderMode = renderMode;
    }

    private int getInputVideoFrameType() {
        // Valid only after initCodec has found an encoder; before that the properties are null.
        return mediaCodecEncoderProperties.colorFormat;
    }

    private void setNativeObject(long nativeObject) {
        this.nativeObject = nativeObject;
    }

    // 截屏
    private void takeSnapshot(IChuangPublisherTakeSnapshotCallback callback) {
        // Takes effect on the next encoded frame, on whichever path handles it.
        wantedTakeSnapshot = true;
        snapshotCallback = callback;
    }

    private void setEncodeResolution(int encodeWidth, int encodeHeight) {
        // Only the target changes; the codec is rebuilt at the next encodeFrame that is not
        // audio-only.
        Logging.format(TAG, "setEncodeResolution: %d, %d", encodeWidth, encodeHeight);
        this.targetEncodeWidth = encodeWidth;
        this.targetEncodeHeight = encodeHeight;
    }

    /**
     * Implemented natively. It is called with the encoder's color format to fill codec input
     * buffers, and with ABGR at the encode size to fill the snapshot buffer.
     */
    private native void fillYUVBuffer(long nativeObject, ByteBuffer outputBuffer, int outputWidth, int outputHeight,
                                      int outputFormat, ByteBuffer inputBuffer, int inputWidth, int inputHeight,
                                      int inputFormat, int renderMode, int flipMode);

    private native void fillYUVBufferBlack(ByteBuffer outPutBuffer, int width, int height);

    private native void fillRGBABuffer(long nativeObject, ByteBuffer outputBuffer, int outputWidth, int outputHeight,
                                       int outputFormat, ByteBuffer inputBuffer, int inputWidth, int inputHeight,
                                       int inputFormat, int renderMode, int flipMode);
}
