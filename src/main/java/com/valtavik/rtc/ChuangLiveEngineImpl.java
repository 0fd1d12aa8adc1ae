package com.valtavik.rtc;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.valtavik.rtc.constants.ChuangLiveVideoError;
import com.valtavik.rtc.constants.RtcConstants;
import com.valtavik.rtc.entity.ChuangAudioConfig;
import com.valtavik.rtc.entity.ChuangAudioMixingData;
import com.valtavik.rtc.entity.ChuangCustomAudioCaptureConfig;
import com.valtavik.rtc.entity.ChuangCustomAudioRenderConfig;
import com.valtavik.rtc.entity.ChuangCustomVideoCaptureConfig;
import com.valtavik.rtc.entity.ChuangCustomVideoRenderConfig;
import com.valtavik.rtc.entity.ChuangMixStreamConfig;
import com.valtavik.rtc.entity.ChuangMixStreamInfo;
import com.valtavik.rtc.entity.ChuangNetworkSpeedQuality;
import com.valtavik.rtc.entity.ChuangNetworkSpeedTestConfig;
import com.valtavik.rtc.entity.ChuangPlayStreamQuality;
import com.valtavik.rtc.entity.ChuangPublishStreamQuality;
import com.valtavik.rtc.entity.ChuangSoundLevel;
import com.valtavik.rtc.entity.ChuangStreamConfig;
import com.valtavik.rtc.entity.ChuangStreamInfo;
import com.valtavik.rtc.entity.ChuangTrafficControlInfo;
import com.valtavik.rtc.entity.ChuangVideoCanvas;
import com.valtavik.rtc.entity.ChuangVideoConfig;
import com.valtavik.rtc.entity.ChuangVideoEncodedFrameParam;
import com.valtavik.rtc.entity.ChuangVideoFrame;
import com.valtavik.rtc.entity.ChuangVideoFrameParam;
import com.valtavik.rtc.enums.ChuangAppOrientation;
import com.valtavik.rtc.enums.ChuangCameraType;
import com.valtavik.rtc.enums.ChuangNetworkSpeedTestState;
import com.valtavik.rtc.enums.ChuangNetworkSpeedTestType;
import com.valtavik.rtc.enums.ChuangNetworkType;
import com.valtavik.rtc.enums.ChuangPlayState;
import com.valtavik.rtc.enums.ChuangPlayStreamEvent;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.enums.ChuangPublishState;
import com.valtavik.rtc.enums.ChuangRoomState;
import com.valtavik.rtc.enums.ChuangStreamMode;
import com.valtavik.rtc.enums.ChuangStreamRotation;
import com.valtavik.rtc.enums.ChuangStreamState;
import com.valtavik.rtc.enums.ChuangStreamType;
import com.valtavik.rtc.enums.ChuangStreamUpdateType;
import com.valtavik.rtc.enums.ChuangUserRole;
import com.valtavik.rtc.enums.ChuangVideoBufferType;
import com.valtavik.rtc.enums.ChuangVideoMirrorMode;
import com.valtavik.rtc.enums.ChuangVideoPixelFormat;
import com.valtavik.rtc.enums.ChuangVideoRenderMode;
import com.valtavik.rtc.livevideo.audio.ILiveVideoAudioMixingHandler;
import com.valtavik.rtc.livevideo.audio.ILiveVideoCustomAudioCaptureConsumer;
import com.valtavik.rtc.livevideo.audio.ILiveVideoCustomAudioCaptureSource;
import com.valtavik.rtc.livevideo.audio.LiveVideoAudioMixingData;
import com.valtavik.rtc.livevideo.audio.LiveVideoSoundLevelInfo;
import com.valtavik.rtc.livevideo.audio.LiveVideoSoundLevelManager;
import com.valtavik.rtc.livevideo.callback.ChannelStateCallback;
import com.valtavik.rtc.livevideo.callback.ErrorCallback;
import com.valtavik.rtc.livevideo.callback.ExtendedRoomEventCallback;
import com.valtavik.rtc.livevideo.callback.ILiveVideoCustomVideoCaptureHandler;
import com.valtavik.rtc.livevideo.callback.NetworkSpeedTestCallback;
import com.valtavik.rtc.livevideo.callback.SessionStateCallback;
import com.valtavik.rtc.livevideo.callback.SoundLevelCallback;
import com.valtavik.rtc.livevideo.callback.StreamEventCallback;
import com.valtavik.rtc.livevideo.callback.StreamListCallback;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.config.LiveRoomUserStreamConfig;
import com.valtavik.rtc.livevideo.config.LiveVideoAudioRenderConfig;
import com.valtavik.rtc.livevideo.config.LiveVideoNetworkSpeedTestConfig;
import com.valtavik.rtc.livevideo.config.LiveVideoRenderConfig;
import com.valtavik.rtc.livevideo.constants.LatencyMode;
import com.valtavik.rtc.livevideo.constants.NetworkSpeedTestType;
import com.valtavik.rtc.livevideo.constants.VideoRenderType;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJNI;
import com.valtavik.rtc.livevideo.liveroom.LiveRoomManager;
import com.valtavik.rtc.livevideo.liveroom.mixstream.LiveVideoStreamMixConfig;
import com.valtavik.rtc.livevideo.liveroom.mixstream.LiveVideoStreamMixInfo;
import com.valtavik.rtc.livevideo.liveroom.mixstream.LiveVideoStreamMixWatermark;
import com.valtavik.rtc.livevideo.liveroom.mixstream.LiveVideoStreamMixer;
import com.valtavik.rtc.livevideo.network.LiveVideoNetworkSpeedQuality;
import com.valtavik.rtc.livevideo.stream.LiveStreamInfo;
import com.valtavik.rtc.livevideo.stream.StreamStatus;
import com.valtavik.rtc.livevideo.thread.MainThreadPoster;
import com.valtavik.rtc.livevideo.video.ILiveVideoCustomVideoRender;
import com.valtavik.rtc.livevideo.video.VideoEncodedFrameParam;
import com.valtavik.rtc.livevideo.video.VideoFrameParam;
import com.valtavik.rtc.livevideo.video.VideoTrafficControlInfo;
import com.valtavik.rtc.preview.CameraCapture;
import com.valtavik.rtc.report.RtcReporter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most state lives in instance fields, but videoRotation and currentOrientation are static, so
 * every instance of the engine shares the orientation state.
 */
public class ChuangLiveEngineImpl extends ChuangLiveEngine {
    public final String TAG= ChuangLiveEngineImpl.class.getSimpleName();
    /**
     * Posts work to the main thread. setPreviewCanvas uses it to build the camera capture when
     * called off the main looper, and startPreview always uses it, so the preview flag may be set
     * only after startPreview has returned.
     */
    MainThreadPoster uiHandler = new MainThreadPoster();
    private String currentAppId;
    private String currentAppKey;
    private IChuangEventHandler mEventHandler;
    private ChuangUserRole currentUserRole;
    /**
     * Chooses texture frames (true, the default) or raw byte frames. setPreviewCanvas reads it for
     * the custom capture buffer type and initCameraCapture reads it for the new CameraCapture, so
     * a change applies only from the next setPreviewCanvas that builds a capture.
     */
    private boolean useTexture = true;
    /**
     * Set by initCameraCapture and cleared by cameraCapturePause and logoutRoom. Preview, camera
     * switch, audio-only and orientation code all skip their capture work while it is null, which
     * is always the case for preview views that are not SurfaceViews.
     */
    private CameraCapture surfaceViewCameraCapture;
    private Application application;
    /**
     * Read only when initCameraCapture builds a capture, to pass the landscape flag; a later
     * setAppOrientation does not reach a capture that is already running.
     */
    private ChuangAppOrientation appOrientation = ChuangAppOrientation.PROTRAIT;
    /**
     * Every assignment of this state, in loginRoom and in the callbacks, sits inside an
     * mEventHandler null check, so with no handler set it stays DISCONNECTED.
     */
    private ChuangRoomState currentConnectState = ChuangRoomState.DISCONNECTED;
    private LiveRoomManager liveSdk;
    /**
     * The stream id from the last startPublishStream call that passed validation and the login
     * check. muteLocalAudio and muteLocalVideo accept only this id, and stopPublishStream and
     * logoutRoom leave it set.
     */
    private String pushStreamId;
    /**
     * Remembered preview mirror and render modes: setPreviewCanvas stores any non-null mode from a
     * canvas and fills a later canvas's null modes from them.
     */
    private ChuangVideoMirrorMode currentPreViewVideoFlip;
    private ChuangVideoRenderMode currentLocalRenderMode;
    /**
     * Holds only the batch from the latest stream update. streamUpdateCallback clears and refills
     * it and passes this same list object to onRoomStreamUpdate, so a handler that keeps the
     * reference sees it replaced by the next batch.
     */
    private List<ChuangStreamInfo> updateStreamInfoList = Collections.synchronizedList(new ArrayList<ChuangStreamInfo>());
    /**
     * Every remote stream the room has reported and not deleted. startPlayStream, the remote mute
     * checks and logoutRoom read it, and logoutRoom clears it. Both lists are synchronized
     * wrappers, so single calls are atomic but index-based loops over them are not.
     */
    private List<ChuangStreamInfo> allStreamInfoList = Collections.synchronizedList(new ArrayList<ChuangStreamInfo>());
    /**
     * One instance is reused for every publish status callback and is also filled by play status
     * callbacks, so the object handed to a handler changes with later events.
     */
    private ChuangPublishStreamQuality publishStreamQuality = new ChuangPublishStreamQuality();
    /**
     * Also reused for every play status event; its publishStreamQuality field points at the shared
     * publish object above.
     */
    private ChuangPlayStreamQuality playStreamQuality = new ChuangPlayStreamQuality();
    /**
     * Set by the custom audio source's onStart and onStop. One flag covers all channels, and PCM
     * pushes are dropped while it is false.
     */
    private boolean isCustomAudioWorking;
    private boolean enableCustomVideoCapture;
    /**
     * When true, each raw camera frame is also converted for the local render handler;
     * enableCustomVideoRender sets it and setCustomVideoRenderHandler reads it.
     */
    private boolean enableCustomVideoRender = false;
    private ChuangCustomVideoRenderConfig customVideoRenderConfig;
    private LiveVideoSoundLevelManager videoSoundLevelManager;
    /**
     * Consumers handed over by the engine in onInitialize, keyed by the channel number the engine
     * passes. sendCustomAudioCapturePCMData looks them up by publishChannel.value(), and a second
     * onInitialize for the same channel replaces the entry.
     */
    private Map<Integer, ILiveVideoCustomAudioCaptureConsumer> audioCaptureConsumerMap = new HashMap<>();
    /**
     * Becomes true only on a successful onLoginCompletion with a handler set, and false on logout;
     * startPublishStream and the speed test refuse to run while it is false.
     */
    private boolean isLogin;
    /**
     * Set true by a successful onPublishStreamResult and reset by logoutRoom. It gates attached
     * messages, mixing, and the flip changes made on orientation changes and camera switches.
     */
    private boolean isPublish;
    private LiveVideoStreamMixer liveStreamMixer;
    /**
     * True from a successful mix result until stopMixStream or logoutRoom; rotation events re-send
     * the mix only while it is true.
     */
    private boolean isStartMixStream;
    /**
     * The last config given to startMixStream. Rotation updates change its mixStreams entries in
     * place and re-send the whole config.
     */
    private ChuangMixStreamConfig mixConfig;
    /**
     * Its buffer type decides which one of the raw, texture and encoded push methods accepts
     * frames; the other two return CHUANG_CUSTOM_VIDEO_CAPTURE_CALLED_ERROR.
     */
    private ChuangCustomVideoCaptureConfig customVideoCaptureConfig;
    /**
     * Receives local camera frames from the capture callback. It is assigned only when
     * setCustomVideoRenderHandler runs with custom rendering enabled.
     */
    private IChuangCustomVideoRenderHandler videoRenderHandler;
    private RtcReporter requestManager;
    /**
     * The view the current capture draws into; a different view passed to setPreviewCanvas tears
     * down the capture so that a new one is built for it.
     */
    View currentView;
    /**
     * Destination planes for converted local frames, with their byte sizes in imageDataLength.
     * They are built from the first raw frame that arrives after enableCustomVideoRender has set
     * them to null.
     */
    private ByteBuffer imageBuffer[];
    private int imageDataLength[];
    /**
     * Last audio-only choice from startPublishStream; stream modes other than NOMAL and ONLY_AUDIO
     * leave it as it was.
     */
    private boolean isOnlyAudio = false;
    /**
     * Last canvas per played stream id, used to fill missing modes on later startPlayStream calls;
     * entries are replaced, and no method here removes them.
     */
    private Map<String, ChuangVideoCanvas> playStreamCanvas = new HashMap<>();
    int infoLength = 0;
    /**
     * Shared accumulator for countStr, which adds to it on each recursive step. Callers must set
     * it to 0 before each count, as startPublishStream and startMixStream do.
     */
    int counter;


    /**
     * A failed validation or engine init returns early and leaves liveSdk and the other helpers
     * null; the result code is only logged here.
     */
    public ChuangLiveEngineImpl(Application application, String appId, String appKey, IChuangEventHandler eventHandler) {
        int code = initSDK(application, appId, appKey, eventHandler);
        Logging.d(TAG, "initSdk result " + code);
    }

