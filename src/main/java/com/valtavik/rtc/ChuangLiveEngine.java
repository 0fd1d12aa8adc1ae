/*
 * Provides the entry point of the real-time audio/video SDK. Static methods create, fetch and tear
 * down one shared engine and configure logging. Abstract instance methods cover room login,
 * preview, publishing, playing, custom capture and render, mixing and speed tests. initEngine
 * builds a ChuangLiveEngineImpl, runs its initSDK and keeps it in a static field that getEngine
 * reads and uninitEngine clears. The logging setters go straight to LiveRoomManager and never
 * touch that field.
 */
package com.valtavik.rtc;

import android.app.Application;

import com.valtavik.rtc.constants.RtcConstants;
import com.valtavik.rtc.entity.ChuangAudioConfig;
import com.valtavik.rtc.entity.ChuangCustomAudioCaptureConfig;
import com.valtavik.rtc.entity.ChuangCustomAudioRenderConfig;
import com.valtavik.rtc.entity.ChuangCustomVideoCaptureConfig;
import com.valtavik.rtc.entity.ChuangCustomVideoRenderConfig;
import com.valtavik.rtc.entity.ChuangMixStreamConfig;
import com.valtavik.rtc.entity.ChuangNetworkSpeedTestConfig;
import com.valtavik.rtc.entity.ChuangStreamConfig;
import com.valtavik.rtc.entity.ChuangVideoCanvas;
import com.valtavik.rtc.entity.ChuangVideoConfig;
import com.valtavik.rtc.entity.ChuangVideoEncodedFrameParam;
import com.valtavik.rtc.entity.ChuangVideoFrameParam;
import com.valtavik.rtc.enums.ChuangAppOrientation;
import com.valtavik.rtc.enums.ChuangCameraType;
import com.valtavik.rtc.enums.ChuangLogLevel;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.enums.ChuangRoomState;
import com.valtavik.rtc.enums.ChuangUserRole;
import com.valtavik.rtc.livevideo.liveroom.LiveRoomManager;

import java.nio.ByteBuffer;

public abstract class ChuangLiveEngine {

    /**
     * Holds the shared engine. It is volatile so the unsynchronized getEngine sees the writes made
     * under the locks in initEngine and uninitEngine.
     */
    private static volatile ChuangLiveEngineImpl mInstance = null;

