/*
 * A stateless facade of static methods, plus a few instance ones, that forward calls to the
 * LiveVideoRoomJNI native bindings and return their results unchanged. A few calls go instead to
 * LiveVideoRoomJava, Logging, AudioRender or HardwareVideoEncoderFactory. Call order is fixed only
 * inside initSdk, which runs Java init, then JNI init, then logging and a default video config,
 * and inside release, which tears these down in reverse. Channels appear both as an int
 * publishChannel and as the ChuangPublishChannel enum. Many overloads pin the channel to 0 or
 * MAIN. The instance methods read no fields, so an instance only serves to reach them.
 */
package com.valtavik.rtc.livevideo.liveroom;

import android.app.Application;

import com.valtavik.rtc.IChuangPlayerTakeSnapshotCallback;
import com.valtavik.rtc.IChuangPublisherTakeSnapshotCallback;
import com.valtavik.rtc.entity.ChuangCustomVideoCaptureConfig;
import com.valtavik.rtc.entity.ChuangVideoConfig;
import com.valtavik.rtc.entity.ChuangVideoEncodedFrameParam;
import com.valtavik.rtc.entity.ChuangVideoFrameParam;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.livevideo.audio.AudioRender;
import com.valtavik.rtc.livevideo.audio.ILiveVideoAudioMixingHandler;
import com.valtavik.rtc.livevideo.audio.ILiveVideoCustomAudioCaptureSource;
import com.valtavik.rtc.livevideo.callback.ChannelStateCallback;
import com.valtavik.rtc.livevideo.callback.ILiveVideoCustomVideoCaptureHandler;
import com.valtavik.rtc.livevideo.callback.ReadyCallback;
import com.valtavik.rtc.livevideo.callback.RoomEventCallback;
import com.valtavik.rtc.livevideo.callback.SessionStateCallback;
import com.valtavik.rtc.livevideo.callback.StreamEventCallback;
import com.valtavik.rtc.livevideo.callback.StreamListCallback;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.config.LiveRoomUserStreamConfig;
import com.valtavik.rtc.livevideo.config.LiveRoomVideoConfig;
import com.valtavik.rtc.livevideo.config.LiveVideoAudioRecordConfig;
import com.valtavik.rtc.livevideo.config.LiveVideoAudioRenderConfig;
import com.valtavik.rtc.livevideo.config.LiveVideoRenderConfig;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJNI;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJava;
import com.valtavik.rtc.livevideo.video.ILiveVideoCustomVideoCaptureSource;
import com.valtavik.rtc.livevideo.video.ILiveVideoCustomVideoRender;
import com.valtavik.rtc.livevideo.video.codec.HardwareVideoEncoderFactory;

import java.nio.ByteBuffer;

public class LiveRoomManager {

    /**
     * The simple class name, used as the tag for the Logging calls in initSdk and logoutRoom.
     */
    private static final String logTag = LiveRoomManager.class.getSimpleName();

    private static String getSdkVersion() {
        return LiveVideoRoomJNI.getSDKVersion();
    }

    /**
     * The result is written into contentOut, not returned. contentLen and keyLen are passed as
     * given and are not derived here from the strings.
     */
    public static void encryptContent(String contentIn, ByteBuffer contentOut, int contentLen, String key, int keyLen) {
        LiveVideoRoomJNI.rc4Encrypt(contentIn, contentOut, contentLen, key, keyLen);
    }

    /**
     * Each step runs only if the one before succeeded: a false from Java init skips JNI init,
     * logging setup and the default config. For example, if JNI init returns false, the result is
     * false and Logging.init never runs.
     */
    public static boolean initSdk(Application application) {
        // Every branch below overwrites this, so the initial true never reaches the return on its
        // own.
        boolean isInitSdkOk = true;
        if (!LiveVideoRoomJava.initSDK(application)) {
            Logging.e(LiveRoomManager.logTag, "java init sdk failed");
            isInitSdkOk = false;
        } else if (!LiveVideoRoomJNI.initSDK()) {
            Logging.e(LiveRoomManager.logTag, "jni init sdk failed");
            isInitSdkOk = false;
        } else {
            // Logging is initialized only after both SDK inits succeed, so the failure messages
            // above are logged before Logging.init.
            Logging.init(application);
            final LiveRoomVideoConfig config = new LiveRoomVideoConfig();
            // A fresh LiveRoomVideoConfig with its default values is applied to channel 0. Its
            // boolean becomes the result, so initSdk can still return false after both inits
            // succeed.
            isInitSdkOk = LiveVideoRoomJNI.setPublishVideoConfig(config, 0);
        }
        return isInitSdkOk;
    }