    /**
     * 初始化SDK引擎
     *
     * @param application    application
     * @param appId          产品ID
     * @param key            Token秘钥
     * @param eventHandler   事件回调
     * @return init result 0 succeed other failure
     */
    public int initSDK(Application application, String appId, String key, IChuangEventHandler eventHandler) {

        // Checks run in the order appId, key, application, and the code of the first failure is
        // returned. Both ids must be non-empty and made only of ASCII letters, digits, '-' and
        // '_': "app_01-x" passes, "app.01" fails.
        if (TextUtils.isEmpty(appId)) {
            return ChuangLiveVideoError.CHUANG_APPID_NULL;

        } else if (!appId.matches("^[A-Za-z0-9-_]+$")) {
            return ChuangLiveVideoError.CHUANG_APPID_INVALID;

        } else if (TextUtils.isEmpty(key)) {
            return ChuangLiveVideoError.CHUANG_APPKEY_NULL;

        } else if (!key.matches("^[A-Za-z0-9-_]+$")) {
            return ChuangLiveVideoError.CHUANG_APPID_INVALID;
        } else if (application == null) {
            return ChuangLiveVideoError.CHUANG_APPLICATION_NULL;
        }
        // A failure here returns before any field is set, so the engine keeps no handler, ids or
        // helpers.
        if (!LiveRoomManager.initSdk(application)) {
            return ChuangLiveVideoError.CHUANG_ENGINE_NOT_INIT;
        }
        // Fields are assigned only after every check and the engine init have passed.
        this.application = application;
        mEventHandler = eventHandler;

        this.currentAppId = appId;
        currentAppKey = key;
        requestManager = new RtcReporter();
        // An appId containing '-' selects the token scheme. A key longer than 64 characters is
        // checked by RtcReporter and rtcAppId is cleared here, so that loginRoom checks the token.
        // A key of 64 or fewer characters swaps roles: the key becomes rtcAppId and the appId
        // becomes rtcAppKey.
        if (appId.contains("-")) {
            RtcConstants.rtcAppKey = appId;
            if (key.length() > 64) {
                RtcConstants.rtcAppId = null;
                String decryptionKey = "TOKEN_DECRYPTION_KEY_PLACEHOLDER";
                requestManager.checkToken(key, decryptionKey);
                // Both token sub-branches end with rtcAppKey equal to the appId. Only the long-key
                // case leaves rtcAppId null, which sends loginRoom down its token branch.
                RtcConstants.rtcAppKey = currentAppId;
            } else if (key.length() <= 64) {
                RtcConstants.rtcAppId = key;
                RtcConstants.rtcAppKey = appId;
            }

        } else {
            // Without '-', the appId and the key are used directly as rtcAppId and rtcAppKey.
            RtcConstants.rtcAppId = appId;
            RtcConstants.rtcAppKey = key;
        }
        // liveSdk, the sound-level manager and the mixer are created only here; the sound-level
        // manager comes from getInstance.
        liveSdk = new LiveRoomManager();
        videoSoundLevelManager = LiveVideoSoundLevelManager.getInstance();
        liveStreamMixer = new LiveVideoStreamMixer();
        // Low latency mode is set once per init, before any login.
        liveSdk.setLatencyMode(LatencyMode.LATENCY_MODE_LOW);
        String version = RtcConstants.SDK_NAME + "-" + RtcConstants.SDK_VERSION + "-202109031341";
        liveSdk.setSdkVersionOverride(version);
        Logging.d(TAG, "initSDK Success");
        return 0;

    }


    /**
     * Releases the SDK
     */
    public void destorySdk() {
        // Only releases the engine; it does nothing when initSDK never created liveSdk.
        if (liveSdk != null) {
            Logging.d(TAG, "unInitSDK");
            liveSdk.release();
        }
    }

    /**
     * if using texture Capture
     *
     * @param useTexture boolean
     */
    @Override
    public void useTexture(boolean useTexture) {
        // Takes effect at the next setPreviewCanvas; a running capture keeps its current mode.
        this.useTexture = useTexture;
    }


    /**
     * Log in to the RTC room
     *
     * @param roomId   房间号
     * @param userId   用户ID
     * @param userRole 用户角色
     * @return login result 0 succeed>0 failure
     */
    @Override
    public int loginRoom(String roomId, String userId, ChuangUserRole userRole) {

        // userId is checked before roomId, and for each the pattern is tested before the length. A
        // 300-character id containing a '.' therefore gets the INVALID code, not TOO_LONG. Lengths
        // up to 256 characters pass, and a null role is checked last.
        if (TextUtils.isEmpty(userId)) {
            return ChuangLiveVideoError.CHUANG_USERID_NULL;

        } else if (!userId.matches("^[A-Za-z0-9-_]+$")) {
            return ChuangLiveVideoError.CHUANG_USERID_INVALID;

        } else if (userId.length() > 256) {
            return ChuangLiveVideoError.CHUANG_USERID_TOO_LONG;

        } else if (TextUtils.isEmpty(roomId)) {
            return ChuangLiveVideoError.CHUANG_ROOMID_NULL;

        } else if (!roomId.matches("^[A-Za-z0-9-_]+$")) {
            return ChuangLiveVideoError.CHUANG_ROOMID_INVALID;

        } else if (roomId.length() > 256) {
            return ChuangLiveVideoError.CHUANG_ROOMID_TOO_LONG;

        } else if (userRole == null) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        // Room, user and session are stored globally before the login request. In the token case
        // rtcAppId is still null at this point, as initSDK left it.
        RtcConstants.roomId = roomId;
        RtcConstants.userId = userId;
        RtcConstants.sessionId = String.valueOf(LiveRoomManager.generateSession(RtcConstants.rtcAppId, RtcConstants.userId));
        currentUserRole = userRole;
        // Installs every lower-level callback before the login request so that the completion is
        // caught. Each loginRoom installs fresh ones, which also restores the default mix callback
        // that startMixStream replaces.
        setCallbackListener();
        // CONNECTING is reported synchronously, before the engine is asked to log in.
        if (mEventHandler != null) {

            mEventHandler.onRoomStateUpdate(roomId, ChuangRoomState.CONNECTING, 0);
            currentConnectState = ChuangRoomState.CONNECTING;
        }
        if (TextUtils.isEmpty(RtcConstants.rtcAppId)) {
            if (currentAppId.contains("-")) {
                RtcConstants.rtcAppKey = currentAppId;
                if (currentAppKey.length() > 64) {
                    Logging.d(TAG, "decryption Token");
                    // Each outcome of the token check ends in a room state: onSuccess logs in with
                    // the returned id, onError reports CHUANG_TOKEN_AUTH_FAILED and onFailure
                    // reports CHUANG_TOKEN_AUTH_ERROR. loginRoom returns 0 before any answer
                    // arrives, so the caller learns the result only from onRoomStateUpdate.
                    requestManager.setListener(new RtcReporter.ReporterListener() {

                        @Override
                        public void onSuccess(String rtcId) {
                            Logging.d(TAG, "decryption Token success " + rtcId);
                            RtcConstants.rtcAppId = rtcId;

                            // A refused request is reported as DISCONNECTED with
                            // CHUANG_LOGIN_FAILED; an accepted one is confirmed later by
                            // onLoginCompletion.
                            if (!liveSdk.loginRoom(RtcConstants.rtcAppId, roomId, userId, userRole.value())) {
                                Logging.d(TAG, "decryption Token success but loginRoom failed" + RtcConstants.rtcAppId + " " + roomId + " " + userId + " " + userRole);
                                if (mEventHandler != null) {
                                    currentConnectState = ChuangRoomState.DISCONNECTED;
                                    mEventHandler.onRoomStateUpdate(roomId, ChuangRoomState.DISCONNECTED, ChuangLiveVideoError.CHUANG_LOGIN_FAILED);
                                }
                                return;
                            }

                        }

                        @Override
                        public void onError() {
                            Logging.e(TAG, "decryption Token tokenCheckTimeOut");
                            if (mEventHandler != null) {
                                currentConnectState = ChuangRoomState.DISCONNECTED;
                                mEventHandler.onRoomStateUpdate(roomId, ChuangRoomState.DISCONNECTED, ChuangLiveVideoError.CHUANG_TOKEN_AUTH_FAILED);
                            }

                        }

                        @Override
                        public void onFailure() {
                            Logging.e(TAG, "decryption Token tokenCheckFailed");
                            if (mEventHandler != null) {
                                currentConnectState = ChuangRoomState.DISCONNECTED;
                                mEventHandler.onRoomStateUpdate(roomId, ChuangRoomState.DISCONNECTED, ChuangLiveVideoError.CHUANG_TOKEN_AUTH_ERROR);
                            }
                        }
                    });
                    // The listener is set first: the worker thread reads it when the answer comes.
                    requestManager.checkToken(currentAppKey,
                            "TOKEN_DECRYPTION_KEY_PLACEHOLDER");
                    // As in initSDK, rtcAppKey is set back to the appId once the check has been
                    // sent.
                    RtcConstants.rtcAppKey = currentAppId;
                } else if (currentAppKey.length() <= 64) {
                    Logging.d(TAG, "appKey Less than 64 Switch with appId");
                    RtcConstants.rtcAppId = currentAppKey;
                    RtcConstants.rtcAppKey = currentAppId;
                }
            } else {
                RtcConstants.rtcAppId = currentAppId;
                RtcConstants.rtcAppKey = currentAppKey;
            }

        } else {
            // With rtcAppId already known, the request is sent at once and a synchronous refusal
            // is returned as CHUANG_LOGIN_FAILED; CONNECTING has already been reported by then.
            if (!liveSdk.loginRoom(RtcConstants.rtcAppId, roomId, userId, userRole.value())) {
                Logging.d(TAG, "loginRoom failed" + RtcConstants.rtcAppId + " " + roomId + " " + userId + " " + userRole);
                return ChuangLiveVideoError.CHUANG_LOGIN_FAILED;
            }

        }
        // 0 means the request was sent or is waiting on the token check, not that the room is
        // joined; isLogin becomes true only in onLoginCompletion.
        Logging.d(TAG, "login room..");
        return 0;

    }

    /**
     * get current SDK connnect state
     *
     * @return ChuangRoomState
     */
    @Override
    public ChuangRoomState getRoomConnectState() {
        // Returns the cached state kept by loginRoom and the callbacks; the engine is not queried.
        return currentConnectState;
    }

    /**
     * Logs out of the room, stops playing and publishing and releases the camera capture.
     */
    @Override
    public void logoutRoom() {
        // The local capture goes first, then mixing, the orientation listener, every remote play,
        // both publish channels and finally the room. The flags and the static rotation are then
        // reset at once rather than waiting for onLogoutCompletion.
        if (surfaceViewCameraCapture != null) {
            surfaceViewCameraCapture.release();
            surfaceViewCameraCapture = null;
        }
        if (isStartMixStream) {
            stopMixStream();
        }
        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
            Logging.d(TAG, "OrientationEventListener disable");
        }
        // A copy: a stream update on the SDK's message thread may change the list meanwhile.
        for (ChuangStreamInfo streamInfo : allStreamInfoList.toArray(new ChuangStreamInfo[0])) {
            // Every stream in the room list is stopped, whether or not it was actually played.
            liveSdk.stopPlayStream(streamInfo.streamId);

            Logging.d(TAG, "stopPlayStream disable " + streamInfo.streamId);

        }
        updateStreamInfoList.clear();
        allStreamInfoList.clear();

