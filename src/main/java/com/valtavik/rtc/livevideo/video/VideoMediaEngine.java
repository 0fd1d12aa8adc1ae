/*
 * Static hub between custom video capture and the native engine. It keeps one capture source per
 * channel slot, two renderers, a capture handler, and a map from publish-channel value to native
 * handle; the send methods look a channel up in that map and forward frames to native code, and
 * the notify and reInit methods broadcast to every registered handle. Methods that touch the
 * handle map or capture handler are synchronized on the class, so a send or broadcast never sees
 * the map change midway.
 */
package com.valtavik.rtc.livevideo.video;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import com.valtavik.rtc.constants.ChuangLiveVideoError;
import com.valtavik.rtc.entity.ChuangVideoEncodedFrameParam;
import com.valtavik.rtc.entity.ChuangVideoFrameParam;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.livevideo.callback.ILiveVideoCustomVideoCaptureHandler;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class VideoMediaEngine {
    private static final String TAG = VideoMediaEngine.class.getSimpleName();
    /**
     * Two slots, so setCaptureSource and getCaptureSource accept only channel 0 or 1; other
     * indexes throw ArrayIndexOutOfBoundsException.
     */
    private static ILiveVideoCustomVideoCaptureSource captureSources[] = new ILiveVideoCustomVideoCaptureSource[2];
    private static ILiveVideoCustomVideoRender renderer = null;
    private static ILiveVideoCustomVideoRender secondaryRenderer = null;
    /**
     * Keyed by ChuangPublishChannel.value(); values are boxed from a primitive long, so they are
     * never null.
     */
    private static HashMap<Integer, Long> channelHandles = new HashMap<>();
    private static ILiveVideoCustomVideoCaptureHandler captureHandler = null;

    public synchronized static void setCaptureHandler(ILiveVideoCustomVideoCaptureHandler videoCaptureHandler) {
        captureHandler = videoCaptureHandler;
    }

    public synchronized static ILiveVideoCustomVideoCaptureHandler getCaptureHandler() {
        return captureHandler;
    }

    public static void setCaptureSource(ILiveVideoCustomVideoCaptureSource captureSource, int channel) {
        captureSources[channel] = captureSource;
    }

    public static void setRenderer(ILiveVideoCustomVideoRender customVideoRender) {
        renderer = customVideoRender;
    }

    public static void setSecondaryRenderer(ILiveVideoCustomVideoRender customVideoRender) {
        secondaryRenderer = customVideoRender;
    }

    public static ILiveVideoCustomVideoCaptureSource getCaptureSource(int channel) {
        return captureSources[channel];
    }

    private static ILiveVideoCustomVideoRender getRenderer() {
        return renderer;
    }

    public static ILiveVideoCustomVideoRender getSecondaryRenderer() {
        return secondaryRenderer;
    }

    /**
     * A second registration for the same channel replaces its handle.
     */
    public synchronized static void putChannelHandle(int publishChannel, long nativeHandle) {
        channelHandles.put(publishChannel, nativeHandle);
    }

    public synchronized static void removeChannelHandle(int publishChannel) {
        channelHandles.remove(publishChannel);
    }

    public synchronized static void reInitImageCaptures() {

        // Iterating under the class lock keeps putChannelHandle and removeChannelHandle from
        // changing the map during the loop.
        for (Map.Entry<Integer, Long> entry : channelHandles.entrySet()) {
            Map.Entry<Integer, Long> captureHandle = entry;
            notifyVideoSourceDumperReInitImageCaptureNative(captureHandle.getValue());
        }
    }

    public synchronized static void reInitMediaCodecDrawers() {
        for (Map.Entry<Integer, Long> entry : channelHandles.entrySet()) {
            Map.Entry<Integer, Long> drawerHandle = entry;
            notifyReInitMediaCodecDrawerNative(drawerHandle.getValue());
        }
    }

    /**
     * The app is back in the foreground: image captures and codec drawers rebuild their GL state.
     */
    public static void onAppForeground() {
        // Captures are rebuilt before drawers; each call takes the lock on its own, so the map may
        // change between the two.
        reInitImageCaptures();
        reInitMediaCodecDrawers();
    }

    /**
     * The local camera delivered its first frame; every registered channel is told.
     */
    public synchronized static void notifyFirstVideoFrame() {
        for (Long handle : channelHandles.values()) {
            notifyFirstVideoFrameNative(handle);
        }
    }


    /**
     * Returns CHUANG_INVALID_PARAMETERS for an unregistered channel, otherwise 0 whatever the
     * native call does.
     */
    public synchronized static int sendVideoCaptureData(ByteBuffer data, int dataLen, ChuangVideoFrameParam videoFrameParam, long timeStampMs, ChuangPublishChannel publishChannel) {
        if (!channelHandles.containsKey(publishChannel.value())) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }

        // Unboxing is safe here because the key was just checked under the same lock and values
        // are never null.
        long handle = channelHandles.get(publishChannel.value());
        // Buffer path passes a null context and texture ID 0, the reverse of the texture path's
        // null buffer and length 0; format and rotation are the enums' int values.
        sendVideoCaptureDataNative(handle, null, 0, data, dataLen, videoFrameParam.videoPixelFormat.value(), videoFrameParam.width, videoFrameParam.height, videoFrameParam.rotation.value(), null, timeStampMs);

        return 0;
    }

    public synchronized static int sendVideoCaptureTexture(int textureID, int format, int width, int height, int rotation, float[] transformMatrix, long timeStampMs, ChuangPublishChannel publishChannel) {
        if (!channelHandles.containsKey(publishChannel.value())) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }

        long handle = channelHandles.get(publishChannel.value());
        // Takes the context current on the calling thread, so call this on the thread where the
        // texture's GL context is current; elsewhere it yields EGL_NO_CONTEXT.
        EGLContext eglContext = EGL14.eglGetCurrentContext();

        sendVideoCaptureDataNative(handle, eglContext, textureID, null, 0, format, width, height, rotation, transformMatrix, timeStampMs);

        return 0;
    }

    public synchronized static int sendEncodedVideoCapture(ByteBuffer data, int dataLen, ChuangVideoEncodedFrameParam videoEncodedFrameParam, long timestampMs, ChuangPublishChannel publishChannel) {
        if (!channelHandles.containsKey((publishChannel.value()))) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        long handle = channelHandles.get(publishChannel.value());
        // Rotation goes both inside the param object and as a separate int from its enum value.
        sendCustomVideoCaptureEncodedDataNative(handle, data, dataLen, videoEncodedFrameParam,
                videoEncodedFrameParam.rotation.value(), timestampMs);

        return 0;
    }

    private static native void sendVideoCaptureDataNative(long handle, EGLContext eglContext, int textureID,
                                                          ByteBuffer data, int dataLen, int format, int width, int height, int rotation,
                                                          float[] matrix, long timestampMs);

    private static native void sendCustomVideoCaptureEncodedDataNative(long handle,
                                                                       ByteBuffer data, int dataLen, ChuangVideoEncodedFrameParam videoEncodedFrameParam,
                                                                       int rotation, long timestampMs);

    private native static void notifyVideoSourceDumperReInitImageCaptureNative(long handle);

    private native static void notifyReInitMediaCodecDrawerNative(long handle);

    private native static void notifyFirstVideoFrameNative(long handle);


}