    /**
     * Runs without checking whether initSdk succeeded, tearing down native first, then Java, then
     * logging: the reverse of initSdk.
     */
    public static void release() {
        LiveVideoRoomJNI.unInitSDK();
        LiveVideoRoomJava.unInitSDK();
        Logging.unInit();
    }

    public static boolean setLogPath(final String path) {
        return Logging.setLogPath(path);
    }

    public static boolean setLogLevel(final int level) {
        return Logging.setLogLevel(level);
    }

    private static boolean setLogFilename(final String filename) {
        return Logging.setLogFilename(filename);
    }

    public static boolean setLogFileSize(final int size) {
        return Logging.setLogFileSize(size);
    }

    public static boolean loginRoom(final String appID, final String roomID, final String userID, final int userRole) {
        return LiveVideoRoomJNI.loginRoom(appID, roomID, userID, userRole);
    }

    public static void logoutRoom() {
        Logging.i(LiveRoomManager.logTag, "logout Room");
        // Always passes 0 to the native logout.
        LiveVideoRoomJNI.logoutRoom(0);
    }

    /**
     * This and the four setters below forward to JNI setters with different names. The parameter
     * type, not the method name, tells which callback is registered.
     */
    public static void setRoomCallback(final StreamListCallback callback) {
        LiveVideoRoomJNI.setLoginCallback(callback);
    }

    public static void setSdkCallback(final SessionStateCallback callback) {
        LiveVideoRoomJNI.setRoomCallback(callback);
    }

    public static void setStreamCallback(final StreamEventCallback callback) {
        LiveVideoRoomJNI.setPublishStreamCallback(callback);
    }

    public static void setNetworkCallback(final RoomEventCallback callback) {
        LiveVideoRoomJNI.setPlayStreamCallback(callback);
    }

    public static void setCustomCallback(final ChannelStateCallback callback) {
        LiveVideoRoomJNI.setDeviceCallback(callback);
    }

    /**
     * The private instance overload pins channel 0. The public static one below forwards whatever
     * channel the caller gives.
     */
    private boolean startPublishStream(final LiveRoomUserStreamConfig config) {
        return LiveVideoRoomJNI.startPublishStream(config, 0);
    }

    public static boolean startPublishStream(final LiveRoomUserStreamConfig config, final int publishChannel) {
        return LiveVideoRoomJNI.startPublishStream(config, publishChannel);
    }

    /**
     * Stops channel 0 only. Use stopPublishingChannel for any other channel.
     */
    public final void stopPublishing() {
        LiveVideoRoomJNI.stopPublishStream(0);
    }

    public static void stopPublishingChannel(final int publishChannel) {
        LiveVideoRoomJNI.stopPublishStream(publishChannel);
    }

    /**
     * Here the trailing 0 is the fillMode argument, not a channel, so this overload plays with
     * fill mode 0.
     */
    private boolean startPlayStream(final String streamID, final Object view) {
        return LiveVideoRoomJNI.startPlayStream(streamID, view, 0);
    }

    public static boolean startPlayStream(final String streamID, final Object view, final int fillMode) {
        return LiveVideoRoomJNI.startPlayStream(streamID, view, fillMode);
    }

    /**
     * As with startPlayStream, the trailing 0 is the fillMode, and roomID is forwarded as the
     * first native argument.
     */
    private boolean startPlayStreamInRoom(final String roomID, final String streamID, final Object view) {
        return LiveVideoRoomJNI.startPlayStreamInRoom(roomID, streamID, view, 0);
    }

    public static boolean startPlayStreamInRoom(final String roomID, final String streamID, final Object view, final int fillMode) {
        return LiveVideoRoomJNI.startPlayStreamInRoom(roomID, streamID, view, fillMode);
    }

    public static boolean updatePlayStream(final String streamID, final Object view) {
        return LiveVideoRoomJNI.updatePlayStream(streamID, view);
    }

    public static void stopPlayStream(final String streamID) {
        LiveVideoRoomJNI.stopPlayStream(streamID);
    }