    /**
     * When an engine already exists, it is returned and the new arguments are ignored, so a second
     * call with another appId gets the first engine back. The method is already synchronized on
     * the class, so the inner check and lock repeat that guard. Construction and initSDK both run
     * while the locks are held.
     */
    public static synchronized ChuangLiveEngine initEngine(Application application, String appId,
                                                           String appKey, IChuangEventHandler eventHandler) {
        if (mInstance == null) {
            synchronized (ChuangLiveEngineImpl.class) {
                if (mInstance == null) {
                    mInstance = new ChuangLiveEngineImpl(application, appId, appKey, eventHandler);
                    // a positive result from initSDK makes this call return null and keeps no engine
                    if (mInstance.initSDK(application, appId, appKey, eventHandler) > 0) {
                        // Clearing the field makes a later initEngine call retry creation from
                        // scratch instead of returning the failed instance.
                        mInstance = null;
                        return null;
                    }
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null before initEngine succeeds and after uninitEngine, so callers must check the
     * result.
     */
    public static ChuangLiveEngine getEngine() {
        return mInstance;
    }

    /**
     * When no engine exists this does nothing, so a second call is a no-op. destorySdk runs before
     * the field is cleared, and System.gc only requests a collection.
     */
    public static synchronized void uninitEngine() {
        if (mInstance != null) {
            mInstance.destorySdk();
            mInstance = null;
            System.gc();
        }
    }

    /**
     * Joins SDK_NAME, SDK_VERSION and a fixed build suffix with dashes, and needs no engine
     * instance.
     */
    public static String getSDKVersion() {
        return RtcConstants.SDK_NAME + "-"
                + RtcConstants.SDK_VERSION
                + "-202109031341";
    }

    /**
     * This method is static and independent of the engine field, so logging can be configured
     * before initEngine. It passes the enum's numeric value, and a null level throws
     * NullPointerException at value().
     */
    public static boolean setLogLevel(ChuangLogLevel level) {
        return LiveRoomManager.setLogLevel(level.value());
    }

    public static boolean setLogFileSize(int fileSizeInKB) {
        return LiveRoomManager.setLogFileSize(fileSizeInKB);
    }

    public static boolean setLogFilePath(String filePath) {
        return LiveRoomManager.setLogPath(filePath);
    }

    public abstract void useTexture(boolean on);

    /**
     * Instance operations from here on are abstract; the engine that initEngine returns is a
     * ChuangLiveEngineImpl, which supplies them.
     */
    public abstract int loginRoom(String roomId, String userId, ChuangUserRole userRole);

    public abstract ChuangRoomState getRoomConnectState();

    public abstract void logoutRoom();

    public abstract int setPreviewCanvas(ChuangVideoCanvas canvas);


    public abstract int startPreview();

    public abstract void stopPreview();

    public abstract void switchCamera(ChuangCameraType cameraType);

    public abstract void setAppOrientation(ChuangAppOrientation appOrientation);

    public abstract void setEventHandler(IChuangEventHandler eventHandler);

    /**
     * Several methods come in pairs, where one form also takes a ChuangPublishChannel to target a
     * specific channel. The pairs are the video and audio config, publish start and stop, custom
     * audio capture, and the raw, texture and encoded custom video sends. enableCustomVideoCapture
     * has only the channel-less form.
     */
    public abstract int setVideoConfig(ChuangVideoConfig config);

    public abstract int setVideoConfig(ChuangVideoConfig config, ChuangPublishChannel publishChannel);

    public abstract ChuangVideoConfig getVideoConfig();

    public abstract ChuangVideoConfig getVideoConfig(ChuangPublishChannel publishChannel);

    public abstract int setAudioConfig(ChuangAudioConfig config);

    public abstract void setExternalCaptureVideoFlip(String streamId, int mode);

    public abstract int setAudioConfig(ChuangAudioConfig config, ChuangPublishChannel publishChannel);

    public abstract int startPublishStream(ChuangStreamConfig streamConfig);

    public abstract int startPublishStream(ChuangStreamConfig streamConfig, ChuangPublishChannel publishChannel);

    public abstract void stopPublishStream();

    public abstract void stopPublishStream(ChuangPublishChannel publishChannel);

    public abstract int enableCustomAudioCapture(boolean enable, ChuangCustomAudioCaptureConfig config);

    public abstract int sendCustomAudioCapturePCMData(ByteBuffer buffer, int length);

    public abstract int enableCustomAudioCapture(boolean enable, ChuangCustomAudioCaptureConfig config,
                                                 ChuangPublishChannel channelType);

    public abstract int sendCustomAudioCapturePCMData(ByteBuffer buffer, int length,
                                                      ChuangPublishChannel channelType);

    public abstract int enableCustomVideoCapture(boolean enable, ChuangCustomVideoCaptureConfig config);

    public abstract int setCustomVideoCaptureHandler(IChuangCustomVideoCaptureHandler handler);

    public abstract int sendCustomVideoCaptureRawData(ByteBuffer buffer, int length, ChuangVideoFrameParam videoInfo, long timestamp);

    public abstract int sendCustomVideoCaptureRawData(ByteBuffer buffer, int length, ChuangVideoFrameParam videoInfo,
                                                      long timestamp, ChuangPublishChannel channelType);

    /**
     * Custom video can be fed in three forms: raw frames in a ByteBuffer with
     * ChuangVideoFrameParam, texture IDs with size, texture type, rotation and a transform matrix,
     * or encoded frames with ChuangVideoEncodedFrameParam.
     */
    public abstract int sendCustomVideoCaptureTextureData(int textureId, int w, int h, int textureType, int rotation, float[] transformMatrix, long timestamp);

    public abstract int sendCustomVideoCaptureTextureData(int textureId, int w, int h, int textureType, int rotation, float[] transformMatrix, long timestamp, ChuangPublishChannel channelType);

    public abstract int sendCustomVideoCaptureEncodedData(ByteBuffer buffer, int length, ChuangVideoEncodedFrameParam videoInfo, long timestamp);

    public abstract int sendCustomVideoCaptureEncodedData(ByteBuffer buffer, int length, ChuangVideoEncodedFrameParam videoInfo,
                                                          long timestamp, ChuangPublishChannel channelType);

    /**
     * Snapshot methods return nothing. The Bitmap and error code come through the callback, and
     * the play form needs a stream ID to choose which played stream to capture.
     */
    public abstract void takePublishStreamSnapshot(IChuangPublisherTakeSnapshotCallback callback);

    public abstract void takePlayStreamSnapshot(String streamID, IChuangPlayerTakeSnapshotCallback callback);

    public abstract void enableAEC(boolean enable);

    public abstract void enableANS(boolean enable);

    public abstract void enableAGC(boolean enable);

    /**
     * The two-argument form has no room ID, while the three-argument form takes the room ID
     * explicitly.
     */
    public abstract int startPlayStream(String streamId, ChuangVideoCanvas chuangVideoCanvas);


    public abstract int startPlayStream(String roomId, String streamId,
                                        ChuangVideoCanvas chuangVideoCanvas);

    public abstract void stopPlayStream(String streamId);

    public abstract int enableAudioMixing(boolean enable);

    public abstract int setAudioMixingHandler(IChuangAudioMixingHandler handler);

    public abstract int sendStreamAttachedMessage(String streamID, String message);

    public abstract int enableCustomAudioRender(boolean isEnable, ChuangCustomAudioRenderConfig config);

    public abstract int fetchCustomAudioRenderPCMData(ByteBuffer buffer, int length);

    public abstract int enableCustomVideoRender(boolean enable, ChuangCustomVideoRenderConfig config);

    public abstract void setCustomVideoRenderHandler(IChuangCustomVideoRenderHandler handler);

    public abstract void startSoundLevelMonitor();

    public abstract void stopSoundLevelMonitor();

    public abstract int setSoundLevelMonitorInterval(int interval);

    public abstract int muteLocalAudio(String streamId, boolean isMute);

    public abstract int muteRemoteAudio(String streamId, boolean isMute);

    public abstract int muteLocalVideo(String streamId, boolean isMute);

    public abstract int muteRemoteVideo(String streamId, boolean isMute);

    /**
     * The callback's only method receives an int result code, the same shape as
     * IChuangEventHandler.onMixStreamResult.
     */
    public abstract int startMixStream(ChuangMixStreamConfig config, IChuangMixStreamCallback callback);

    public abstract void stopMixStream();

    public abstract int startNetworkSpeedTest(ChuangNetworkSpeedTestConfig config);

    public abstract void stopNetworkSpeedTest();

    public abstract void setAudioRenderRoute(boolean isSpeakerphone);
}