        // Both channels are stopped even if only one, or none, was publishing.
        liveSdk.stopPublishingChannel(ChuangPublishChannel.MAIN.value());
        liveSdk.stopPublishingChannel(ChuangPublishChannel.AUX.value());
        liveSdk.logoutRoom();
        isStartMixStream = false;
        isPublish = false;
        isLogin = false;
        // Resetting the static orientation to 0 means the next event at 0 degrees is ignored; only
        // a turn to 90, 180 or 270 changes videoRotation again.
        currentOrientation = 0;
        videoRotation = ChuangStreamRotation.ROTATION_0.value();
        Logging.d(TAG, "logout room ...");

    }

    /**
     * setPreviewCanvas
     *
     * @param videoCanvas ChuangVideoCanvas
     * @return 0 success, 10008 canvas null, 12021 view not set
     */
    @Override
    public int setPreviewCanvas(ChuangVideoCanvas videoCanvas) {
        // Modes from the canvas are applied and remembered before the view check, so a canvas with
        // a null view still updates them and then returns CHUANG_CANVAS_NULL.
        if (videoCanvas == null) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        if (surfaceViewCameraCapture != null) {

            // A capture that is already running takes the new modes at once.
            if (videoCanvas.videoMirrorMode != null) {
                surfaceViewCameraCapture.setMirrorMode(videoCanvas.videoMirrorMode);
            }
            if (videoCanvas.videoRenderMode != null) {
                surfaceViewCameraCapture.setRenderMode(videoCanvas.videoRenderMode);
            }
        }
        if (videoCanvas.videoRenderMode != null) {
            currentLocalRenderMode = videoCanvas.videoRenderMode;
        }
        if (videoCanvas.videoMirrorMode != null) {
            currentPreViewVideoFlip = videoCanvas.videoMirrorMode;
        }
        if (videoCanvas.view == null) {
            return ChuangLiveVideoError.CHUANG_CANVAS_NULL;
        }
        // Missing modes are filled from the remembered ones by writing into the caller's own
        // canvas object.
        if (videoCanvas.videoRenderMode == null && currentLocalRenderMode != null) {
            videoCanvas.videoRenderMode = currentLocalRenderMode;
        }
        if (videoCanvas.videoMirrorMode == null && currentPreViewVideoFlip != null) {
            videoCanvas.videoMirrorMode = currentPreViewVideoFlip;
        }
        // A new view detaches and releases the old capture so that the block below builds one for
        // the new view; passing the same view again keeps the running capture.
        if (currentView != videoCanvas.view) {
            currentView = videoCanvas.view;
            cameraCapturePause();
        }
        // Each call builds and enables a new orientation listener and stores it in
        // mOrientationListener, which logoutRoom disables.
        screenListener();
        customVideoCaptureConfig = new ChuangCustomVideoCaptureConfig();

        // The buffer type follows useTexture, so only the push method matching the camera's frame
        // kind is accepted: texture frames need GL_TEXTURE and raw frames need RAW_DATA.
        if (useTexture) {

            customVideoCaptureConfig.chuangVideoBufferType = ChuangVideoBufferType.GL_TEXTURE;
        } else {
            customVideoCaptureConfig.chuangVideoBufferType = ChuangVideoBufferType.RAW_DATA;

        }
        // Custom capture is always enabled on MAIN here, replacing any config the app set earlier
        // with enableCustomVideoCapture.
        enableCustomVideoCapture(true, customVideoCaptureConfig);
        // A handler that does nothing replaces any handler the app installed with
        // setCustomVideoCaptureHandler; its onStart returns true.
        liveSdk.setCustomVideoCaptureHandler(new NoOpVideoCaptureHandler());

        // A capture is built only when none exists. Off the main thread it is built later on the
        // main thread, so it can still be null when this method returns 0.
        if (surfaceViewCameraCapture == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                initCameraCapture(videoCanvas);

            } else {
                // The posted task holds the canvas object itself, so the mode fills made above are
                // visible to it.
                uiHandler.post(() -> initCameraCapture(videoCanvas));

            }
        }
        return 0;
    }

    /**
     * Builds a capture only for SurfaceView views; for a TextureView or any other view no capture
     * exists, and preview, switching and orientation flips do nothing. The cast reads currentView,
     * which setPreviewCanvas set to this canvas's view.
     */
    private void initCameraCapture(ChuangVideoCanvas videoCanvas) {
        if (videoCanvas.view instanceof SurfaceView) {
            SurfaceView view = (SurfaceView) currentView;
            surfaceViewCameraCapture = new CameraCapture(application, view, useTexture);

            // Landscape is taken from appOrientation once, here, so setAppOrientation must come
            // before setPreviewCanvas to affect it.
            surfaceViewCameraCapture.setLandscape(appOrientation == ChuangAppOrientation.LANDSCAPE);
            surfaceViewCameraCapture.start();
            // A canvas without modes keeps the capture's defaults, as setPreviewCanvas does.
            if (videoCanvas.videoMirrorMode != null) {
                surfaceViewCameraCapture.setMirrorMode(videoCanvas.videoMirrorMode);
            }
            if (videoCanvas.videoRenderMode != null) {
                surfaceViewCameraCapture.setRenderMode(videoCanvas.videoRenderMode);
            }
            // In the frame callback, texture and raw frames are pushed to the engine on MAIN, and
            // a camera switch recomputes the publish flip and the rotation.
            surfaceViewCameraCapture.setFrameCallback(new CameraCapture.FrameCallback() {
                @Override
                public void onTextureFrame(ChuangVideoFrame frame) {
                    // The capture's own rotation is replaced by the static videoRotation kept by
                    // the orientation listener; a back camera held at 90 degrees, for example,
                    // sends 90. The frame's stride is passed as the width.
                    frame.rotation = videoRotation;
                    sendCustomVideoCaptureTextureData(frame.textureId, frame.stride, frame.height, frame.format, frame.rotation, frame.mTmpMatrix, frame.timeStamp);
                    // The local render handler gets the same texture after the push, with the same
                    // rotation.
                    if (videoRenderHandler != null) {
                        videoRenderHandler.onLocalVideoFrameTextureData(frame.textureId, frame.stride, frame.height, frame.format, frame.rotation, frame.mTmpMatrix, frame.timeStamp);
                    }
                }

                @Override
                public void onRawFrame(ByteBuffer buffer, int width, int height, int format, int rotation, long timeStamp) {
                    // Size for the push is 4 bytes per pixel for BGRA and 1.5 for the YUV formats,
                    // so 640x480 gives 1228800 or 460800 bytes; any other format gives 0.
                    int bufferLength = 0;
                    if (format == ChuangVideoPixelFormat.BGRA.value()) {
                        bufferLength = width * height * 4;
                    } else if (format == ChuangVideoPixelFormat.I420.value() || format == ChuangVideoPixelFormat.NV12.value() || format == ChuangVideoPixelFormat.NV21.value()) {
                        bufferLength = width * height * 3 / 2;
                    }
                    ChuangVideoFrameParam frameParam = new ChuangVideoFrameParam();
                    frameParam.width = width;
                    frameParam.height = height;
                    // Raw frames keep the rotation the camera reports, unlike texture frames,
                    // which take videoRotation.
                    frameParam.rotation = ChuangStreamRotation.getStreamRotation(rotation);
                    frameParam.videoPixelFormat = ChuangVideoPixelFormat.getVideoPixelFormat(format);
                    // The push returns an error, ignored here, unless the capture config's buffer
                    // type is RAW_DATA.
                    sendCustomVideoCaptureRawData(buffer, bufferLength, frameParam, timeStamp, ChuangPublishChannel.MAIN);
                    if (enableCustomVideoRender) {
                        // The custom render planes are sized from the first frame that reaches
                        // this point after enableCustomVideoRender. They are not rebuilt when later
                        // frames differ in size.
                        if (imageBuffer == null) {
                            initLocalCustomVideoRenderBuffer(width, height);
                        }
                        // Needs customVideoRenderConfig, which enableCustomVideoRender sets
                        // together with the flag checked above.
                        convertCameraDataToCustomBufferNative(buffer, width, height, imageBuffer, format, customVideoRenderConfig.format.value());
                        //Rendering data callback
                        ChuangVideoFrameParam localFrameParam = new ChuangVideoFrameParam();
                        localFrameParam.width = width;
                        localFrameParam.height = height;
                        localFrameParam.rotation = ChuangStreamRotation.getStreamRotation(rotation);
                        localFrameParam.videoPixelFormat = customVideoRenderConfig.format;

                        if (videoRenderHandler != null) {
                            // The converted planes and their sizes are reused for every frame, so
                            // a handler that keeps them sees them overwritten by the next frame.
                            videoRenderHandler.onLocalVideoFrameRawData(imageBuffer, imageDataLength, localFrameParam);

                        }

                    }

                }

                @Override
                public void onCameraSwitched(boolean isFront) {

                    // The flip depends only on whether videoRotation is 180, and the swap that
                    // follows changes only 90 and 270, so the order of these two calls does not
                    // change the result.
                    setPublishStreamVideoFlipOfCamera(isFront);
                    setVideoRotationOfCamera();
                }

            });
        }
    }

    /**
     * Implemented in native code. It is called with the camera buffer and its pixel format, the
     * planes built by initLocalCustomVideoRenderBuffer and the value of the render format.
     */
    private native void convertCameraDataToCustomBufferNative(ByteBuffer buffer, int width, int height, ByteBuffer[] imageBuffer, int sourceFormat, int customFormat);

    /**
     * Sizes each plane from the render format, not the camera format. For 640x480, NV12 or NV21
     * gives a 307200-byte luma plane and one 153600-byte interleaved chroma plane.
     */
    private void initLocalCustomVideoRenderBuffer(int width, int height) {
        switch (customVideoRenderConfig.format) {
            case NV12:
            case NV21:
                imageBuffer = new ByteBuffer[2];
                imageBuffer[0] = ByteBuffer.allocateDirect(width * height);
                imageBuffer[1] = ByteBuffer.allocateDirect(width * height / 2);
                imageDataLength = new int[2];
                imageDataLength[0] = width * height;
                imageDataLength[1] = width * height / 2;
                break;
            // I420 gives three planes, which for 640x480 hold 307200, 76800 and 76800 bytes.
            case I420:
                imageBuffer = new ByteBuffer[3];
                imageBuffer[0] = ByteBuffer.allocateDirect(width * height);
                imageBuffer[1] = ByteBuffer.allocateDirect(width * height / 4);
                imageBuffer[2] = ByteBuffer.allocateDirect(width * height / 4);
                imageDataLength = new int[3];
                imageDataLength[0] = width * height;
                imageDataLength[1] = width * height / 4;
                imageDataLength[2] = width * height / 4;
                break;
            // BGRA gives one plane of width*height*4 bytes, 1228800 for 640x480.
            case BGRA:
                imageBuffer = new ByteBuffer[1];
                imageBuffer[0] = ByteBuffer.allocateDirect(width * height << 2);
                imageDataLength = new int[1];
                imageDataLength[0] = width * height << 2;
                break;
            // Any other format leaves imageBuffer null, so the next frame tries to build the
            // planes again.
            default:
                break;
        }


    }


    /**
     * Static, so every engine instance shares it. It is written by the orientation listener,
     * camera switches and logoutRoom, and read for texture frames, the publish flip and the first
     * mix entry.
     */
    public static int videoRotation = 0;
    /**
     * Last rounded device angle (0, 90, 180 or 270); each orientation case acts only when the new
     * angle differs from it.
     */
    public static int currentOrientation = 0;

    /**
     * On a camera switch 90 and 270 swap, while 0 and 180 stay. A back camera at 90, for example,
     * becomes a front camera at 270, which matches what the orientation listener picks for a front
     * camera with mirroring off.
     */
    private void setVideoRotationOfCamera() {
        if (videoRotation == ChuangStreamRotation.ROTATION_90.value()) {
            videoRotation = ChuangStreamRotation.ROTATION_270.value();
        } else if (videoRotation == ChuangStreamRotation.ROTATION_270.value()) {
            videoRotation = ChuangStreamRotation.ROTATION_90.value();
        }
    }

    /**
     * Acts only while publishing. At 180 a front camera publishes mirrored and a back camera
     * unmirrored; at any other rotation it is the reverse, the same table
     * setVideoFlipOfScreenListener uses.
     */
    private void setPublishStreamVideoFlipOfCamera(boolean isFront) {
        if (isPublish) {
            if (videoRotation == ChuangStreamRotation.ROTATION_180.value()) {
                liveSdk.setPublishFlip(ChuangPublishChannel.MAIN, isFront ? ChuangVideoMirrorMode.MIRROR_ENABLE.value() : ChuangVideoMirrorMode.MIRROR_DISABLE.value());
            } else {
                liveSdk.setPublishFlip(ChuangPublishChannel.MAIN, isFront ? ChuangVideoMirrorMode.MIRROR_DISABLE.value() : ChuangVideoMirrorMode.MIRROR_ENABLE.value());
            }
        }
    }

    /**
     * Starts the local video preview
     *
     * @return 0 success
     */
    @Override
    public int startPreview() {
        // The capture is read when the posted task runs on the main thread, not at call time; 0 is
        // returned whether or not a capture exists.
        uiHandler.post(() -> {
            if (surfaceViewCameraCapture != null) {
                surfaceViewCameraCapture.setPreviewing(true);
            }
        });
        Logging.d(TAG, "startPreview");
        return 0;

    }


    /**
     * stopPreview
     */
    @Override
    public void stopPreview() {
        Logging.d(TAG, "stopPreview");
        // Unlike startPreview, this runs on the calling thread.
        if (surfaceViewCameraCapture != null) {
            surfaceViewCameraCapture.setPreviewing(false);

        }

    }

    /**
     * Switch cameras
     *
     * @param cameraType ChuangCameraType
     */
    @Override
    public void switchCamera(ChuangCameraType cameraType) {
        if (surfaceViewCameraCapture != null) {
            // Any type other than CAMERA_FRONT, null included, passes false to the capture; with
            // no capture the call only logs.
            surfaceViewCameraCapture.switchCamera(cameraType == ChuangCameraType.CAMERA_FRONT);

        }
        Logging.d(TAG, "switchCamera " + cameraType);


    }

    /**
     * setAppOrientation
     *
     * @param orientation ChuangAppOrientation
     */
    @Override
    public void setAppOrientation(ChuangAppOrientation orientation) {
        // Only stored; it reaches a capture only when initCameraCapture builds the next one.
        appOrientation = orientation;
        Logging.d(TAG, "setAppOrientation " + orientation);
    }

    /**
     * setEventHandler
     *
     * @param eventHandler IChuangEventHandler
     */
    @Override
    public void setEventHandler(IChuangEventHandler eventHandler) {
        // Callbacks read the field when each event arrives, so a new handler, or null, takes
        // effect from the next event.
        mEventHandler = eventHandler;
    }

    private ChuangVideoConfig liveVideoConfig;

    /**
     * setVideoConfig
     *
     * @param videoConfig ChuangVideoConfig
     * @return int
     */
    @Override
    public int setVideoConfig(ChuangVideoConfig videoConfig) {
        return setVideoConfig(videoConfig, ChuangPublishChannel.MAIN);
    }


    /**
     * setVIdeoConfig
     *
     * @param videoConfig    ChuangVideoConfig
     * @param publishChannel ChuangPublishChannel
     * @return int
     */
    @Override
    public int setVideoConfig(ChuangVideoConfig videoConfig, ChuangPublishChannel publishChannel) {

        // Bounds are inclusive: width and height 0 to 1920, fps 0 to 60 and bitrate 0 to 10000
        // kbps. 1920x1080 at 30 fps and 2000 kbps passes, while 61 fps fails.
        if (videoConfig.encodeWidth > 1920 || videoConfig.encodeWidth < 0 || videoConfig.encodeHeight > 1920 || videoConfig.encodeHeight < 0 || videoConfig.fps < 0 || videoConfig.fps > 60 || videoConfig.bitrateKbps < 0 || videoConfig.bitrateKbps > 10000) {
            return ChuangLiveVideoError.CHUANG_VIDEO_CONFIG_ERROR;
        }

        // The cached config is the last one set for any channel; getVideoConfig asks the engine
        // instead of reading it.
        liveVideoConfig = videoConfig;
        LiveVideoRoomJNI.setPublishVideoConfig(publishChannel, videoConfig);
        Logging.d(TAG, "setVideoConfig width " + videoConfig.encodeWidth + " height " + videoConfig.encodeHeight + " fps " + videoConfig.fps + " bitrateKbps " + videoConfig.bitrateKbps + " videoRenderMode " + videoConfig.videoRenderMode + " publishChannel " + publishChannel);
        return 0;
    }

    /**
     * getVideoConfig
     *
     * @return ChuangVideoConfig
     */
    @Override
    public ChuangVideoConfig getVideoConfig() {
        return getVideoConfig(ChuangPublishChannel.MAIN);
    }

    /**
     * getVideoConfig
     *
     * @param publishChannel ChuangPublishChannel
     * @return ChuangVideoConfig
     */
    @Override
    public ChuangVideoConfig getVideoConfig(ChuangPublishChannel publishChannel) {

        return LiveVideoRoomJNI.getPublishVideoConfig(publishChannel);
    }

    /**
     * setAudioConfig
     *
     * @param audioConfig ChuangAudioConfig
     * @return int
     */
    @Override
    public int setAudioConfig(ChuangAudioConfig audioConfig) {
        return setAudioConfig(audioConfig, ChuangPublishChannel.MAIN);
    }

    /**
     * setAudioConfig
     *
     * @param audioConfig    ChuangAudioConfig
     * @param publishChannel ChuangPublishChannel
     * @return int
     */
    @Override
    public int setAudioConfig(ChuangAudioConfig audioConfig, ChuangPublishChannel publishChannel) {
        // Only the config and its profile are checked; the other fields are passed on unchanged.
        if (audioConfig == null || audioConfig.profileId == null) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        Logging.d(TAG, "setAudioConfig " + audioConfig.profileId + " channel" + publishChannel);
        LiveVideoRoomJNI.setPublishAudioConfig(publishChannel, audioConfig);

        return 0;
    }

    /**
     * startPublishStream
     *
     * @param streamConfig ChuangStreamConfig
     * @return int
     */
    @Override
    public int startPublishStream(ChuangStreamConfig streamConfig) {
        return startPublishStream(streamConfig, ChuangPublishChannel.MAIN);
    }

    /**
     * startPublishStream
     *
     * @param streamConfig   ChuangStreamConfig
     * @param publishChannel ChuangPublishChannel
     * @return int
     */
    @Override
    public int startPublishStream(ChuangStreamConfig streamConfig, ChuangPublishChannel publishChannel) {
        // Checks run in the order config and mode, stream id emptiness, length (at most 256),
        // pattern, then the address. Unlike loginRoom, the length is tested before the pattern
        // here.
        if (streamConfig == null || streamConfig.streamMode == null) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        if (TextUtils.isEmpty(streamConfig.streamId)) {
            return ChuangLiveVideoError.CHUANG_STREAMID_NULL;
        }
        if (streamConfig.streamId.length() > 256) {
            return ChuangLiveVideoError.CHUANG_STREAMID_TOO_LONG;
        }
        if (!streamConfig.streamId.matches("^[A-Za-z0-9-_]+$")) {

            return ChuangLiveVideoError.CHUANG_STREAMID_INVALID;
        }
        // The address limit counts bytes in the platform's default charset, not characters, and
        // allows up to 1024.
        if (streamConfig.rtmpAddress != null) {
            if (streamConfig.rtmpAddress.getBytes().length > 1024) {
                return ChuangLiveVideoError.CHUANG_RTMP_ADDRESS_TOO_LONG;
            }
        }
        if (!TextUtils.isEmpty(streamConfig.rtmpAddress)) {
            if (!streamConfig.rtmpAddress.startsWith("rtmp://")) {
                return ChuangLiveVideoError.CHUANG_RTMP_ADDRESS_INVALID;
            }
            String rtmpAddress = streamConfig.rtmpAddress.substring(streamConfig.rtmpAddress.indexOf("//"));
            // countStr adds to counter, so counter is zeroed before counting.
            counter = 0;
            int num = countStr(rtmpAddress, "/");
            if (num < 4) {
                return ChuangLiveVideoError.CHUANG_RTMP_ADDRESS_INVALID;
            }
        }

        // The login check comes after the argument checks, so bad arguments get their own code
        // even when not logged in.
        if (!isLogin) {
            return ChuangLiveVideoError.CHUANG_NOT_LOGIN;
        }
        // The id is recorded before the engine call and stays recorded even when the engine
        // refuses the stream.
        pushStreamId = streamConfig.streamId;
        RtcConstants.streamId = streamConfig.streamId;
        if (liveVideoConfig == null) {
            liveVideoConfig = new ChuangVideoConfig();
        }
        if (streamConfig.streamMode == ChuangStreamMode.NOMAL) {
            isOnlyAudio = false;
        } else if (streamConfig.streamMode == ChuangStreamMode.ONLY_AUDIO) {
            isOnlyAudio = true;
        }
        // The audio-only choice is applied to the channel and to the local capture before the
        // publish request.
        LiveVideoRoomJNI.setPublishAudioOnly(publishChannel, isOnlyAudio);
        if (surfaceViewCameraCapture != null) {
            surfaceViewCameraCapture.setAudioOnly(isOnlyAudio);
        }
        LiveRoomUserStreamConfig userStreamConfig = new LiveRoomUserStreamConfig();
        userStreamConfig.setStreamId(streamConfig.streamId);
        userStreamConfig.setRtmpAddress(streamConfig.rtmpAddress);
        // false from the engine maps to CHUANG_PUBLISH_STREMID_AUTH_FAILED. true only means the
        // request was accepted; the outcome comes through onPublishStreamResult, which sets
        // isPublish.
        boolean result = liveSdk.startPublishStream(userStreamConfig, publishChannel.value());
        Logging.d(TAG, "startPublishStream rtmpAddress " + userStreamConfig.getRtmpAddress() + " streamId " + userStreamConfig.getStreamId() + " channel" + publishChannel + " publish methods return " + result);

        if (!result) {
            return ChuangLiveVideoError.CHUANG_PUBLISH_STREMID_AUTH_FAILED;
        }

        return 0;
    }

    /**
     * stopPublishStream
     */
    @Override
    public void stopPublishStream() {

        stopPublishStream(ChuangPublishChannel.MAIN);
    }

    /**
     * stopPublishStream
     *
     * @param publishChannel ChuangPublishChannel
     */
    @Override
    public void stopPublishStream(ChuangPublishChannel publishChannel) {
        // Leaves isPublish and pushStreamId as they were; only logoutRoom resets isPublish.
        liveSdk.stopPublishingChannel(publishChannel.value());
        Logging.d(TAG, "stopPublishStream channel " + publishChannel);
    }

    /**
     * enableCustomAudioCapture
     *
     * @param enable                   boolean
     * @param customAudioCaptureConfig ChuangCustomAudioCaptureConfig
     * @return int
     */
    @Override
    public int enableCustomAudioCapture(boolean enable, ChuangCustomAudioCaptureConfig customAudioCaptureConfig) {
        return enableCustomAudioCapture(enable, customAudioCaptureConfig, ChuangPublishChannel.MAIN);
    }

    /**
     * sendCustomAudioCapturePCMData
     *
     * @param pcmData ByteBuffer
     * @param size    int
     * @return int
     */
    @Override
    public int sendCustomAudioCapturePCMData(ByteBuffer pcmData, int size) {
        return sendCustomAudioCapturePCMData(pcmData, size, ChuangPublishChannel.MAIN);
    }

    @Override
    public int enableCustomAudioCapture(boolean enable, ChuangCustomAudioCaptureConfig customAudioCaptureConfig, ChuangPublishChannel publishChannel) {
        // Allowed rates are 8000, 16000, 24000, 32000, 44100 and 48000 Hz, with 1 or 2 channels,
        // so 22050 Hz or 6 channels is refused.
        if ((customAudioCaptureConfig.sampleRate != 8000 && customAudioCaptureConfig.sampleRate != 16000 && customAudioCaptureConfig.sampleRate != 24000 && customAudioCaptureConfig.sampleRate != 32000 && customAudioCaptureConfig.sampleRate != 44100 && customAudioCaptureConfig.sampleRate != 48000) || (customAudioCaptureConfig.channel != 1 && customAudioCaptureConfig.channel != 2)) {

            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        // The source answers the engine's onInitialize and onStart with the enable flag, so
        // enable=false installs a source that declines to start. The consumer the engine passes in
        // is stored for sendCustomAudioCapturePCMData.
        liveSdk.setCustomAudioCaptureSource(new ILiveVideoCustomAudioCaptureSource() {
            @Override
            public boolean onInitialize(ILiveVideoCustomAudioCaptureConsumer iLiveVideoCustomAudioCaptureConsumer, int channel) {
                audioCaptureConsumerMap.put(channel, iLiveVideoCustomAudioCaptureConsumer);
                return enable;
            }

            @Override
            public boolean onStart() {
                // onStart sets the flag even when it returns false.
                isCustomAudioWorking = true;
                return enable;
            }

            @Override
            public void onStop() {
                isCustomAudioWorking = false;
            }

            @Override
            public void onDispose() {
            }
        }, customAudioCaptureConfig.sampleRate, customAudioCaptureConfig.channel, publishChannel.value());
        Logging.d(TAG, "enableCustomAudioCapture " + enable + "sampleRate " + customAudioCaptureConfig.sampleRate + "channel " + customAudioCaptureConfig.channel);
        return 0;
    }

    @Override
    public int sendCustomAudioCapturePCMData(ByteBuffer pcmData, int size, ChuangPublishChannel publishChannel) {
        // Data is dropped with a 0 result when no consumer exists for the channel or the source
        // has not started.
        if (pcmData == null || size <= 0) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        ILiveVideoCustomAudioCaptureConsumer audioCaptureConsumer = audioCaptureConsumerMap.get(publishChannel.value());
        if (audioCaptureConsumer != null && isCustomAudioWorking) {
            audioCaptureConsumer.sendCustomAudioCaptureRawData(pcmData, size);

        }
        return 0;
    }

    private boolean isUpsideDown = true;

    /**
     * enableCustomVideoCapture
     *
     * @param enable                  boolean
     * @param customVideoCaptureConfig ChuangCustomVideoCaptureConfig
     * @return int
     */
    @Override
    public int enableCustomVideoCapture(boolean enable, ChuangCustomVideoCaptureConfig customVideoCaptureConfig) {
        // A null or UNKNOWN buffer type is refused. The config is then stored for the push methods
        // and always applied to MAIN, whatever channel later pushes use.
        if (customVideoCaptureConfig == null || customVideoCaptureConfig.chuangVideoBufferType == null || customVideoCaptureConfig.chuangVideoBufferType == ChuangVideoBufferType.UNKNOWN) {
            return ChuangLiveVideoError.CHUANG_CUSTOM_VIDEO_CONFIG_ERROR;
        }
        enableCustomVideoCapture = enable;
        this.customVideoCaptureConfig = customVideoCaptureConfig;

        liveSdk.setCustomVideoCapture(enable, customVideoCaptureConfig, ChuangPublishChannel.MAIN);

        Logging.d(TAG, "enableCustomVideoCapture enable " + enable + " VideoBufferType " + customVideoCaptureConfig.chuangVideoBufferType);
        return 0;
    }

    /**
     * setCustomVideoCaptureHandler
     *
     * @param customVideoCaptureHandler IChuangCustomVideoCaptureHandler
     * @return int
     */
    @Override
    public int setCustomVideoCaptureHandler(IChuangCustomVideoCaptureHandler customVideoCaptureHandler) {
        if (customVideoCaptureHandler == null) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        // Wraps the app's handler, copying the engine's traffic-control values into a new
        // ChuangTrafficControlInfo for each call and passing the channel through.
        liveSdk.setCustomVideoCaptureHandler(new ILiveVideoCustomVideoCaptureHandler() {
            @Override
            public boolean onStart(int channel) {
                return customVideoCaptureHandler.onStart(channel);

            }

            @Override
            public void onStop(int channel) {
                customVideoCaptureHandler.onStop(channel);

            }

            @Override
            public void onEncodedDataTrafficControl(VideoTrafficControlInfo trafficControlInfo, int channel) {
                ChuangTrafficControlInfo info = new ChuangTrafficControlInfo();
                info.bitrateKbps = trafficControlInfo.bitrateKbps;
                info.fps = trafficControlInfo.fps;
                info.height = trafficControlInfo.height;
                info.width = trafficControlInfo.width;
                customVideoCaptureHandler.onEncodedDataTrafficControl(info, channel);


            }

            @Override
            public void onRequestKeyFrame(int channel) {
                customVideoCaptureHandler.onRequestKeyFrame(channel);

            }
        });

        return 0;
    }

    /**
     * sendCustomVideoCaptureRawData
     *
     * @param rawData            ByteBuffer
     * @param length             int
     * @param frameParam         ChuangVideoFrameParam
     * @param referenceTimeInMs long
     * @return int
     */
    @Override
    public int sendCustomVideoCaptureRawData(ByteBuffer rawData, int length, ChuangVideoFrameParam frameParam, long referenceTimeInMs) {
        return sendCustomVideoCaptureRawData(rawData, length, frameParam, referenceTimeInMs, ChuangPublishChannel.MAIN);
    }

    @Override
    public int sendCustomVideoCaptureRawData(ByteBuffer rawData, int length, ChuangVideoFrameParam frameParam, long referenceTimeInMs, ChuangPublishChannel publishChannel) {
        // Raw frames are forwarded only when the capture config says RAW_DATA; otherwise the error
        // code is returned and the frame is dropped.
        if (customVideoCaptureConfig != null && customVideoCaptureConfig.chuangVideoBufferType == ChuangVideoBufferType.RAW_DATA) {

            liveSdk.pushVideoFrame(rawData, length, frameParam, referenceTimeInMs, publishChannel);
        } else {
            return ChuangLiveVideoError.CHUANG_CUSTOM_VIDEO_CAPTURE_CALLED_ERROR;
        }
        return 0;
    }

    /**
     * sendCustomVideoCaptureTextureData
     *
     * @param textureID          int
     * @param width              int
     * @param height             int
     * @param format             int
     * @param rotation           int
     * @param matrix             float[]
     * @param referenceTimeInMs long
     * @return int
     */
    @Override
    public int sendCustomVideoCaptureTextureData(int textureID, int width, int height, int format, int rotation, float[] matrix, long referenceTimeInMs) {
        return sendCustomVideoCaptureTextureData(textureID, width, height, format, rotation, matrix, referenceTimeInMs, ChuangPublishChannel.MAIN);
    }

    @Override
    public int sendCustomVideoCaptureTextureData(int textureID, int width, int height, int format, int rotation, float[] matrix, long referenceTimeInMs, ChuangPublishChannel publishChannel) {
        // Called by the camera frame callback on MAIN. Frames are accepted only with a GL_TEXTURE
        // config, which setPreviewCanvas sets when useTexture is true.
        if (customVideoCaptureConfig != null && customVideoCaptureConfig.chuangVideoBufferType == ChuangVideoBufferType.GL_TEXTURE) {

            liveSdk.pushTextureFrame(textureID, format, width, height, rotation, matrix, referenceTimeInMs, publishChannel);
        } else {
            return ChuangLiveVideoError.CHUANG_CUSTOM_VIDEO_CAPTURE_CALLED_ERROR;
        }
        return 0;
    }

    /**
     * sendCustomVideoCaptureEncodedData
     *
     * @param rawData            ByteBuffer
     * @param length             int
     * @param frameParam         ChuangVideoEncodedFrameParam
     * @param referenceTimeInMs long
     * @return int
     */
    @Override
    public int sendCustomVideoCaptureEncodedData(ByteBuffer rawData, int length, ChuangVideoEncodedFrameParam frameParam, long referenceTimeInMs) {
        return sendCustomVideoCaptureEncodedData(rawData, length, frameParam, referenceTimeInMs, ChuangPublishChannel.MAIN);
    }

    @Override
    public int sendCustomVideoCaptureEncodedData(ByteBuffer rawData, int length, ChuangVideoEncodedFrameParam frameParam, long referenceTimeInMs, ChuangPublishChannel publishChannel) {

        // Encoded frames need an ENCODED_DATA config. setPreviewCanvas never sets that type and
        // overwrites the config, so enableCustomVideoCapture with it has to come after any
        // setPreviewCanvas.
        if (customVideoCaptureConfig != null && customVideoCaptureConfig.chuangVideoBufferType == ChuangVideoBufferType.ENCODED_DATA) {

            liveSdk.pushEncodedVideoFrame(rawData, length, frameParam, referenceTimeInMs, publishChannel);
        } else {
            return ChuangLiveVideoError.CHUANG_CUSTOM_VIDEO_CAPTURE_CALLED_ERROR;
        }
        return 0;
    }

    /**
     * takePublishStreamSnapshot
     *
     * @param callBack IChuangPublisherTakeSnapshotCallback
     */
    @Override
    public void takePublishStreamSnapshot(IChuangPublisherTakeSnapshotCallback callBack) {

        // The snapshot is always taken on MAIN.
        liveSdk.takePublisherSnapshot(callBack, ChuangPublishChannel.MAIN);
    }

    /**
     * takePlayStreamSnapshot
     *
     * @param streamId streamId
     * @param callBack IChuangPlayerTakeSnapshotCallback
     */
    @Override
    public void takePlayStreamSnapshot(String streamId, IChuangPlayerTakeSnapshotCallback callBack) {
        liveSdk.takePlayerSnapshot(streamId, callBack);
    }

    /**
     * enableAEC
     *
     * @param enable aec
     */
    @Override
    public void enableAEC(boolean enable) {
        liveSdk.enableAEC(enable);

    }

    /**
     * enableANS
     *
     * @param enable ans
     */
    @Override
    public void enableANS(boolean enable) {
        liveSdk.enableANS(enable);
    }

    /**
     * enableAGC
     *
     * @param enable agc
     */
    @Override
    public void enableAGC(boolean enable) {
        liveSdk.enableAGC(enable);
    }

    /**
     * startPlayStream
     *
     * @param streamId        streamId
     * @param chuangVideoCanvas ChuangVideoCanvas
     * @return int
     */
    @Override
    public int startPlayStream(String streamId, ChuangVideoCanvas chuangVideoCanvas) {
        // An empty room id makes startPlayStream use the plain play call and skip the room id
        // checks.
        return startPlayStream("", streamId, chuangVideoCanvas);
    }

    /**
     * startPlayStream
     *
     * @param roomId            roomId
     * @param streamId          streamId
     * @param chuangVideoCanvas ChuangVideoCanvas
     * @return int
     */
    @Override
    public int startPlayStream(String roomId, String streamId, ChuangVideoCanvas chuangVideoCanvas) {
        // Stream id checks run in the order emptiness, length (at most 256), then pattern, before
        // the canvas is looked at.
        if (TextUtils.isEmpty(streamId)) {
            return ChuangLiveVideoError.CHUANG_STREAMID_NULL;
        }
        if (streamId.length() > 256) {
            return ChuangLiveVideoError.CHUANG_STREAMID_TOO_LONG;
        }
        if (!streamId.matches("^[A-Za-z0-9-_]+$")) {
            return ChuangLiveVideoError.CHUANG_STREAMID_INVALID;
        }


        if (chuangVideoCanvas == null) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        // A missing render mode is taken from this stream's previous canvas, or is ASPECT_FILL on
        // a first play.
        if (chuangVideoCanvas.videoRenderMode == null) {
            ChuangVideoCanvas videoCanvas = playStreamCanvas.get(streamId);
            if (videoCanvas != null) {
                chuangVideoCanvas.videoRenderMode = videoCanvas.videoRenderMode;
            } else {
                chuangVideoCanvas.videoRenderMode = ChuangVideoRenderMode.ASPECT_FILL;
            }
        } else if (chuangVideoCanvas.videoMirrorMode == null) {
            // When a render mode was given but no mirror mode, the mirror mode comes from the
            // previous canvas, or is MIRROR_AUTO.
            ChuangVideoCanvas videoCanvas = playStreamCanvas.get(streamId);
            if (videoCanvas != null) {
                chuangVideoCanvas.videoMirrorMode = videoCanvas.videoMirrorMode;
            } else {
                chuangVideoCanvas.videoMirrorMode = ChuangVideoMirrorMode.MIRROR_AUTO;
            }
        }
        // The canvas is stored before the view check, so a canvas with a null view still becomes
        // this stream's remembered canvas.
        playStreamCanvas.put(streamId, chuangVideoCanvas);
        // For a stream already in the room list, the fill mode and view are updated first; the
        // start call below still runs afterwards.
        for (int i = 0; i < allStreamInfoList.size(); i++) {
            if (allStreamInfoList.get(i).streamId.equals(streamId)) {
                liveSdk.setVideoFillMode(streamId, chuangVideoCanvas.videoRenderMode.value());

                if (chuangVideoCanvas.view != null) {

                    if (chuangVideoCanvas.view instanceof SurfaceView) {
                        liveSdk.updatePlayStream(streamId, (SurfaceView) chuangVideoCanvas.view);

                    } else if (chuangVideoCanvas.view instanceof TextureView) {
                        liveSdk.updatePlayStream(streamId, (TextureView) chuangVideoCanvas.view);
                    }

                }
                break;

            }

        }
        // A null view returns CHUANG_CANVAS_NULL only after the fill mode of a known stream has
        // been updated.
        if (chuangVideoCanvas.view == null) {
            return ChuangLiveVideoError.CHUANG_CANVAS_NULL;
        }
        // Room id checks apply only when the view can be played into and a room id was given.
        boolean isView = chuangVideoCanvas.view instanceof SurfaceView || chuangVideoCanvas.view instanceof TextureView;
        if (isView && !TextUtils.isEmpty(roomId)) {
            if (!roomId.matches("^[A-Za-z0-9-_]+$")) {
                return ChuangLiveVideoError.CHUANG_ROOMID_INVALID;
            }
            if (roomId.length() > 256) {
                return ChuangLiveVideoError.CHUANG_ROOMID_TOO_LONG;
            }
        }
        // PLAY_CONNECTING is reported before the play is started, so it comes before any engine
        // result. Views other than SurfaceView and TextureView reach this point with no view set.
        if (mEventHandler != null) {
            mEventHandler.onPlayStreamStateUpdate(streamId, ChuangPlayState.PLAY_CONNECTING, 0);
        }
        // Only SurfaceView and TextureView start a play. The engine's result is not checked, so 0
        // is returned and the outcome is reported by the onPlayStreamResult callback.
        if (chuangVideoCanvas.view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) chuangVideoCanvas.view;
            if (TextUtils.isEmpty(roomId)) {
                liveSdk.startPlayStream(streamId, surfaceView, chuangVideoCanvas.videoRenderMode.value());
            } else {
                liveSdk.startPlayStreamInRoom(roomId, streamId, chuangVideoCanvas.view, chuangVideoCanvas.videoRenderMode.value());
            }
        } else if (chuangVideoCanvas.view instanceof TextureView) {
            TextureView textureView = (TextureView) chuangVideoCanvas.view;
            if (TextUtils.isEmpty(roomId)) {
                liveSdk.startPlayStream(streamId, textureView, chuangVideoCanvas.videoRenderMode.value());

            } else {
                liveSdk.startPlayStreamInRoom(roomId, streamId, textureView, chuangVideoCanvas.videoRenderMode.value());

            }
        }


        return 0;
    }

    /**
     * stop pull stream
     *
     * @param streamId streamId
     */
    @Override
    public void stopPlayStream(String streamId) {
        // Neither the room list nor the remembered canvas changes.
        liveSdk.stopPlayStream(streamId);
    }


    /**
     * enable audio mixing
     *
     * @param enable audio mixing enable
     * @return int
     */
    @Override
    public int enableAudioMixing(boolean enable) {
        // Always uses MAIN and always returns 0.
        liveSdk.enableAudioMixing(enable, ChuangPublishChannel.MAIN);
        return 0;
    }

    /**
     * 设置混音数据回调
     */
    @Override
    public int setAudioMixingHandler(IChuangAudioMixingHandler audioMixingHandler) {
        if (audioMixingHandler == null) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        // One data object is reused for every callback and overwritten field by field, so a
        // handler that keeps it sees later values; pcmData is passed on as the same reference.
        ChuangAudioMixingData chuangAudioMixingData = new ChuangAudioMixingData();
        liveSdk.setAudioMixingHandler(new ILiveVideoAudioMixingHandler() {


            @Override
            public int onAudioMixingData(ChuangPublishChannel channelId, LiveVideoAudioMixingData liveVideoAudioMixingData) {
                chuangAudioMixingData.bits = liveVideoAudioMixingData.bits;
                chuangAudioMixingData.channel = liveVideoAudioMixingData.channel;
                chuangAudioMixingData.needSamplePerChannel = liveVideoAudioMixingData.needSamplePerChannel;
                chuangAudioMixingData.pcmData = liveVideoAudioMixingData.pcmData;
                chuangAudioMixingData.sampleRate = liveVideoAudioMixingData.sampleRate;

                // The handler's return value goes back to the engine unchanged.
                return audioMixingHandler.onAudioMixingCopyData(chuangAudioMixingData);
            }
        });
        return 0;
    }


    /**
     * 向流中插入信息，信息会以回调的方式返回给接收方
     *
     * @param streamID 推流ID
     * @param message  message
     * @return 0 成功 12009-还未开始推流，12006-消息为空
     */
    @Override
    public int sendStreamAttachedMessage(String streamID, String message) {
        // Needs a successful publish. The stream id is not compared with pushStreamId, and an
        // empty id is passed through.
        if (!isPublish) {
            return ChuangLiveVideoError.CHUANG_PUBLISH_MESSAGE_BEFORE_PUBLISH;

        } else if (TextUtils.isEmpty(message)) {
            return ChuangLiveVideoError.CHUANG_PUBLISH_MESSAGE_NULL;
        } else {
            liveSdk.sendMessage(streamID, message);
        }
        return 0;
    }

    /**
     * enableCustomAudioRender
     *
     * @param isEnable                 boolean
     * @param customAudioRenderConfig 音频回调配置
     * @return 0 成功，10008 配置无效
     */
    @Override
    public int enableCustomAudioRender(boolean isEnable, ChuangCustomAudioRenderConfig customAudioRenderConfig) {
        // Same rate and channel rules as custom audio capture, and a null config is refused too.
        if (customAudioRenderConfig == null || (customAudioRenderConfig.sampleRate != 8000 && customAudioRenderConfig.sampleRate != 16000 && customAudioRenderConfig.sampleRate != 24000 && customAudioRenderConfig.sampleRate != 32000 && customAudioRenderConfig.sampleRate != 44100 && customAudioRenderConfig.sampleRate != 48000) || (customAudioRenderConfig.channel != 1 && customAudioRenderConfig.channel != 2)) {

            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        // Only the rate and the channel count are copied into the engine's render config.
        LiveVideoAudioRenderConfig videoAudioRenderConfig = new LiveVideoAudioRenderConfig();
        videoAudioRenderConfig.sampleRate = customAudioRenderConfig.sampleRate;
        videoAudioRenderConfig.channel = customAudioRenderConfig.channel;
        liveSdk.setCustomAudioRender(isEnable, videoAudioRenderConfig);
        return 0;
    }

    /**
     * fetchCustomAudioRenderPCMData
     *
     * @param pcmData buffer that receives the PCM data
     * @param size    data length
     * @return result of the engine call
     */
    @Override
    public int fetchCustomAudioRenderPCMData(ByteBuffer pcmData, int size) {

        // Passes straight to the engine and returns its result.
        return liveSdk.fetchCustomAudioRenderPCMData(pcmData, size);
    }

    /**
     * enableCustomVideoRender
     * @param isEnable                boolean
     * @param customVideoRenderConfig ChuangCustomVideoRenderConfig
     * @return 0 success, 10008 invalid config
     */
    @Override
    public int enableCustomVideoRender(boolean isEnable, ChuangCustomVideoRenderConfig customVideoRenderConfig) {
        // Only stores the config and the flag. It must come before setCustomVideoRenderHandler,
        // which reads both to choose the render type.
        if (customVideoRenderConfig == null || customVideoRenderConfig.format == null || customVideoRenderConfig.videoBufferType == null) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }


        // Stored as given; initLocalCustomVideoRenderBuffer and the frame callback read its
        // format.
        this.customVideoRenderConfig = customVideoRenderConfig;
        this.enableCustomVideoRender = isEnable;
        // The next local frame builds the planes for this config's format.
        imageBuffer = null;
        return 0;
    }

    @Override
    public void setCustomVideoRenderHandler(IChuangCustomVideoRenderHandler videoRenderHandler) {
        // Custom rendering enabled with enableEngineRender gives BOTH_INTERNAL_EXTERNAL, enabled
        // without it gives EXTERNAL_ONLY, and anything else gives INTERNAL_ONLY. The field is set
        // only in the enabled case, for local frames; the remote callbacks below use the handler
        // passed in.
        LiveVideoRenderConfig videoRenderConfig = new LiveVideoRenderConfig();
        if (customVideoRenderConfig != null && enableCustomVideoRender) {
            videoRenderConfig.bufferFormat = customVideoRenderConfig.format.value();
            videoRenderConfig.bufferType = customVideoRenderConfig.videoBufferType.value();
            boolean enableEngineRender = customVideoRenderConfig.enableEngineRender;

            if (enableCustomVideoRender) {
                videoRenderConfig.videoRenderType = enableEngineRender ? VideoRenderType.VIDEO_RENDER_TYPE_BOTH_INTERNAL_EXTERNAL : VideoRenderType.VIDEO_RENDER_TYPE_EXTERNAL_ONLY;
                this.videoRenderHandler = videoRenderHandler;
            } else {
                videoRenderConfig.videoRenderType = VideoRenderType.VIDEO_RENDER_TYPE_INTERNAL_ONLY;
            }
        } else {
            videoRenderConfig.videoRenderType = VideoRenderType.VIDEO_RENDER_TYPE_INTERNAL_ONLY;
        }
        liveSdk.setRemoteCustomVideoRender(new ILiveVideoCustomVideoRender() {
            @Override
            public void onRenderRawDataByteBuffer(ByteBuffer[] byteBuffer, int[] size, VideoFrameParam videoFrameParam, String streamId) {
                // Here videoRenderHandler is the method's parameter, which shadows the field, so
                // remote frames reach it even when custom rendering was off.
                if (videoRenderHandler != null) {
                    ChuangVideoFrameParam frameParam = new ChuangVideoFrameParam();
                    frameParam.width = videoFrameParam.width;
                    frameParam.height = videoFrameParam.height;
                    frameParam.rotation = ChuangStreamRotation.getStreamRotation(videoFrameParam.rotation);
                    frameParam.videoPixelFormat = ChuangVideoPixelFormat.getVideoPixelFormat(videoFrameParam.format);
                    videoRenderHandler.onRemoteVideoFrameRawData(streamId, byteBuffer, size, frameParam);
                }
            }

            @Override
            public void onRenderEncodedData(ByteBuffer data, int size, VideoEncodedFrameParam videoEncodedFrameParam, long presentTime, String streamId) {
                if (videoRenderHandler != null) {
                    ChuangVideoEncodedFrameParam frameParam = new ChuangVideoEncodedFrameParam();
                    frameParam.width = videoEncodedFrameParam.width;
                    frameParam.height = videoEncodedFrameParam.height;
                    frameParam.rotation = ChuangStreamRotation.getStreamRotation(videoEncodedFrameParam.rotation);
                    frameParam.isKeyframe = videoEncodedFrameParam.isKeyframe;
                    videoRenderHandler.onRemoteVideoFrameEncodedData(streamId, data, size, frameParam, presentTime);
                }
            }
        }, videoRenderConfig);
    }

    /**
     * 开始音量回调
     */
    @Override
    public void startSoundLevelMonitor() {
        // Events reach the app only through the callback that setCallbackListener installs during
        // loginRoom.
        videoSoundLevelManager.start();
    }

    /**
     * 停止音量回调
     */
    @Override
    public void stopSoundLevelMonitor() {
        videoSoundLevelManager.stop();
    }

    /**
     * 设置回调频率
     *
     * @param interval interval in ms, 10 to 5000
     * @return 0 success, 10008 out of range
     */
    @Override
    public int setSoundLevelMonitorInterval(int interval) {
        // Interval in ms, 10 to 5000 inclusive.
        if (interval < 10 || interval > 5000) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        videoSoundLevelManager.setCallbackInterval(interval);
        return 0;
    }

    /**
     * 当推本地音频流时，控制此音频流是否发送数据
     *
     * @param streamId streamId
     * @param isMute   true不推流 false 推流
     * @return 0 成功，12001 streamId 为空，10008 streamId 与当前推流不匹配
     */
    @Override
    public int muteLocalAudio(String streamId, boolean isMute) {
        // Only the id of the current publish stream is accepted.
        if (TextUtils.isEmpty(streamId)) {
            return ChuangLiveVideoError.CHUANG_STREAMID_NULL;

        } else if (!streamId.equals(pushStreamId)) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        LiveVideoRoomJNI.muteLocalAudio(streamId, isMute);
        return 0;
    }

    /**
     * 当订阅音频流时，控制此音频流是否接收数据。
     *
     * @param streamId streamId
     * @param isMute   true 不接收音频流 false 接收音频流
     * @return 0 成功，12001 streamId 为空，10008 streamId 不是已知的远端流
     */
    @Override
    public int muteRemoteAudio(String streamId, boolean isMute) {

        // Only ids in the room's stream list are accepted; a stream that was reported and then
        // deleted is refused.
        if (TextUtils.isEmpty(streamId)) {
            return ChuangLiveVideoError.CHUANG_STREAMID_NULL;

        } else if (!isContainsRemoteStreamId(streamId)) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }

        liveSdk.muteStreamAudio(streamId, isMute);
        return 0;
    }

    /**
     * 发送本地视频数据  isMute true不推流 false 推流
     *
     * @param streamId streamId
     * @param isMute   isMute
     * @return 0 成功，12001 streamId 为空，10008 streamId 与当前推流不匹配
     */
    @Override
    public int muteLocalVideo(String streamId, boolean isMute) {
        // Same id rule as muteLocalAudio.
        if (TextUtils.isEmpty(streamId)) {
            return ChuangLiveVideoError.CHUANG_STREAMID_NULL;

        } else if (!streamId.equals(pushStreamId)) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        LiveVideoRoomJNI.muteLocalVideo(streamId, isMute);
        return 0;
    }

    /**
     * 当订阅视频流时，控制此视频流是否接收数据。
     *
     * @param streamId streamId
     * @param isMute   true 对此订阅的流进行视频画面静音 false恢复对此订阅流的静音
     * @return 0 成功，12001 streamId 为空，10008 streamId 不是已知的远端流
     */
    @Override
    public int muteRemoteVideo(String streamId, boolean isMute) {
        // Same id rule as muteRemoteAudio.
        if (TextUtils.isEmpty(streamId)) {
            return ChuangLiveVideoError.CHUANG_STREAMID_NULL;

        } else if (!isContainsRemoteStreamId(streamId)) {
            return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
        }
        liveSdk.muteStreamVideo(streamId, isMute);
        return 0;

    }


    /**
     * 启动混流
     *
     * @param config   混流的配置
     * @param callback 混流结果回调
     */
    @Override
    public int startMixStream(ChuangMixStreamConfig config, IChuangMixStreamCallback callback) {
        // Checks run in this order: config present, target present and at most 1024 bytes, rtmp
        // form with at least four '/' as in startPublishStream, publishing started, and at most 9
        // streams.
        counter = 0;
        if (config == null) {
            return ChuangLiveVideoError.CHUANG_MIX_STREAM_PARAMETER_INVALID;
        }

        if (TextUtils.isEmpty(config.target)) {
            return ChuangLiveVideoError.CHUANG_MIX_STREAM_ADDRESS_INVALID;

        } else if (config.target.getBytes().length > 1024) {
            return ChuangLiveVideoError.CHUANG_RTMP_ADDRESS_TOO_LONG;
        }
        if (config.target.startsWith("rtmp://")) {
            String rtmpAddress = config.target.substring(config.target.indexOf("//"));
            int num = countStr(rtmpAddress, "/");
            if (num < 4) {
                return ChuangLiveVideoError.CHUANG_RTMP_ADDRESS_INVALID;
            }
        } else {
            return ChuangLiveVideoError.CHUANG_RTMP_ADDRESS_INVALID;
        }
        if (!isPublish) {
            return ChuangLiveVideoError.CHUANG_MIX_STREAM_BEFORE_PUBLISH;
        } else if (config.mixStreams.length > 9) {
            return ChuangLiveVideoError.CHUANG_MIX_STREAM_TOO_MUCH;
        }
        // The canvas size is only logged here; it reaches the mixer through getMixConfig.
        int canvasWidth = config.width;
        int canvasHeight = config.height;
        // The field keeps this config object, so later rotation updates change the caller's own
        // array entries.
        mixConfig = config;
        //Adjust mixStream to view size
        ChuangMixStreamInfo[] infos = config.mixStreams;
        // The first entry always takes the local capture rotation.
        if (infos.length != 0) {
            infos[0].rotation = ChuangStreamRotation.getStreamRotation(videoRotation);
        }
        // For each entry, srcRect becomes the centered crop of the stream whose aspect ratio
        // matches dstRect. A 640x480 stream into a 320x180 rect, for example, gives a 640x360 crop
        // at top 60, so srcRect is (0, 60, 640, 420).
        for (int i = 0; i < infos.length; i++) {
            Rect dstRect = infos[i].dstRect;
            // Entries without dstRect keep whatever srcRect they had and are still sent.
            if (dstRect == null) {
                Log.e(TAG, "startMixStream: dstRect null");

            } else {
                int dstLeft = dstRect.left;
                int dstTop = dstRect.top;
                int dstRight = dstRect.right;
                int dstBottom = dstRect.bottom;
                int dstWidth = dstRight - dstLeft;
                int dstHeight = dstBottom - dstTop;
                int mixStreamWidth = infos[i].width;
                int mixStreamHeight = infos[i].height;
                String streamId = infos[i].streamId;
                //Trimmed video
                int[] newSize = getMaxSize(dstWidth, dstHeight, mixStreamWidth, mixStreamHeight);
                int newWidth = newSize[0];
                int newHeight = newSize[1];
                //Video areas to cut
                int srcLeft = (mixStreamWidth - newWidth) / 2;
                int srcTop = (mixStreamHeight - newHeight) / 2;
                int srcRight = srcLeft + newWidth;
                int srcBottom = srcTop + newHeight;
                Rect rect = new Rect();
                rect.left = srcLeft;
                rect.top = srcTop;
                rect.right = srcRight;
                rect.bottom = srcBottom;
                infos[i].srcRect = rect;
                Logging.i(TAG, "srcLeft:" + srcLeft + "     srcTop:  " + srcTop +
                        "   srcRight:  " + srcRight + "  srcBottom: " + srcBottom + "  dstLeft: " + dstLeft + "  dstTop: " + dstTop + " dstRight: " + dstRight + " dstBottom:  " + dstBottom + "  " + streamId + "mixStream resolution: " + mixStreamWidth + "  " + mixStreamHeight + " canvas width: " + canvasWidth + " canvas height" + canvasHeight + " rtmpAddress\uff1a" + config.target);
            }
        }
        // This replaces the mix callback installed by setCallbackListener, and it is set before
        // the start call, whose result may arrive at once. On success it marks mixing as started
        // and pushes the config again with the current local rotation.
        liveStreamMixer.setMixStreamCallback(new ErrorCallback() {

            @Override
            public void onError(int err) {

                if (callback != null) {
                    callback.mixStreamCallback(err);
                    Logging.d(TAG, "onMixStreamResult code " + err);
                }
                if (err == 0) {
                    isStartMixStream = true;
                    config.mixStreams[0].rotation = ChuangStreamRotation.getStreamRotation(videoRotation);
                    updateMixStreamConfig(config);
                }

            }
        });
        // The local mixConfig shadows the field set above. getMixConfig calls value() on every
        // entry's renderMode and rotation, so each entry needs both set.
        LiveVideoStreamMixConfig mixConfig = getMixConfig(config);
        boolean mixResult = liveStreamMixer.startMixStream(mixConfig);
        // false maps to CHUANG_MIX_STREAM_PARAMETER_INVALID. true only means the request went out;
        // the callback above reports the result.
        if (!mixResult) {
            return ChuangLiveVideoError.CHUANG_MIX_STREAM_PARAMETER_INVALID;
        }
        Logging.d(TAG, "startMixStream ...");


        return 0;
    }

    /**
     * 关闭mix
     */
    @Override
    public void stopMixStream() {
        // The flag is cleared at once, which stops rotation re-sends; mixConfig is kept.
        liveStreamMixer.stopMixStream();
        isStartMixStream = false;
        Logging.d(TAG, "stopMixStream");
    }

    /**
     * 网络测速
     */
    @Override
    public int startNetworkSpeedTest(ChuangNetworkSpeedTestConfig speedTestConfig) {
        // Needs login, and both bitrates must be 100 to 5000 kbps inclusive, whether or not that
        // direction is tested.
        if (!isLogin) {
            return ChuangLiveVideoError.CHUANG_SPEED_TEST_BEFORE_LOGIN;
        }
        if (speedTestConfig.expectedUpLinkBitrateKbps < 100 || speedTestConfig.expectedUpLinkBitrateKbps > 5000 || speedTestConfig.exceptedDownLinkBitrateKbps < 100 || speedTestConfig.exceptedDownLinkBitrateKbps > 5000) {
            return ChuangLiveVideoError.CHUANG_SPEED_TEST_PARAMETERS_INVALID;
        }

        LiveVideoNetworkSpeedTestConfig videoNetworkSpeedTestConfig = new LiveVideoNetworkSpeedTestConfig();
        videoNetworkSpeedTestConfig.testDownLink = speedTestConfig.testDownLink;
        videoNetworkSpeedTestConfig.testUpLink = speedTestConfig.testUpLink;
        videoNetworkSpeedTestConfig.exceptedDownLinkBitrateKbps = speedTestConfig.exceptedDownLinkBitrateKbps;
        videoNetworkSpeedTestConfig.expectedUpLinkBitrateKbps = speedTestConfig.expectedUpLinkBitrateKbps;

        // Each result is copied into a new quality object and reported by direction. Types other
        // than UP_LINK and DOWN_LINK are ignored, and onSpeedTestFinished reports nothing.
        LiveVideoRoomJNI.startNetworkSpeedTest(videoNetworkSpeedTestConfig, new NetworkSpeedTestCallback() {
            @Override
            public void onSpeedTestResult(LiveVideoNetworkSpeedQuality videoNetworkQualityInfo, NetworkSpeedTestType testType) {
                if (mEventHandler != null) {
                    ChuangNetworkSpeedQuality chuangNetworkSpeedQuality = new ChuangNetworkSpeedQuality();
                    chuangNetworkSpeedQuality.availableBndWidthKbps = videoNetworkQualityInfo.availableBandWidthKbps;
                    chuangNetworkSpeedQuality.connectCost = videoNetworkQualityInfo.connectCost;
                    chuangNetworkSpeedQuality.packetLost = videoNetworkQualityInfo.packetLostRate;
                    chuangNetworkSpeedQuality.rtt = videoNetworkQualityInfo.rtt;
                    chuangNetworkSpeedQuality.rttVar = videoNetworkQualityInfo.rttVar;
                    chuangNetworkSpeedQuality.speedTestState = ChuangNetworkSpeedTestState.getNetworkSpeedTestState(videoNetworkQualityInfo.state);
                    if (testType == NetworkSpeedTestType.UP_LINK) {
                        mEventHandler.onNetworkSpeedTestQualityUpdate(chuangNetworkSpeedQuality, ChuangNetworkSpeedTestType.UP_LINK);
                    } else if (testType == NetworkSpeedTestType.DOWN_LINK) {
                        mEventHandler.onNetworkSpeedTestQualityUpdate(chuangNetworkSpeedQuality, ChuangNetworkSpeedTestType.DOWN_LINK);

                    }
                }
            }

            @Override
            public void onSpeedTestFinished() {

            }
        });
        return 0;
    }

    /**
     * 停止网络测速
     */
    @Override
    public void stopNetworkSpeedTest() {
        LiveVideoRoomJNI.stopNetworkSpeedTest();

    }

    @Override
    public void setExternalCaptureVideoFlip(String streamId, int mode) {

        // The mode is passed to the engine as given.
        liveSdk.setVideoFlip(streamId, mode);
    }

    private void cameraResume() {
        if (surfaceViewCameraCapture != null) {
            surfaceViewCameraCapture.start();
        }
    }

    private void cameraPause() {
        if (surfaceViewCameraCapture != null) {
            surfaceViewCameraCapture.release();

        }
    }

    /**
     * The frame callback is detached before release, and the field is cleared so that
     * setPreviewCanvas builds a new capture.
     */
    private void cameraCapturePause() {
        if (surfaceViewCameraCapture != null) {
            surfaceViewCameraCapture.setFrameCallback(null);
            surfaceViewCameraCapture.release();
            surfaceViewCameraCapture = null;
        }
    }

    /**
     * Installs every engine callback; loginRoom calls it on each login, replacing those set
     * before.
     */
    private void setCallbackListener() {
        // Banned and disconnect map to DISCONNECTED with their own codes, and reconnect maps to
        // CONNECTED with CHUANG_ROOM_RECONNECTED.
        liveSdk.setSdkCallback(new SessionStateCallback() {
            @Override
            public void onBanned() {

                if (mEventHandler != null) {
                    currentConnectState = ChuangRoomState.DISCONNECTED;
                    mEventHandler.onRoomStateUpdate(RtcConstants.roomId, ChuangRoomState.DISCONNECTED, ChuangLiveVideoError.CHUANG_LOGIN_FAILED_BANNED);

                }


            }

            @Override
            public void onDisconnect() {
                if (mEventHandler != null) {
                    currentConnectState = ChuangRoomState.DISCONNECTED;
                    mEventHandler.onRoomStateUpdate(RtcConstants.roomId, ChuangRoomState.DISCONNECTED, ChuangLiveVideoError.CHUANG_ROOM_DISCONNECTED_BAD_NETWORK);

                }

            }

            @Override
            public void onReconnect() {
                if (mEventHandler != null) {
                    currentConnectState = ChuangRoomState.CONNECTED;
                    mEventHandler.onRoomStateUpdate(RtcConstants.roomId, ChuangRoomState.CONNECTED, ChuangLiveVideoError.CHUANG_ROOM_RECONNECTED);

                }

            }
        });

        // Audio route and network type changes are forwarded; the network type is mapped through
        // ChuangNetworkType.getNetworkType.
        liveSdk.setCustomCallback(new ChannelStateCallback() {
            @Override
            public void onDeviceEvent(int audioRoute) {
                if (mEventHandler != null) {
                    mEventHandler.onAudioRouteChanged(audioRoute);
                }

            }

            @Override
            public void onNetworkTypeChanged(int networkType) {
                if (mEventHandler != null) {
                    mEventHandler.onNetworkTypeChanged(ChuangNetworkType.getNetworkType(networkType));
                }

            }
        });
        liveSdk.setRoomCallback(new StreamListCallback() {

            // On success with a handler set, isLogin and CONNECTED are set and the streams already
            // in the room are reported as ADD. Without a handler nothing changes, not even
            // isLogin.
            @Override
            public void onLoginCompletion(int err, LiveStreamInfo[] streams) {
                if (streams!= null){
                    infoLength = streams.length;
                }

                Logging.i(TAG, "onLoginCompletion:" + (streams == null ? 0 : streams.length));

                if (mEventHandler != null) {
                    if (err == 0) {
                        isLogin = true;
                        currentConnectState = ChuangRoomState.CONNECTED;
                        mEventHandler.onRoomStateUpdate(RtcConstants.roomId, ChuangRoomState.CONNECTED, err);
                        streamUpdateCallback(ChuangStreamUpdateType.ADD, streams);
                    } else {
                        currentConnectState = ChuangRoomState.DISCONNECTED;
                        mEventHandler.onRoomStateUpdate(RtcConstants.roomId, ChuangRoomState.DISCONNECTED, err);
                    }
                }
            }

            @Override
            public void onLogoutCompletion(int errno) {
                // Always reports code 0, whatever errno the engine gives.
                Logging.i(TAG, "onLogoutCompletion:" + 0);
                if (mEventHandler != null) {
                    isLogin = false;
                    currentConnectState = ChuangRoomState.DISCONNECTED;
                    mEventHandler.onRoomStateUpdate(RtcConstants.roomId, ChuangRoomState.DISCONNECTED, 0);
                }

            }


        });
        liveSdk.setStreamCallback(new StreamEventCallback() {

            @Override
            public void onPublishStreamResult(String streamID, int err) {
                Logging.i(TAG, "onPublishStreamResult:" + err + "Stream:" + streamID);
                if (mEventHandler != null) {

                    // Success also resets the MAIN publish flip to unmirrored before the state is
                    // reported.
                    if (err == 0) {
                        isPublish = true;
                        liveSdk.setPublishFlip(ChuangPublishChannel.MAIN, ChuangVideoMirrorMode.MIRROR_DISABLE.value());
                        mEventHandler.onPublishStreamStateUpdate(streamID, ChuangPublishState.PUBLISH_CONNECTED, err);
                    } else {
                        mEventHandler.onPublishStreamStateUpdate(streamID, ChuangPublishState.PUIBLISH_DISCONNECTED, err);

                    }
                }
            }

            // A dropped publish is reported as CONNECTING with the engine's code, and recovery as
            // CONNECTED with CHUANG_PUBLISH_STREAM_RECONNECTED.
            @Override
            public void onPublishStreamDisconnect(String streamID, int err) {

                Logging.i(TAG, "onPublishStreamDisconnect:" + err + "Stream:" + streamID);
                if (mEventHandler != null) {
                    mEventHandler.onPublishStreamStateUpdate(streamID, ChuangPublishState.PUBLISH_CONNECTING, err);
                }
            }

            @Override
            public void onPublishStreamReconnect(String streamID) {
                Logging.i(TAG, "onPublishStreamReconnect: StreamId:" + streamID);
                if (mEventHandler != null) {
                    mEventHandler.onPublishStreamStateUpdate(streamID, ChuangPublishState.PUBLISH_CONNECTED, ChuangLiveVideoError.CHUANG_PUBLISH_STREAM_RECONNECTED);
                }
            }

            // Copies the status into the shared publish quality object; its streamId comes from
            // the status, not from the callback's streamID.
            @Override
            public void onPublishStreamStatus(String streamID, StreamStatus status) {
                if (mEventHandler != null) {
                    publishStreamQuality.audioBitrateKbps = status.audioBitrateKbps;
                    publishStreamQuality.videoBitrateKbps = status.videoBitrateKbps;
                    publishStreamQuality.downloadBytes = status.downloadBytes;
                    publishStreamQuality.uploadBytes = status.uploadBytes;
                    publishStreamQuality.downloadSpeed = status.downLoadSpeedKB;
                    publishStreamQuality.uploadSpeed = status.uploadSpeedKB;
                    publishStreamQuality.packetLostRate = status.networkLost;
                    publishStreamQuality.videoFps = status.videoFps;
                    publishStreamQuality.streamId = status.streamID;
                    publishStreamQuality.rtt = status.delay;
                    mEventHandler.onPublishStreamQualityUpdate(streamID, publishStreamQuality);
                }
            }

            @Override
            public void onPublishStreamStopped(String streamID, int err) {
                // Stopping is always reported as DISCONNECTED with code 0.
                Logging.i(TAG, "onPublishStreamStopped streamId:" + streamID + " code:0");
                if (mEventHandler != null) {
                    mEventHandler.onPublishStreamStateUpdate(streamID, ChuangPublishState.PUIBLISH_DISCONNECTED, 0);
                }
            }

            @Override
            public void onStreamSizeChanged(String streamID, int width, int height) {
                Logging.i(TAG, "onPublishStreamVideoSizeChanged streamId:" + streamID + " width: " + width + "  height: " + height);
                if (mEventHandler != null) {
                    mEventHandler.onPublishStreamVideoSizeChanged(streamID, width, height);
                }
            }

            // Only logged.
            @Override
            public void onPublishNotify(String streamID, int value1, int value2) {
                Logging.i(TAG, "onPublishNotify streamId:" + streamID + " " + value1 + " " + value2);
            }
        });
        liveSdk.setNetworkCallback(new ExtendedRoomEventCallback() {
            @Override
            public void onFirstVideoFrame(String streamID) {

                Logging.i(TAG, "onPlayStreamFirstVideo streamId:" + streamID);
                if (mEventHandler != null) {
                    mEventHandler.onPlayStreamFirstVideo(streamID);
                }
            }

            @Override
            public void onFirstAudioFrame(String streamID) {
                Logging.i(TAG, "onPlayStreamFirstAudio streamId:" + streamID);
                if (mEventHandler != null) {
                    mEventHandler.onPlayStreamFirstAudio(streamID);
                }
            }

            // A play result of 0 maps to PLAY_CONNECTED; any other code maps to PLAY_DISCONNECTED
            // with that code.
            @Override
            public void onPlayStreamResult(String streamID, int err) {
                Logging.i(TAG, "onPlayStreamResult streamId:" + streamID + " code " + err);
                if (mEventHandler != null) {
                    if (err == 0) {
                        mEventHandler.onPlayStreamStateUpdate(streamID, ChuangPlayState.PLAY_CONNECTED, err);
                    } else {
                        mEventHandler.onPlayStreamStateUpdate(streamID, ChuangPlayState.PLAY_DISCONNECTED, err);

                    }


                }


            }

            // Remote loss and rtt go on the play object, and the remaining stats go into the
            // shared publish quality object, which is then attached to it.
            @Override
            public void onPlayStreamStatus(String streamID, StreamStatus status) {
                if (mEventHandler != null) {

                    playStreamQuality.publisherLPacketLostRate = status.remoteLoss;
                    playStreamQuality.publisherRtt = status.remoteRtt;

                    publishStreamQuality.audioBitrateKbps = status.audioBitrateKbps;
                    publishStreamQuality.videoBitrateKbps = status.videoBitrateKbps;
                    publishStreamQuality.downloadBytes = status.downloadBytes;
                    publishStreamQuality.uploadBytes = status.uploadBytes;
                    publishStreamQuality.downloadSpeed = status.downLoadSpeedKB;
                    publishStreamQuality.uploadSpeed = status.uploadSpeedKB;
                    publishStreamQuality.packetLostRate = status.networkLost;
                    publishStreamQuality.videoFps = status.videoFps;
                    publishStreamQuality.streamId = status.streamID;
                    publishStreamQuality.rtt = status.delay;
                    playStreamQuality.publishStreamQuality = publishStreamQuality;

                    mEventHandler.onPlayStreamQualityUpdate(streamID, playStreamQuality);
                }
            }

            @Override
            public void onStreamListUpdate(int add, LiveStreamInfo[] streams) {
                // The add value is mapped to an update type; only DELETE removes streams from the
                // room list.
                streamUpdateCallback(ChuangStreamUpdateType.getStreamUpdateType(add), streams);

            }

            // The state and event numbers are mapped to enums before forwarding.
            @Override
            public void onRemoteMuteStateChanged(String streamID, int state) {
                Logging.d(TAG, "onPlayStreamStateChanged " + streamID + "  " + ChuangStreamState.getStreamState(state));
                if (mEventHandler != null) {
                    mEventHandler.onPlayStreamStateChanged(streamID, ChuangStreamState.getStreamState(state));
                }
            }

            @Override
            public void onUserNetworkChanged(String streamID, int event) {
                Logging.d(TAG, "onPlayStreamEvent " + streamID + "  " + ChuangPlayStreamEvent.getPlayStreamEvent(event));
                if (mEventHandler != null) {
                    mEventHandler.onPlayStreamEvent(streamID, ChuangPlayStreamEvent.getPlayStreamEvent(event));
                }

            }

            @Override
            public void onVideoSizeChanged(String streamID, int width, int height) {
                Logging.d(TAG, "onPlayStreamVideoSizeChanged streamId " + streamID + " width " + width + "  height " + height);
                if (mEventHandler != null) {
                    mEventHandler.onPlayStreamVideoSizeChanged(streamID, width, height);
                }
            }

            // While mixing, the first mix entry with this stream id takes the new rotation and the
            // whole mix config is sent again; other entries are unchanged.
            @Override
            public void onVideoRotationChanged(String streamID, int degrees) {
                Logging.d(TAG, "onPlayStreamVideoRotationChanged streamId " + streamID + " rotation " + ChuangStreamRotation.getStreamRotation(degrees));
                if (isStartMixStream && mixConfig != null) {
                    ChuangMixStreamInfo[] mixStreams = mixConfig.mixStreams;
                    for (int i = 0; i < mixStreams.length; i++) {
                        if (mixStreams[i].streamId.equals(streamID)) {
                            mixStreams[i].rotation = ChuangStreamRotation.getStreamRotation(degrees);
                            break;
                        }
                    }
                    updateMixStreamConfig(mixConfig);
                }

                if (mEventHandler != null) {
                    mEventHandler.onPlayStreamVideoRotationChanged(streamID, ChuangStreamRotation.getStreamRotation(degrees));
                }
            }

            @Override
            public void onPlayStreamMessage(String streamID, String message) {
                Logging.d(TAG, "onPlayStreamReceiveMessage: " + streamID + " message: " + message);
                if (mEventHandler != null) {
                    mEventHandler.onReceiveStreamAttchedMessage(streamID, message);
                }
            }

            // Stop is always reported as DISCONNECTED with code 0; a disconnect reports CONNECTING
            // with the code, and a reconnect reports CONNECTED with
            // CHUANG_PLAY_STREAM_RECONNECTED.
            @Override
            public void onPlayStreamStopped(String streamID, int code) {
                Logging.d(TAG, "onPlayStreamStopped: " + streamID + " code: " + 0);
                if (mEventHandler != null) {
                    mEventHandler.onPlayStreamStateUpdate(streamID, ChuangPlayState.PLAY_DISCONNECTED, 0);
                }
            }

            @Override
            public void onPlayStreamDisconnect(String streamID, int code) {
                Logging.d(TAG, "onPlayStreamStateUpdate: " + streamID + " PlayState: " + ChuangPlayState.PLAY_CONNECTING + "  errorCode: " + code);

                if (mEventHandler != null) {
                    mEventHandler.onPlayStreamStateUpdate(streamID, ChuangPlayState.PLAY_CONNECTING, code);

                }

            }

            @Override
            public void onPlayStreamReconnect(String streamID) {
                Logging.d(TAG, "onPlayStreamStateUpdate: " + streamID + " PlayState: " + ChuangPlayState.PLAY_CONNECTED + " 12026");
                if (mEventHandler != null) {
                    mEventHandler.onPlayStreamStateUpdate(streamID, ChuangPlayState.PLAY_CONNECTED, ChuangLiveVideoError.CHUANG_PLAY_STREAM_RECONNECTED);
                }
            }
        });
        // Each remote update builds a new array of new level objects, in the order the manager
        // gives them.
        videoSoundLevelManager.setCallback(new SoundLevelCallback() {

            @Override
            public void onPlaySoundLevelUpdate(LiveVideoSoundLevelInfo[] videoSoundLevelInfos) {

                if (mEventHandler != null) {
                    ChuangSoundLevel[] soundLevels = new ChuangSoundLevel[videoSoundLevelInfos.length];
                    for (int i = 0; i < videoSoundLevelInfos.length; i++) {
                        ChuangSoundLevel chuangSoundLevel = new ChuangSoundLevel();
                        chuangSoundLevel.streamID = videoSoundLevelInfos[i].streamID;
                        chuangSoundLevel.vad = videoSoundLevelInfos[i].vad;
                        chuangSoundLevel.soundLevel = videoSoundLevelInfos[i].soundLevel;
                        soundLevels[i] = chuangSoundLevel;
                        Logging.i(TAG, "onSoundLevelUpdate: " + videoSoundLevelInfos[i].streamID);
                    }
                    mEventHandler.onRemoteSoundLevelUpdate(soundLevels);
                }
            }

            @Override
            public void onCaptureSoundLevelUpdate(LiveVideoSoundLevelInfo videoSoundLevelInfo) {
                if (mEventHandler != null) {
                    ChuangSoundLevel chuangSoundLevel = new ChuangSoundLevel();
                    chuangSoundLevel.soundLevel = videoSoundLevelInfo.soundLevel;
                    chuangSoundLevel.streamID = videoSoundLevelInfo.streamID;
                    chuangSoundLevel.vad = videoSoundLevelInfo.vad;
                    mEventHandler.onCaptureSoundLevelUpdate(chuangSoundLevel);
                }
            }
        });

        // Default mix callback; startMixStream replaces it with one that reports to its own
        // callback instead. On success it reads the mixConfig field, set by startMixStream, to
        // re-send the mix with the current local rotation.
        liveStreamMixer.setMixStreamCallback(new ErrorCallback() {

            @Override
            public void onError(int err) {

                if (mEventHandler != null) {
                    mEventHandler.onMixStreamResult(err);
                }
                if (err == 0) {
                    isStartMixStream = true;
                    mixConfig.mixStreams[0].rotation = ChuangStreamRotation.getStreamRotation(videoRotation);
                    updateMixStreamConfig(mixConfig);
                }
                Logging.d(TAG, "onMixStreamResult code " + err + "rotation " + videoRotation);
            }
        });
    }

    /**
     * Re-sends the full config through startMixStream with srcRect and rotation as currently
     * stored; callers ignore the result.
     */
    private boolean updateMixStreamConfig(ChuangMixStreamConfig mixStreamConfig) {
        return liveStreamMixer.startMixStream(getMixConfig(mixStreamConfig));
    }

    /**
     * The background image and watermark are copied only when set. Each entry's srcRect, dstRect
     * and sizes are copied as they are, while renderMode and rotation are turned into their int
     * values.
     */
    private LiveVideoStreamMixConfig getMixConfig(ChuangMixStreamConfig config) {
        LiveVideoStreamMixConfig mixConfig = new LiveVideoStreamMixConfig();
        mixConfig.videoBitrateKbps = config.videoBitrateKbps;
        mixConfig.height = config.height;
        mixConfig.width = config.width;
        mixConfig.rtmpAddress = config.target;
        if (!TextUtils.isEmpty(config.backgroundImage)) {
            mixConfig.backgroundImage = config.backgroundImage;
        }
        if (config.mixStreamWatermark != null) {
            LiveVideoStreamMixWatermark liveVideoStreamMixWatermark = new LiveVideoStreamMixWatermark();
            liveVideoStreamMixWatermark.image = config.mixStreamWatermark.image;
            liveVideoStreamMixWatermark.top = config.mixStreamWatermark.top;
            liveVideoStreamMixWatermark.bottom = config.mixStreamWatermark.bottom;
            liveVideoStreamMixWatermark.left = config.mixStreamWatermark.left;
            liveVideoStreamMixWatermark.right = config.mixStreamWatermark.right;
            mixConfig.watermark = liveVideoStreamMixWatermark;
        }
        mixConfig.noticeStream = config.noticeStream;
        ChuangMixStreamInfo[] mixStreams = config.mixStreams;
        LiveVideoStreamMixInfo[] liveVideoStreamMixInfos = new LiveVideoStreamMixInfo[mixStreams.length];
        for (int i = 0; i < mixStreams.length; i++) {
            LiveVideoStreamMixInfo liveVideoStreamMixInfo = new LiveVideoStreamMixInfo();
            liveVideoStreamMixInfo.fillMode = mixStreams[i].renderMode.value();
            liveVideoStreamMixInfo.streamID = mixStreams[i].streamId;
            liveVideoStreamMixInfo.dstRect = mixStreams[i].dstRect;
            liveVideoStreamMixInfo.srcRect = mixStreams[i].srcRect;
            liveVideoStreamMixInfo.width = mixStreams[i].width;
            liveVideoStreamMixInfo.height = mixStreams[i].height;
            liveVideoStreamMixInfo.rotation = mixStreams[i].rotation.value();
            liveVideoStreamMixInfo.zlevel = mixStreams[i].zlevel;
            liveVideoStreamMixInfos[i] = liveVideoStreamMixInfo;
        }
        mixConfig.mixStreams = liveVideoStreamMixInfos;
        return mixConfig;

    }

    /**
     * Rounds each sensor angle to 0, 90, 180 or 270 and acts once per change: it stores the angle,
     * picks videoRotation for the camera in use, updates the publish flip and, while mixing, the
     * first mix entry.
     */
    private int screenListener() {
        mOrientationListener = new OrientationEventListener(application,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int rotation) {
                // Flat device positions report ORIENTATION_UNKNOWN and leave everything as it was.
                if (rotation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest multiple of 90: 44 gives 0, 46 gives 90, and 350 gives
                // 360, which the modulo below turns into 0.
                rotation = (rotation + 45) / 90 * 90;

                rotation = rotation % 360;
                // After rounding and the modulo only 0, 90, 180 and 270 can arrive, so the default
                // branch is never taken.
                switch (rotation) {
                    case 0:
                        // At 0, videoRotation is 0 for either camera.
                        if (currentOrientation != 0) {
                            currentOrientation = 0;
                            videoRotation = ChuangStreamRotation.ROTATION_0.value();
                            // At 0 only isUpsideDown changes; the publish flip is not reapplied in this
                            // case.
                            isUpsideDown = false;
                            if (isStartMixStream && mixConfig != null) {
                                mixConfig.mixStreams[0].rotation = ChuangStreamRotation.getStreamRotation(videoRotation);
                                updateMixStreamConfig(mixConfig);
                            }
                            Logging.d(TAG, "screenListener Rotation " + videoRotation);
                        }

                        break;
                    case 90:
                        if (currentOrientation != 90) {
                            currentOrientation = 90;
                            isUpsideDown = false;
                            // Without a capture only currentOrientation and isUpsideDown change,
                            // so videoRotation keeps its previous value.
                            if (surfaceViewCameraCapture != null) {
                                setVideoFlipOfScreenListener(surfaceViewCameraCapture.isFrontCamera());
                                if (surfaceViewCameraCapture.isFrontCamera()) {
                                    // The flip is set just above, so while publishing a front
                                    // camera at 90 gets MIRROR_DISABLE and therefore rotation 270;
                                    // a back camera gets 90.
                                    if ((currentPublishVideoFlip != null && currentPublishVideoFlip != ChuangVideoMirrorMode.MIRROR_ENABLE)) {
                                        videoRotation = ChuangStreamRotation.ROTATION_270.value();
                                    } else {
                                        videoRotation = ChuangStreamRotation.ROTATION_90.value();
                                    }
                                } else {
                                    videoRotation = ChuangStreamRotation.ROTATION_90.value();
                                }
                            }
                            // Only the first mix entry's rotation is updated before the mix is
                            // re-sent.
                            if (isStartMixStream && mixConfig != null) {
                                mixConfig.mixStreams[0].rotation = ChuangStreamRotation.getStreamRotation(videoRotation);
                                updateMixStreamConfig(mixConfig);
                            }
                            Logging.d(TAG, "screenListener Rotation " + videoRotation);
                        }
                        break;
                    case 180:
                        if (currentOrientation != 180) {
                            currentOrientation = 180;
                            videoRotation = ChuangStreamRotation.ROTATION_180.value();
                            // isUpsideDown is true only upside down. It must be set before
                            // setVideoFlipOfScreenListener, which reads it.
                            isUpsideDown = true;
                            // Upside down, a publishing back camera is unmirrored and a front
                            // camera mirrored; videoRotation is 180 for both.
                            if (surfaceViewCameraCapture != null) {
                                setVideoFlipOfScreenListener(surfaceViewCameraCapture.isFrontCamera());
                            }

                            if (isStartMixStream && mixConfig != null) {
                                mixConfig.mixStreams[0].rotation = ChuangStreamRotation.getStreamRotation(videoRotation);
                                updateMixStreamConfig(mixConfig);
                            }
                            Logging.d(TAG, "screenListener Rotation " + videoRotation);
                        }
                        break;
                    case 270:
                        if (currentOrientation != 270) {
                            currentOrientation = 270;
                            isUpsideDown = false;
                            if (surfaceViewCameraCapture != null) {
                                setVideoFlipOfScreenListener(surfaceViewCameraCapture.isFrontCamera());
                                // The mirror image of case 90: while publishing, a front camera
                                // gets rotation 90 and a back camera 270.
                                if (surfaceViewCameraCapture.isFrontCamera()) {
                                    if ((currentPublishVideoFlip != null && currentPublishVideoFlip != ChuangVideoMirrorMode.MIRROR_ENABLE)) {
                                        videoRotation = ChuangStreamRotation.ROTATION_90.value();
                                    } else {
                                        videoRotation = ChuangStreamRotation.ROTATION_270.value();
                                    }
                                } else {
                                    videoRotation = ChuangStreamRotation.ROTATION_270.value();
                                }
                            }

                            if (isStartMixStream && mixConfig != null) {
                                mixConfig.mixStreams[0].rotation = ChuangStreamRotation.getStreamRotation(videoRotation);
                                updateMixStreamConfig(mixConfig);
                            }
                            Logging.d(TAG, "screenListener Rotation " + videoRotation);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Sensor events start only after enable; the returned value is the rotation at that
        // moment, before any event.
        mOrientationListener.enable();
        return videoRotation;
    }

    /**
     * Last publish flip chosen by setVideoFlipOfScreenListener, starting unmirrored; cases 90 and
     * 270 read it to choose a front camera's rotation.
     */
    private ChuangVideoMirrorMode currentPublishVideoFlip = ChuangVideoMirrorMode.MIRROR_DISABLE;

    /**
     * Acts only while publishing. When not upside down, a front camera is unmirrored and a back
     * camera mirrored; upside down, a back camera is unmirrored and a front camera mirrored.
     * isUpsideDown must be set before the call.
     */
    private void setVideoFlipOfScreenListener(boolean front) {
        if (isPublish) {
            // Each branch records the flip it set, so the rotation choice reads the same value the
            // engine received.
            if (isUpsideDown) {
                if (!front) {
                    liveSdk.setPublishFlip(ChuangPublishChannel.MAIN, ChuangVideoMirrorMode.MIRROR_DISABLE.value());
                    currentPublishVideoFlip = ChuangVideoMirrorMode.MIRROR_DISABLE;
                    return;
                }
            } else if (front) {
                liveSdk.setPublishFlip(ChuangPublishChannel.MAIN, ChuangVideoMirrorMode.MIRROR_DISABLE.value());
                currentPublishVideoFlip = ChuangVideoMirrorMode.MIRROR_DISABLE;
                return;
            }
            liveSdk.setPublishFlip(ChuangPublishChannel.MAIN, ChuangVideoMirrorMode.MIRROR_ENABLE.value());
            currentPublishVideoFlip = ChuangVideoMirrorMode.MIRROR_ENABLE;

        }


    }

    private OrientationEventListener mOrientationListener;

    /**
     * 获取mix区域
     */
    private int[] getMaxSize(int dstWidth, int dstHeight, int width, int height) {
        // Searches even trims, k1 from the width and k2 from the height, smallest k1 first, for
        // the first pair whose remaining size has the dst aspect ratio, compared by
        // cross-multiplying. For 640x480 into 320x180, k1=0 needs 480-k2=360, found at k2=120,
        // giving 640x360.
        for (int k1 = 0; k1 < width; k1++) {
            // The bump on odd values plus the loop's own increment visit only even values: 0, 2, 4
            // and so on.
            if (k1 % 2 != 0) {
                k1++;
            }
            for (int k2 = 0; k2 < height; k2++) {
                if (k2 % 2 != 0) {
                    k2++;
                }
                //Finding the optimal crop area
                if ((width - k1) * dstHeight == (height - k2) * dstWidth) {
                    int newWidth = (width - k1);
                    int newHeight = (height - k2);

                    return new int[]{newWidth, newHeight};
                }
            }
        }
        Logging.d(TAG, "mixVideo Cut the video newWidth " + 0 + " newHeight " + 0);

        // No match returns 0x0. For example, a 5x4 stream into a square rect finds no even trim
        // pair, so srcRect becomes an empty rect at the center.
        return new int[]{0, 0};
    }

    /**
     * Converts the engine's stream infos and reports the batch. ADD or any other type appends to
     * the room list without checking for duplicates; DELETE appends and then removes every entry
     * with that id, the new one included. Nothing is reported for an empty batch.
     */
    private void streamUpdateCallback(ChuangStreamUpdateType updateType, LiveStreamInfo[] info) {
        updateStreamInfoList.clear();
        for (int i = 0; i < info.length; i++) {
            ChuangStreamInfo streamInfo = new ChuangStreamInfo();
            streamInfo.width = info[i].width;
            streamInfo.height = info[i].height;
            streamInfo.streamId = info[i].streamID;
            streamInfo.userId = info[i].uid;
            streamInfo.streamMode = ChuangStreamMode.getStreamMode(info[i].streamState);
            streamInfo.streamType = ChuangStreamType.getStreamType(info[i].streamType);
            updateStreamInfoList.add(streamInfo);
            allStreamInfoList.add(streamInfo);
            if (updateType == ChuangStreamUpdateType.DELETE) {
                for (int j = allStreamInfoList.size() - 1; j >= 0; j--) {
                    if (allStreamInfoList.get(j).streamId.equals(info[i].streamID)) {
                        allStreamInfoList.remove(j);
                    }
                }

            }

            Logging.d(TAG, "add or remove streamInfo : " + streamInfo.streamId + "   " + updateType);
        }
        // The handler gets the reused updateStreamInfoList object itself.
        if (updateStreamInfoList != null && updateStreamInfoList.size() != 0 && mEventHandler != null) {
            mEventHandler.onRoomStreamUpdate(RtcConstants.roomId, updateType, updateStreamInfoList);
        }
    }

    /**
     * 校验此流是否存在
     */
    private boolean isContainsRemoteStreamId(String streamId) {
        // Linear search by stream id over the room list.
        boolean isContainsStream = false;
        for (int i = 0; i < allStreamInfoList.size(); i++) {
            if (allStreamInfoList.get(i).streamId.equals(streamId)) {
                isContainsStream = true;
                break;
            }

        }
        return isContainsStream;
    }


    /**
     * Counts the occurrences of flagStr in wholeStr, adding them to counter
     *
     * @param wholeStr string to search
     * @param flagStr  string to count
     * @return the accumulated counter
     */
    public int countStr(String wholeStr, String flagStr) {
        // Counts recursively: each occurrence found adds 1 to counter and recurses on the text
        // after it, and the result is counter, including anything left from earlier calls.
        // "//h/a/s" with counter at 0 returns 4; with counter already at 4 it returns 8. A string
        // without flagStr returns 0 and leaves counter unchanged.
        if (wholeStr.indexOf(flagStr) == -1) {
            return 0;
        }
        if (wholeStr.indexOf(flagStr) != -1) {
            counter++;
            countStr(wholeStr.substring(wholeStr.indexOf(flagStr) + flagStr.length()), flagStr);
            return counter;
        }
        return 0;
    }

    @Override
    public void setAudioRenderRoute(boolean isSpeakerphone) {
        // Passed straight to the engine.
        liveSdk.setSpeakerphone(isSpeakerphone);
    }


    /**
     * Installed by setPreviewCanvas. onStart returns true while frames come from the camera
     * callback, and stop, traffic-control and key-frame requests are ignored.
     */
    private final class NoOpVideoCaptureHandler implements ILiveVideoCustomVideoCaptureHandler {
        @Override
        public boolean onStart(int channel) {
            return true;
        }

        @Override
        public void onStop(int channel) {

        }

        @Override
        public void onEncodedDataTrafficControl(VideoTrafficControlInfo info, int channel) {

        }

        @Override
        public void onRequestKeyFrame(int channel) {

        }
    }
}