    /**
     * Same native call and channel as the default config applied in initSdk.
     */
    private boolean applyVideoConfig(final LiveRoomVideoConfig config) {
        return LiveVideoRoomJNI.setPublishVideoConfig(config, 0);
    }

    // The channel argument is ignored; the main channel (0) is always used.
    private static boolean setVideoConfig(final LiveRoomVideoConfig config, final int publishChannel) {
        return LiveVideoRoomJNI.setPublishVideoConfig(config, 0);
    }

    public static boolean sendMessage(final String streamID, final String message) {
        return LiveVideoRoomJNI.sendPublishStreamMessage(streamID, message);
    }

    public static void muteStreamAudio(final String streamID, final boolean mute) {
        LiveVideoRoomJNI.setAudioMute(streamID, mute);
    }

    /**
     * Unlike muteStreamAudio and muteStreamVideo, the two private local-mute methods reach
     * separate native calls, muteLocalAudio and muteLocalVideo.
     */
    private static void muteLocalAudio(final String streamId, final boolean mute) {
        LiveVideoRoomJNI.muteLocalAudio(streamId, mute);
    }

    private static void muteLocalVideo(final String streamId, final boolean mute) {
        LiveVideoRoomJNI.muteLocalVideo(streamId, mute);
    }

    public static void muteStreamVideo(final String streamID, final boolean mute) {
        LiveVideoRoomJNI.setVideoMute(streamID, mute);
    }

    /**
     * Uses the enum-and-ChuangVideoConfig overload of setPublishVideoConfig, not the
     * LiveRoomVideoConfig-and-int overload used elsewhere in this class.
     */
    private void applyPublishConfig(final ChuangVideoConfig config) {
        final ChuangPublishChannel main = ChuangPublishChannel.MAIN;
        LiveVideoRoomJNI.setPublishVideoConfig(main, config);
    }

    private static void setPublishConfig(final ChuangPublishChannel channel, final ChuangVideoConfig config) {
        LiveVideoRoomJNI.setPublishVideoConfig(channel, config);
    }

    /**
     * Returns whatever the native getter returns for that channel. Nothing is cached here.
     */
    private static ChuangVideoConfig getPublishConfig(final ChuangPublishChannel channel) {
        return LiveVideoRoomJNI.getPublishVideoConfig(channel);
    }

    /**
     * Forwards to setVideoRenderMode. The int takes the same place as fillMode in startPlayStream.
     */
    public static void setVideoFillMode(final String streamID, int videoFillMode) {
        LiveVideoRoomJNI.setVideoRenderMode(streamID, videoFillMode);
    }

    /**
     * There are three separate flip paths: this one goes to render flip for a played stream,
     * setVideoFlip goes to external-capture flip by stream ID, and setPublishFlip goes to publish
     * flip by channel.
     */
    private static void setRemoteFlipMode(final String streamID, final int flipMode) {
        LiveVideoRoomJNI.setVideoRenderFlipMode(streamID, flipMode);
    }

    public static void setVideoFlip(final String streamID, final int flip) {
        LiveVideoRoomJNI.setExternalCaptureVideoFlip(streamID, flip);
    }

    public static void setPublishFlip(final ChuangPublishChannel channel, final int flip) {
        LiveVideoRoomJNI.setPublishStreamVideoFlip(channel, flip);
    }

    /**
     * Does not touch JNI. It only changes the AudioRender output route.
     */
    public static void setSpeakerphone(final boolean isSpeakerphone) {
        AudioRender.setAudioRenderRoute(isSpeakerphone);
    }

    /**
     * The instance form pins ChuangPublishChannel.MAIN. The static overload takes any channel.
     */
    public final void enableAudioMixing(final boolean enable) {
        LiveVideoRoomJNI.enableAudioMixing(enable, ChuangPublishChannel.MAIN);
    }

    public static void enableAudioMixing(final boolean enable, final ChuangPublishChannel channel) {
        LiveVideoRoomJNI.enableAudioMixing(enable, channel);
    }

    public static void setAudioMixingHandler(final ILiveVideoAudioMixingHandler mixingHandler) {
        LiveVideoRoomJNI.setAudioMixingHandler(mixingHandler);
    }

    public static void setLatencyMode(final int mode) {
        LiveVideoRoomJNI.setLatencyMode(mode);
    }

    /**
     * This and disableHwEncoder take no arguments, and nothing in this class turns either one back
     * on.
     */
    private static void disableEncoderSurface() {
        HardwareVideoEncoderFactory.disableEncoderSurface();
    }

    private static void disableHwEncoder() {
        HardwareVideoEncoderFactory.disableHwEncoder();
    }

    private void applyAudioRecordCallback(final ReadyCallback audioRecordCallback) {
        LiveVideoRoomJNI.setAudioRecordCallback(audioRecordCallback, 0);
    }

    /**
     * Like setVideoConfig, the static audio-record overloads here and below ignore publishChannel
     * and always pass 0. Each one therefore acts exactly like its private instance twin.
     */
    private static void setAudioRecordCallback(final ReadyCallback audioRecordCallback, final int publishChannel) {
        LiveVideoRoomJNI.setAudioRecordCallback(audioRecordCallback, 0);
    }

    private boolean applyAudioRecordConfig(final LiveVideoAudioRecordConfig audioRecordConfig) {
        return LiveVideoRoomJNI.setAudioRecordConfig(audioRecordConfig, 0);
    }

    private static boolean setAudioRecordConfig(final LiveVideoAudioRecordConfig audioRecordConfig, final int publishChannel) {
        return LiveVideoRoomJNI.setAudioRecordConfig(audioRecordConfig, 0);
    }

    private boolean startAudioRecord() {
        return LiveVideoRoomJNI.startAudioRecord(0);
    }

    private static boolean startAudioRecord(final int publishChannel) {
        return LiveVideoRoomJNI.startAudioRecord(0);
    }

    private void stopAudioRecord() {
        LiveVideoRoomJNI.stopAudioRecord(0);
    }

    private static void stopAudioRecord(final int publishChannel) {
        LiveVideoRoomJNI.stopAudioRecord(0);
    }

    /**
     * The local render takes no config, while the remote one also passes a LiveVideoRenderConfig.
     */
    private static void setLocalCustomVideoRender(final ILiveVideoCustomVideoRender customVideoRender) {
        LiveVideoRoomJNI.setLocalCustomVideoRender(customVideoRender);
    }

    public static void setRemoteCustomVideoRender(final ILiveVideoCustomVideoRender customVideoRender, final LiveVideoRenderConfig renderConfig) {
        LiveVideoRoomJNI.setRemoteCustomVideoRender(customVideoRender, renderConfig);
    }

    /**
     * Enables or disables custom audio rendering. PCM is then pulled through
     * fetchCustomAudioRenderPCMData.
     */
    public static void setCustomAudioRender(final boolean enable, final LiveVideoAudioRenderConfig renderConfig) {
        LiveVideoRoomJNI.setCustomAudioRender(enable, renderConfig);
    }

    private void applyCustomVideoCaptureSource(final ILiveVideoCustomVideoCaptureSource customVideoCaptureSource) {
        LiveVideoRoomJNI.setCustomVideoCaptureSource(customVideoCaptureSource, 0);
    }

    /**
     * publishChannel is ignored and 0 is passed, the same as in applyCustomVideoCaptureSource.
     */
    private static void setCustomVideoCaptureSource(final ILiveVideoCustomVideoCaptureSource customVideoCaptureSource, final int publishChannel) {
        LiveVideoRoomJNI.setCustomVideoCaptureSource(customVideoCaptureSource, 0);
    }

    public static void setCustomVideoCaptureHandler(final ILiveVideoCustomVideoCaptureHandler customVideoCaptureHandler) {
        LiveVideoRoomJNI.setCustomVideoCaptureHandler(customVideoCaptureHandler);
    }

    /**
     * Despite the name, the static setCustomVideoCapture below also enables or disables capture.
     * It differs only by taking a channel instead of pinning MAIN.
     */
    public final void enableCustomVideoCapture(final boolean enable, final ChuangCustomVideoCaptureConfig config) {
        LiveVideoRoomJNI.enableCustomVideoCapture(enable, config, ChuangPublishChannel.MAIN);
    }

    public static void setCustomVideoCapture(final boolean enable, final ChuangCustomVideoCaptureConfig config, final ChuangPublishChannel channel) {
        LiveVideoRoomJNI.enableCustomVideoCapture(enable, config, channel);
    }

    /**
     * channel is forwarded next to sampleRate in the native call. The publish channel is the
     * trailing 0.
     */
    private void applyCustomAudioCaptureSource(final ILiveVideoCustomAudioCaptureSource customAudioCaptureSource, final int sampleRate, final int channel) {
        LiveVideoRoomJNI.setCustomAudioCaptureSource(customAudioCaptureSource, sampleRate, channel, 0);
    }

    /**
     * Returns the native int unchanged. matrix and referenceTimeMillisecond pass through
     * unchecked.
     */
    public static int pushTextureFrame(final int textureId,
                                       final int format,
                                       final int width,
                                       final int height,
                                       final int rotation,
                                       final float[] matrix,
                                       final long referenceTimeMillisecond,
                                       final ChuangPublishChannel channel) {
        return LiveVideoRoomJNI.sendCustomVideoCaptureTextureData(textureId, format, width, height, rotation, matrix, referenceTimeMillisecond, channel);
    }

    /**
     * dataLength is passed separately from the buffer, so the caller must keep the two consistent.
     * The same holds for pushVideoFrame, which sends raw frames instead of encoded ones.
     */
    public static int pushEncodedVideoFrame(final ByteBuffer data,
                                            final int dataLength,
                                            final ChuangVideoEncodedFrameParam param,
                                            final long referenceTimeMillisecond,
                                            final ChuangPublishChannel publishChannel) {
        return LiveVideoRoomJNI.sendCustomVideoCaptureEncodedData(data, dataLength, param, referenceTimeMillisecond, publishChannel);
    }

    public static int pushVideoFrame(final ByteBuffer data,
                                     final int dataLength,
                                     final ChuangVideoFrameParam param,
                                     final long referenceTimeMillisecond,
                                     final ChuangPublishChannel publishChannel) {
        return LiveVideoRoomJNI.sendCustomVideoCaptureRawData(data, dataLength, param, referenceTimeMillisecond, publishChannel);
    }

    /**
     * The public counterpart of applyCustomAudioCaptureSource. It forwards publishChannel instead
     * of fixing it to 0.
     */
    public static void setCustomAudioCaptureSource(final ILiveVideoCustomAudioCaptureSource customAudioCaptureSource,
                                                   final int sampleRate,
                                                   final int channel,
                                                   final int publishChannel) {
        LiveVideoRoomJNI.setCustomAudioCaptureSource(customAudioCaptureSource, sampleRate, channel, publishChannel);
    }

    /**
     * This and enableAGC and enableANS take no stream or channel, so each applies to whatever
     * scope the native toggle uses.
     */
    public static void enableAEC(final boolean enable) {
        LiveVideoRoomJNI.enableAEC(enable);
    }

    public static void enableAGC(final boolean enable) {
        LiveVideoRoomJNI.enableAGC(enable);
    }

    public static void enableANS(final boolean enable) {
        LiveVideoRoomJNI.enableANS(enable);
    }

    /**
     * Fills the caller's buffer up to dataLength and returns the native int result.
     */
    public static int fetchCustomAudioRenderPCMData(final ByteBuffer buffer, final int dataLength) {
        return LiveVideoRoomJNI.fetchCustomAudioRenderPCMData(buffer, dataLength);
    }

    /**
     * Forwards to the native setVersion. getSdkVersion reads through a different native call,
     * getSDKVersion.
     */
    public static void setSdkVersionOverride(final String version) {
        LiveVideoRoomJNI.setVersion(version);
    }

    public static int takePublisherSnapshot(final IChuangPublisherTakeSnapshotCallback callback, final ChuangPublishChannel publishChannel) {
        return LiveVideoRoomJNI.takePublishSnapshot(callback, publishChannel);
    }

    /**
     * The instance form pins MAIN. takePublisherSnapshot takes any channel.
     */
    public final int takePublisherSnapshotDefault(final IChuangPublisherTakeSnapshotCallback callback) {
        return LiveVideoRoomJNI.takePublishSnapshot(callback, ChuangPublishChannel.MAIN);
    }

    /**
     * Player snapshots are addressed by stream ID, not by channel.
     */
    public static int takePlayerSnapshot(final String streamId, final IChuangPlayerTakeSnapshotCallback callback) {
        return LiveVideoRoomJNI.takePlaySnapshot(streamId, callback);
    }

    /**
     * Returns the long from the native getSDKUid call for the given appid and uid.
     */
    public static long generateSession(final String appid, final String uid) {
        return LiveVideoRoomJNI.getSDKUid(appid, uid);
    }
}
