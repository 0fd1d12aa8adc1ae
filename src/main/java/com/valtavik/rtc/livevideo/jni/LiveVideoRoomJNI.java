/*
 * Bridges the app and a native audio/video engine: static methods check arguments and login state,
 * update Java-side caches, then post the matching native call to nativeExecutor. Events come back
 * as a combined integer code plus JSON text through onNativeMessage. It parses them into
 * NativeMessageInfo and, on nativeExecutor, routes them by application bits to the publisher,
 * viewer, room or device handlers, which invoke the listeners stored in CallbackRegistry. Shared
 * state is the login flags and room id, publishStreams and published (guarded by lock),
 * playStreams (touched only inside executor tasks), the per-channel audio-record flags, and the
 * two config managers that restart paths read to rebuild a stream. Callers must run initSDK, then
 * loginRoom, and wait for a login-success room message before publishing or playing.
 */
package com.valtavik.rtc.livevideo.jni;

import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.TextureView;

import com.valtavik.rtc.IChuangPlayerTakeSnapshotCallback;
import com.valtavik.rtc.IChuangPublisherTakeSnapshotCallback;
import com.valtavik.rtc.config.ChuangPublishConfig;
import com.valtavik.rtc.config.PublishConfigManager;
import com.valtavik.rtc.constants.ChuangLiveVideoError;
import com.valtavik.rtc.entity.ChuangAudioConfig;
import com.valtavik.rtc.entity.ChuangCustomVideoCaptureConfig;
import com.valtavik.rtc.entity.ChuangVideoConfig;
import com.valtavik.rtc.entity.ChuangVideoEncodedFrameParam;
import com.valtavik.rtc.entity.ChuangVideoFrameParam;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.livevideo.audio.AudioSourceRegistry;
import com.valtavik.rtc.livevideo.audio.ILiveVideoAudioMixingHandler;
import com.valtavik.rtc.livevideo.audio.ILiveVideoCustomAudioCaptureSource;
import com.valtavik.rtc.livevideo.callback.ChannelStateCallback;
import com.valtavik.rtc.livevideo.callback.ExtendedRoomEventCallback;
import com.valtavik.rtc.livevideo.callback.ILiveVideoCustomVideoCaptureHandler;
import com.valtavik.rtc.livevideo.callback.NetworkSpeedTestCallback;
import com.valtavik.rtc.livevideo.callback.ReadyCallback;
import com.valtavik.rtc.livevideo.callback.RoomEventCallback;
import com.valtavik.rtc.livevideo.callback.SessionStateCallback;
import com.valtavik.rtc.livevideo.callback.SoundLevelCallback;
import com.valtavik.rtc.livevideo.callback.StreamEventCallback;
import com.valtavik.rtc.livevideo.callback.StreamListCallback;
import com.valtavik.rtc.livevideo.common.JsonUtil;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.config.LiveRoomUserStreamConfig;
import com.valtavik.rtc.livevideo.config.LiveRoomVideoConfig;
import com.valtavik.rtc.livevideo.config.LiveVideoAudioRecordConfig;
import com.valtavik.rtc.livevideo.config.LiveVideoAudioRenderConfig;
import com.valtavik.rtc.livevideo.config.LiveVideoNetworkSpeedTestConfig;
import com.valtavik.rtc.livevideo.config.LiveVideoPlayConfig;
import com.valtavik.rtc.livevideo.config.LiveVideoRenderConfig;
import com.valtavik.rtc.livevideo.config.StreamConfigManager;
import com.valtavik.rtc.livevideo.constants.AudioRecordType;
import com.valtavik.rtc.livevideo.constants.LiveVideoError;
import com.valtavik.rtc.livevideo.constants.UserRole;
import com.valtavik.rtc.livevideo.thread.BackgroundRunner;
import com.valtavik.rtc.livevideo.message.LiveVideoMessage;
import com.valtavik.rtc.livevideo.message.LiveVideoNotifyMessage;
import com.valtavik.rtc.livevideo.message.MessageDispatcher;
import com.valtavik.rtc.livevideo.message.NativeMessageInfo;
import com.valtavik.rtc.livevideo.stream.LiveStreamInfo;
import com.valtavik.rtc.livevideo.stream.PlayStreamEntry;
import com.valtavik.rtc.livevideo.stream.StreamListParser;
import com.valtavik.rtc.livevideo.stream.StreamStatus;
import com.valtavik.rtc.livevideo.stream.StreamStatusParser;
import com.valtavik.rtc.livevideo.video.ILiveVideoCustomVideoCaptureSource;
import com.valtavik.rtc.livevideo.video.ILiveVideoCustomVideoRender;
import com.valtavik.rtc.livevideo.video.VideoMediaEngine;
import com.valtavik.rtc.livevideo.video.codec.HardwareVideoEncoderFactory;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class acts as one process-wide bridge; callers never create
 * instances, and all state below is shared by every caller.
 */
public class LiveVideoRoomJNI {
	// 先加载native库，再初始化其余静态成员
	static {
		// If loading fails, class initialization throws UnsatisfiedLinkError, and every later use
		// of the class fails as well.
		System.loadLibrary("ChuangRtcKit");
	}

	static final String TAG = LiveVideoRoomJNI.class.getSimpleName();

	/**
	 * Sizes the per-channel recording flag arrays and bounds the logout loop that turns off audio
	 * mixing. Which channel numbers are accepted is decided separately, by isValidPublishChannel
	 * through ChuangPublishChannel.
	 */
	public static final int CHANNEL_COUNT = 16;

	/**
	 * Upper bound on the length of a publish stream id, checked before the character pattern; a
	 * 256-character id is refused with false and no log line. Play stream ids have no length
	 * check.
	 */
	private static final int MAX_STREAM_ID_LENGTH = 255;

	/**
	 * Per-stream play settings keyed by stream id: mute flags, fill and flip modes, view and
	 * remote mute state. startPlayStreamInRoom and restartPlayStream read the stored
	 * LiveVideoPlayConfig back from here to hand to native.
	 */
	private static final StreamConfigManager playConfigs = new StreamConfigManager();
	/**
	 * Per-channel publish settings (stream id, push address, video and audio config, flip, buffer
	 * type, audio-only). startPublishStream looks the ChuangPublishConfig up by channel and
	 * restartPublishStream by stream id.
	 */
	static final PublishConfigManager publishConfigs = new PublishConfigManager();

	/**
	 * SDK初始化状态 true:已初始化, false:未初始化
	 */
	private static boolean sdkInitialized = false;

	/**
	 * Monitor for publishStreams and published. handlePublishMessage holds it for all of its
	 * handling, including the one-second sleep in restartPublishStream.
	 */
	private static final Object lock = new Object();

	/**
	 * Streams the app asked to play, keyed by stream id. This map is read and written only inside
	 * tasks run on nativeExecutor, with no lock, so any new access should also be made from a
	 * posted task.
	 */
	private static Map<String, PlayStreamEntry> playStreams = new HashMap<>();
	/**
	 * Publish state per stream id: TRUE after a start request, FALSE after a stop. Entries are
	 * never removed here, so a stopped id maps to FALSE while an id that was never started maps to
	 * null. Guarded by lock.
	 */
	private static Map<String, Boolean> publishStreams = new HashMap<>();

	/**
	 * Written only while lock is held, by handlePublishStatus and stopPublishStreamInternal.
	 */
	private static boolean published = false;

	/**
	 * Becomes true only when room message 1200 arrives. Publish, play, updatePlayStream and the
	 * speed test all refuse to run while it is false.
	 */
	private static boolean loggedIn = false;
	/**
	 * True from an accepted loginRoom call until room message 1200 or 1201 arrives or logoutRoom
	 * runs. While it is true, isLoggedIn reports false and loginRoom refuses another attempt.
	 */
	private static boolean loggingIn = false;
	/**
	 * Room of the most recent login. It is set inside the posted login task, not cleared on
	 * logout, and startPlayStream plays in this room.
	 */
	private static String roomId = "";

	/**
	 * Per-channel flag, set when startAudioRecord queues native recording and cleared by
	 * stopAudioRecord. While it is set, setAudioRecordConfig refuses a new config for that
	 * channel.
	 */
	private static boolean[] audioRecordStarted = new boolean[CHANNEL_COUNT];
	/**
	 * Per-channel flag set by setAudioRecordConfig and never cleared in this class, so
	 * startAudioRecord works again after a stop without a new config.
	 */
	private static boolean[] audioRecordConfigured = new boolean[CHANNEL_COUNT];

	/**
	 * Runner onto which almost every native call and every native-message handler is posted, so
	 * that work runs off the caller's thread. initSDK is the only method here that waits for its
	 * posted task.
	 */
	private static BackgroundRunner nativeExecutor = new BackgroundRunner(TAG);

	static {
		for (int i = 0; i < CHANNEL_COUNT; i++) {
			audioRecordStarted[i] = false;
			audioRecordConfigured[i] = false;
		}
	}

	/**
	 * Returns false while a login is in flight, even if an earlier session left loggedIn true;
	 * otherwise it returns loggedIn.
	 */
	public static boolean isLoggedIn() {
		return loggingIn ? false : loggedIn;
	}

	/**
	 * handleLoginMessage calls the stored listener for login completion (1200, 1201) and logout
	 * completion (1204). The CallbackRegistry field names do not match the setter names, so follow
	 * the field when tracing a callback.
	 */
	public static void setLoginCallback(StreamListCallback callback) {
		Logging.format(TAG, "[setLiveRoomLoginCallback] called: %s", callback);

		CallbackRegistry.roomCallback = callback;
	}

	/**
	 * The stored listener receives onBanned, onDisconnect and onReconnect from room messages 1206,
	 * 1207 and 1208.
	 */
	public static void setRoomCallback(SessionStateCallback callback) {
		Logging.format(TAG, "[setLiveRoomCallback] called: %s", callback);

		CallbackRegistry.sdkCallback = callback;
	}

	/**
	 * The stored listener receives every publish callback built in handlePublishStatus. With none
	 * set, those messages are dropped, but the restart and stop handling still runs.
	 */
	public static void setPublishStreamCallback(StreamEventCallback callback) {
		Logging.format(TAG, "[setLiveRoomPublishStreamCallback] called: %s", callback);

		CallbackRegistry.streamCallback = callback;
	}

	/**
	 * The stored listener receives play results and events from handlePlayStatus, and stream-list
	 * updates from room message 1210. First-frame and remote-mute events reach it only if it is an
	 * ExtendedRoomEventCallback.
	 */
	public static void setPlayStreamCallback(RoomEventCallback callback) {
		Logging.i(TAG, "[setLiveRoomPlayStreamCallback] called: " + callback);

		CallbackRegistry.networkCallback = callback;
	}

	/**
	 * The stored listener receives device message 1500 through onDeviceEvent.
	 */
	public static void setDeviceCallback(ChannelStateCallback callback) {
		Logging.i(TAG, "[setLiveRoomDeceiveCallback] called: " + callback);

		CallbackRegistry.customCallback = callback;
	}

	/**
	 * Stores the listener in CallbackRegistry.audioCallback, replacing any earlier one.
	 */
	public static void setSoundLevelCallback(SoundLevelCallback callback) {
		Logging.i(TAG, "[setLiveRoomDeceiveCallback] called: " + callback);

		CallbackRegistry.audioCallback = callback;
	}

	/**
	 * Keeps one callback per publish channel. An invalid channel is ignored silently, before any
	 * log line is written.
	 */
	public static void setAudioRecordCallback(ReadyCallback audioRecordCallback, int publishChannel) {
		if (!isValidPublishChannel(publishChannel)) {
			return;
		}

		Logging.i(TAG, "[setAudioRecordCallback] called: " + audioRecordCallback);

		CallbackRegistry.audioRecordCallbacks[publishChannel] = audioRecordCallback;
	}

	/**
	 * Blocks the caller until the native init task has run on nativeExecutor, so the result can be
	 * returned directly. An interrupt while waiting is swallowed, and the method then returns
	 * sdkInitialized as it stands at that moment.
	 */
	public static boolean initSDK() {
		Logging.i(TAG, "[initSDK] called");

		final CountDownLatch latch = new CountDownLatch(1);

		nativeExecutor.post(new Runnable() {
			public void run() {
				LiveVideoRoomJNI.sdkInitialized = LiveVideoRoomJNI.initSDKNative();
				latch.countDown();
			}
		});

		try {
			latch.await();
		} catch (InterruptedException e) {
			// ignore
		}

		// Message handlers are registered after native init, whether or not init succeeded.
		MessageDispatcher.registerHandlers();
		return sdkInitialized;
	}

	/**
	 * Only clears the Java flag and posts no native teardown. Calls guarded by isSdkInitialized
	 * fail until initSDK runs again.
	 */
	public static void unInitSDK() {
		Logging.i(TAG, "[unInitSDK] called");
		sdkInitialized = false;
	}

	/**
	 * Synchronized on the class, like logoutRoom and the audio-record methods. A true result only
	 * means the login was queued; the outcome arrives later as room message 1200, which sets
	 * loggedIn, or 1201, which runs logoutRoom(2). For example, a second call made before the
	 * first completes sees loggingIn true and returns false.
	 */
	public static synchronized boolean loginRoom(final String appId, final String roomId, final String userId, final int userRole) {
		Logging.format(TAG, "[loginRoom] called, [%s], [%s], [%s], [%d], [%b], [%b]", appId, roomId, userId, userRole, loggingIn, loggedIn);

		if (loggingIn || loggedIn || TextUtils.isEmpty(appId) || TextUtils.isEmpty(roomId) || TextUtils.isEmpty(userId) || (userRole != UserRole.PUBLISHER && userRole != UserRole.AUDIENCE && userRole != UserRole.COMMUNICATOR)) {
			// 参数非法
			Logging.e(TAG, "invalid param");
			return false;
		}

		// Set before posting, so a second call that arrives before the native task runs is already
		// rejected.
		loggingIn = true;

		nativeExecutor.post(new Runnable() {
			public void run() {
				// Qualified because the parameter shadows the static field. The field is written
				// on the executor just before the native login.
				LiveVideoRoomJNI.roomId = roomId;
				loginRoomNative(appId, roomId, userId, userRole);
			}
		});
		return true;
	}
	/**
	 * The flags are cleared at once on the caller's thread, while the native teardown runs later
	 * on nativeExecutor. roomType 0 also drops all publish settings; the internal calls with 1
	 * (room message 1206) and 2 (room message 1201) keep them.
	 */
	public static synchronized void logoutRoom(final int roomType) {

		Logging.format(TAG, "[logoutRoom] called, [%d]", roomType);

		loggedIn = false;
		loggingIn = false;

		nativeExecutor.post(new Runnable() {
			public void run() {
				// 先结束推混流
				LiveVideoMixStreamJNI.stopMixStreamNative();
				logoutRoomNative(roomType);
				// the engine plays nothing after a logout, so neither does this side
				playStreams.clear();

				// Turns audio mixing off on each channel number from 0 to 15, whether or not that
				// number is a valid publish channel.
				for (int i = 0; i < CHANNEL_COUNT; i++) {
					enableAudioMixingNative(false, i);
					enableAudioMixingNative(false, i);
				}
				// 退房时需要关闭自定义音频外部采集源
				setCustomAudioCaptureSourceConfigNative(false, 0, 0, 0);
				setCustomAudioCaptureSourceConfigNative(false, 0, 0, 1);

				// 清空Android层面的缓存
				AudioSourceRegistry.setCaptureSource(null, 0);
				// Only publish channels 0 and 1 are reset, matching the two native capture resets
				// above.
				AudioSourceRegistry.setCaptureSource(null, 1);

				// Custom video capture sources are dropped for the same two channels.
				VideoMediaEngine.setCaptureSource(null, 0);
				VideoMediaEngine.setCaptureSource(null, 1);
			}
		});

		// Runs on the caller's thread, so it can happen before the posted teardown.
		if (roomType == 0) {
			publishConfigs.clear();
		}
	}

	/**
	 * Only validates: it returns true for a non-null config on a valid channel and false
	 * otherwise.
	 */
	public static boolean setPublishVideoConfig(LiveRoomVideoConfig liveRoomVideoConfig, int channel) {
		Logging.format(TAG, "[setPublishVideoConfig] called, [%s]-[%d]", liveRoomVideoConfig, channel);

		if (liveRoomVideoConfig == null) {
			return false;
		} else if (!isValidPublishChannel(channel)) {
			return false;
		}

		return true;
	}

	/**
	 * The checks run in this order: SDK initialized, logged in, non-empty stream id, valid
	 * channel, length at most 255, then the character set. Only the first four checks log. True
	 * means a start, or a permission-failure report, was queued; the real result comes later
	 * through the publish listener.
	 */
	public static boolean startPublishStream(final LiveRoomUserStreamConfig streamConfig, final int channel) {
		Logging.format(TAG, "[startPublishStream] called, [%s]-[%d]", streamConfig, channel);

		if (!isSdkInitialized()) {
			Logging.e(TAG, "check init sdk failed");
			return false;
		}

		if (!loggedIn) {
			Logging.e(TAG, "not login room");
			return false;
		}

		if (TextUtils.isEmpty(streamConfig.getStreamId())) {
			Logging.e(TAG, "invalid user stream config");
			return false;
		}

		if (!isValidPublishChannel(channel)) {
			Logging.e(TAG, "unknown publish channel: " + channel);
			return false;
		}

		if (streamConfig.getStreamId().length() > MAX_STREAM_ID_LENGTH) {
			return false;
		}

		// Pattern.matches needs the whole id to match, so cam_1-a passes while cam.1 or an id
		// containing a space fails.
		if (!Pattern.matches("^[0-9a-zA-Z_\\-]+", streamConfig.getStreamId())) {
			return false;
		}

		// Saved per channel before the permission check, so the channel keeps this stream id even
		// when publishing does not start.
		publishConfigs.setRtmpAddress(channel, streamConfig.getRtmpAddress());
		publishConfigs.setStreamId(channel, streamConfig.getStreamId());

		// Without microphone permission, nothing native starts and the stream is not added to
		// publishStreams. A publisher callback message with code 5, carrying the stream id and
		// status 2001, is fed back through onNativeMessage to reach onPublishStreamResult, and the
		// method still returns true.
		if (!LiveVideoRoomJava.hasMicPermission()) {
			nativeExecutor.post(new Runnable() {
				public void run() {
					int code = NativeMessageInfo.combineCodes(NativeMessageInfo.APPLICATION_PUBLISHER, NativeMessageInfo.ACTION_CALLBACK, 5);

					JSONObject object = new JSONObject();
					try {
						object.put("streamID", streamConfig.getStreamId());
						object.put("status", 2001);
					} catch (JSONException e) {
					}
					onNativeMessage(code, object.toString());
				}
			});
			return true;
		}

		String streamId = streamConfig.getStreamId();

		// The map entry is set under lock before the native start is queued, so sendNotifyMessage
		// and the restart handling treat the stream as publishing from this point.
		synchronized (lock) {
			publishStreams.put(streamId, Boolean.TRUE);
			nativeExecutor.post(new Runnable() {
				public void run() {
					// The config is looked up by channel inside the task. If none is found, status
					// message 6 with CHUANG_INVALID_PARAMETERS is sent, so the app gets
					// onPublishStreamResult rather than no answer.
					ChuangPublishConfig config = publishConfigs.getPublishConfig(channel);
					if (config == null) {
						Logging.e(TAG, "find publish config failed, may be stream name used by player");
						sendPublishStatus(streamId, ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS);
						return;
					}

					Logging.format(TAG, "get publish config: streamID: [%s]", config.streamID);

					startPublishStreamNative(config);
				}
			});
		}

		return true;
	}

	/**
	 * Builds {streamID, status} and routes it as publisher callback message 6, which
	 * handlePublishStatus turns into onPublishStreamResult. A JSONException means nothing is sent.
	 */
	static void sendPublishStatus(String streamId, int code) {
		JSONObject object = new JSONObject();
		try {
			object.put("streamID", streamId);
			object.put("status", code);
			sendNativeMessage(NativeMessageInfo.APPLICATION_PUBLISHER, NativeMessageInfo.ACTION_CALLBACK, 6, object);
		} catch (JSONException e) {
		}
	}

	/**
	 * Repeats the tail of startPublishStream for a channel whose stream id and address are already
	 * stored. streamID only names the map entry and the error report; the native config is looked
	 * up by channel.
	 */
	private static void startPublishStreamLocked(final String streamID, final int channel) {
		synchronized (lock) {
			publishStreams.put(streamID, Boolean.TRUE);
			nativeExecutor.post(new Runnable() {
				public void run() {
					ChuangPublishConfig config = publishConfigs.getPublishConfig(channel);
					if (config == null) {
						Logging.e(TAG, "find publish config failed, may be stream name used by player");
						sendPublishStatus(streamID, ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS);
						return;
					}

					Logging.format(TAG, "get publish config: streamID: [%s]", config.streamID);

					startPublishStreamNative(config);
				}
			});
		}
	}

	/**
	 * Stops whatever stream id publishConfigs holds for the channel. An invalid channel is logged
	 * and ignored.
	 */
	public static void stopPublishStream(final int channel) {
		if (!isValidPublishChannel(channel)) {
			Logging.e(TAG, "stop publish called with unknown channel: " + channel);
			return;
		}

		String streamId = publishConfigs.getStreamId(channel);
		stopPublishStreamInternal(streamId);
	}

	/**
	 * Marks the stream stopped and recomputes published before queuing the native stop. It is also
	 * reached from publish message code 3 through handlePublishMessageCode, which already holds
	 * lock; Java monitors are reentrant, so the synchronized block below enters again without
	 * blocking.
	 */
	private static void stopPublishStreamInternal(final String streamId) {
		Logging.i(TAG, "[stopPublishStream] called: " + streamId);

		if (!isSdkInitialized()) {
			Logging.e(TAG, "called before init sdk");
			return;
		}

		synchronized (lock) {

			// Storing FALSE instead of removing the entry keeps it, so later restart messages for
			// this id read false and are ignored rather than unboxing null.
			publishStreams.put(streamId, Boolean.FALSE);

			// published is one flag for all channels: it stays set while any stream is still
			// publishing. Once none is, sendPublishStreamMessage refuses until another status-2
			// message with status 0 arrives.
			if (!publishStreams.containsValue(Boolean.TRUE)) {
				published = false;
			}
			nativeExecutor.post(new Runnable() {

				@Override
				public void run() {
					stopPublishStreamNative(streamId);
				}
			});
		}
	}

	/**
	 * Mutes playback of a remote stream: the state goes into playConfigs first, then the native
	 * call is queued.
	 */
	public static void setAudioMute(final String streamId, final boolean mute) {
		Logging.format(TAG, "[setAudioMute] called, [%s]-[%b]", streamId, mute);

		playConfigs.setAudioMute(streamId, mute);
		nativeExecutor.post(new Runnable() {
			public void run() {
				setAudioMuteNative(streamId, mute);
			}
		});
	}

	/**
	 * Same native call as setAudioMute, but the state is cached in publishConfigs, for a stream
	 * this client publishes.
	 */
	public static void muteLocalAudio(final String streamId, final boolean mute) {
		Logging.format(TAG, "[muteLocalAudio] called, [%s]-[%b]", streamId, mute);

		publishConfigs.setAudioMute(streamId, mute);
		nativeExecutor.post(new Runnable() {
			public void run() {
				setAudioMuteNative(streamId, mute);
			}
		});
	}

	/**
	 * Video counterpart of setAudioMute, cached in playConfigs.
	 */
	public static void setVideoMute(final String streamId, final boolean mute) {
		Logging.format(TAG, "[setVideoMute] called, [%s]-[%b]", streamId, mute);

		playConfigs.setVideoMute(streamId, mute);
		nativeExecutor.post(new Runnable() {
			public void run() {
				setVideoMuteNative(streamId, mute);
			}
		});
	}

	/**
	 * Video counterpart of muteLocalAudio, cached in publishConfigs.
	 */
	public static void muteLocalVideo(final String streamId, final boolean mute) {
		Logging.format(TAG, "[muteLocalVideo] called, [%s]-[%b]", streamId, mute);

		publishConfigs.setVideoMute(streamId, mute);
		nativeExecutor.post(new Runnable() {
			public void run() {
				setVideoMuteNative(streamId, mute);
			}
		});
	}

	/**
	 * Caches the fill mode for the play stream, then queues the native change.
	 */
	public static void setVideoRenderMode(final String streamId, final int renderMode) {
		Logging.format(TAG, "[setVideoRenderMode] called, [%s]-[%d]", streamId, renderMode);

		playConfigs.setFillMode(streamId, renderMode);
		nativeExecutor.post(new Runnable() {
			public void run() {
				setVideoRenderModeNative(streamId, renderMode);
			}
		});
	}

	/**
	 * Caches the flip mode for the play stream, then queues the native change.
	 */
	public static void setVideoRenderFlipMode(final String streamId, final int flipMode) {
		Logging.format(TAG, "[setVideoRenderFlipMode] called, [%s]-[%d]", streamId, flipMode);

		playConfigs.setFlipMode(streamId, flipMode);
		nativeExecutor.post(new Runnable() {
			public void run() {
				setVideoRenderFlipModeNative(streamId, flipMode);
			}
		});
	}

	/**
	 * Unlike the setters above, this writes the cache only inside the task, and only if the native
	 * call returns true.
	 */
	public static void setExternalCaptureVideoFlip(final String streamId, final int flipMode) {
		Logging.format(TAG, "[setExternalCaptureVideoFlip] called, [%s]-[%d]", streamId, flipMode);

		nativeExecutor.post(new Runnable() {
			public void run() {
				if (setExternalVideoFlipNative(streamId, flipMode)) {
					publishConfigs.setVideoFlipMode(streamId, flipMode);
				}
			}
		});
	}

	/**
	 * The flip is always cached for the channel, but it is pushed to native only if the channel
	 * already has a stream id; otherwise only the cache changes.
	 */
	public static void setPublishStreamVideoFlip(final ChuangPublishChannel channel, final int flipMode) {
		Logging.format(TAG, "[setPublishStreamVideoFlip] called, [%d]-[%d]", channel.value(), flipMode);

		nativeExecutor.post(new Runnable() {
			public void run() {
				final String streamID = publishConfigs.getStreamId(channel);
				// 翻转状态缓存到Config中
				publishConfigs.setVideoFlipMode(channel.value(), flipMode);

				if (!TextUtils.isEmpty(streamID)) {
					setExternalVideoFlipNative(streamID, flipMode);
				}
			}
		});
	}

	// The encoders that send it do not know their stream id, so it goes to every stream that is
	// publishing.
	public static void sendNotifyMessage(int application, int action, int message) {
		// message is used both as the message code and as the status. For example, message 7 gives
		// each publishing stream {streamID, status: 7}. Streams marked FALSE are skipped, and each
		// JSON goes through onNativeMessage, which queues its handling.
		int root = NativeMessageInfo.combineCodes(application, action, message);
		synchronized (lock) {
			for (Map.Entry<String, Boolean> stream : publishStreams.entrySet()) {
				if (!stream.getValue()) {
					continue;
				}
				JSONObject object = new JSONObject();
				try {
					object.put("streamID", stream.getKey());
					object.put("status", message);
				} catch (JSONException e) {
				}
				onNativeMessage(root, object.toString());
			}
		}
	}

	public static void sendNativeMessage(int application, int action, int message, JSONObject jsonObject) {
		// Every caller passes ACTION_CALLBACK, so the message reaches handlePublishStatus or
		// handlePlayStatus, chosen by the application code.
		int root = NativeMessageInfo.combineCodes(application, action, message);
		// Going through onNativeMessage gives this message the same parsing and executor hop as
		// any other message entering there.
		onNativeMessage(root, jsonObject.toString());
	}

	/**
	 * Goes through MessageDispatcher rather than onNativeMessage; used for the speed-test refusal
	 * before login.
	 */
	private static void reportNotifyError(int application, int action, int messageType, int messageCode) {
		LiveVideoNotifyMessage message = new LiveVideoNotifyMessage(application, action, messageType, messageCode);
		dispatchMessage(message);
	}

	/**
	 * Plays in the room stored by the last login task, and fails if that room id is still empty.
	 */
	public static boolean startPlayStream(final String streamID, final Object view, final int fillMode) {
		return startPlayStreamInRoom(roomId, streamID, view, fillMode);
	}

	/**
	 * Checks SDK state, non-empty room and stream ids, login, and the same character set as
	 * publish ids, with no length limit. True means the play was queued. A stream already in
	 * playStreams is not started again; the task instead reports status 0 through play message
	 * 113, which reaches onPlayStreamResult.
	 */
	public static boolean startPlayStreamInRoom(final String roomId, final String streamId, final Object view, final int fillMode) {
		Logging.format(TAG, "[startPlayStream] called, [%s], [%s], [%s], [%d]", roomId, streamId, view, fillMode);

		if (!isSdkInitialized() || TextUtils.isEmpty(roomId) || TextUtils.isEmpty(streamId) || !loggedIn) {
			return false;
		}

		if (!Pattern.matches("^[0-9a-zA-Z_\\-]+", streamId)) {
			return false;
		}

		nativeExecutor.post(new Runnable() {
			public void run() {
				if (playStreams.containsKey(streamId)) {
					Logging.format(TAG, "stream: [%s], already in map", streamId);
					sendPlayStatus(streamId, 0);
					return;
				}

				// The entry is added before the native start, so restart and stop messages that
				// arrive for this id are handled.
				playStreams.put(streamId, new PlayStreamEntry(true, view, fillMode));

				LiveVideoPlayConfig playConfig = new LiveVideoPlayConfig();
				playConfig.roomID = roomId;
				playConfig.streamID = streamId;
				playConfig.fillMode = fillMode;
				playConfig.view = view;
				playConfigs.putPlayConfig(streamId, playConfig);

				Logging.format(TAG, "stream: [%s], put into map", streamId);

				// The config is read back from playConfigs rather than taken from the local
				// object. A null result reports CHUANG_INVALID_PARAMETERS through message 113 and
				// leaves the playStreams entry in place.
				LiveVideoPlayConfig config = playConfigs.getPlayConfig(streamId);
				if (config == null) {
					Logging.e(TAG, "find play config failed, may be stream name used by publish");
					sendPlayStatus(streamId, ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS);
					return;
				}

				Logging.format(TAG, "read play config: %s, %b, %b", streamId, config.audioMute, config.videoMute);

				startPlayStreamNativeWithConfig(config, config.view);
			}
		});

		return true;
	}

	/**
	 * Like sendPublishStatus, but sent as viewer message 113, which handlePlayStatus turns into
	 * onPlayStreamResult.
	 */
	private static void sendPlayStatus(String streamID, int code) {
		JSONObject object = new JSONObject();
		try {
			object.put("streamID", streamID);
			object.put("status", code);
			sendNativeMessage(NativeMessageInfo.APPLICATION_VIEWER, NativeMessageInfo.ACTION_CALLBACK, 113, object);
		} catch (JSONException e) {
		}
	}

	/**
	 * Only a SurfaceView or TextureView is accepted. The view is cached in playConfigs at once,
	 * even for a stream that is not playing. The native switch is queued and skipped if the stream
	 * is not in playStreams.
	 */
	public static boolean updatePlayStream(final String streamId, final Object view) {
		Logging.format(TAG, "[updatePlayStream] called, [%s], [%s]", streamId, view);

		if (!isSdkInitialized()) {
			Logging.e(TAG, "called before init sdk");
			return false;
		}

		if (!loggedIn) {
			Logging.e(TAG, "called before login room");
			return false;
		}

		boolean isView = view instanceof SurfaceView || view instanceof TextureView;
		if (TextUtils.isEmpty(streamId) || !isView) {
			Logging.e(TAG, "empty stream id or not view");
			return false;
		}

		playConfigs.setView(streamId, view);
		nativeExecutor.post(new Runnable() {
			public void run() {
				if (!playStreams.containsKey(streamId)) {
					Logging.e(TAG, "find play stream failed");
					return;
				}

				updatePlayStreamNative(streamId, view);
			}
		});

		return true;
	}

	/**
	 * A stream id that is not in playStreams is ignored without a native call. This method is also
	 * reached from viewer message 108.
	 */
	public static void stopPlayStream(final String streamId) {
		Logging.format(TAG, "[stopPlayStream] called, [%s]", streamId);

		if (!isSdkInitialized()) {
			Logging.e(TAG, "called before init sdk");
			return;
		}

		nativeExecutor.post(new Runnable() {
			public void run() {
				if (playStreams.containsKey(streamId)) {
					playStreams.remove(streamId);
					playConfigs.removePlayConfig(streamId);

					Logging.format(TAG, "stream: [%s], remove from map", streamId);

					stopPlayStreamNative(streamId);
				}
			}
		});
	}

	/**
	 * The stream id is not checked against publishStreams; only the shared published flag and a
	 * non-empty message are checked.
	 */
	public static boolean sendPublishStreamMessage(final String streamId, final String message) {
		Logging.format(TAG, "[sendPublishStreamMessage] called, [%s]", streamId);

		synchronized (lock) {
			// published is set only by a publish status-2 message with status 0, and cleared by
			// the stop of the last publishing stream.
			if (!published || TextUtils.isEmpty(message)) {
				Logging.e(TAG, "not publish or message empty");
				return false;
			}

			nativeExecutor.post(new Runnable() {
				public void run() {
					sendPublishStreamMessageNative(streamId, message);
				}
			});
		}

		return true;
	}

	/**
	 * Logs every time it returns false, so each refused guarded call leaves a trace.
	 */
	private static boolean isSdkInitialized() {
		if (sdkInitialized) {
			return true;
		} else {
			Logging.e(TAG, "SDK is not initialized.");
			return false;
		}
	}

	/**
	 * Runs on nativeExecutor from handlePublishMessage with lock held. It stops with the message
	 * code, pauses one second, then starts again from the config found by stream id and restores
	 * the mix stream config; during the sleep, any thread entering a lock block waits. If no
	 * config matches, message 6 reports CHUANG_INVALID_PARAMETERS and neither the start nor the
	 * mix restore happens.
	 */
	private static void restartPublishStream(String streamID, int msg) {
		stopPublishStreamNativeWithCode(streamID, msg);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// An interrupt only prints the stack trace, and the restart goes on after the
			// shortened pause.
			e.printStackTrace();
		}

		ChuangPublishConfig config = publishConfigs.findPublishConfig(streamID);
		if (config == null) {
			Logging.e(TAG, "get config failed by streamID");
			sendPublishStatus(streamID, ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS);
			return;
		}

		Logging.format(TAG, "restart publish get config: [%s]: audio mute: [%b], video mute: [%b]", config.streamID, config.audioMute, config.videoMute);

		// 重新推流
		startPublishStreamNative(config);
		// 重新推混流
		LiveVideoMixStreamJNI.restoreMixStreamConfig();
	}

	/**
	 * Receives the message status, not the message code, from handlePlayMessage, and holds no
	 * lock. After the one-second pause it checks playStreams again, so a stream no longer in the
	 * map is not started.
	 */
	private static void restartPlayStream(String streamID, int msg) {
		stopPlayStreamNativeWithCode(streamID, msg);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// ignore
		}

		if (playStreams.containsKey(streamID)) {
			LiveVideoPlayConfig config = playConfigs.getPlayConfig(streamID);
			if (config == null) {
				Logging.e(TAG, "find play config failed, may be stream name used by publish");
				sendPlayStatus(streamID, ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS);
				return;
			}

			Logging.format(TAG, "read play config: %s, %b, %b", streamID, config.audioMute, config.videoMute);

			startPlayStreamNativeWithConfig(config, config.view);
		} else {
			Logging.e(TAG, "rePlayStream: " + streamID + " failed, stream already stopped");
		}
	}

	/**
	 * The interval is passed to native unchecked.
	 */
	public static void setAudioSoundLevelCallbackInterval(final int interval) {
		nativeExecutor.post(new Runnable() {
			public void run() {
				setAudioSoundLevelCallbackIntervalNative(interval);
			}
		});
	}

	/**
	 * The smoothing factor is passed to native unchecked.
	 */
	public static void setAudioSoundLevelSmooth(final int factor) {
		nativeExecutor.post(new Runnable() {
			public void run() {
				setAudioSoundLevelSmoothNative(factor);
			}
		});
	}

	/**
	 * Accepts sample rates of 8000, 16000, 24000, 32000, 44100 or 48000 Hz, one or two channels,
	 * and one of the three record types, and only when no recording is running on that channel.
	 * For example, 44100 Hz stereo capture passes while 22050 Hz fails. Being synchronized with
	 * start and stop keeps the per-channel flags consistent.
	 */
	public static synchronized boolean setAudioRecordConfig(final LiveVideoAudioRecordConfig config, final int channel) {
		if (!isValidPublishChannel(channel)) {
			return false;
		}

		if (config == null) {
			return false;
		}
		if (config.sampleRate != 8000 && config.sampleRate != 16000 && config.sampleRate != 24000 && config.sampleRate != 32000 && config.sampleRate != 48000
				&& config.sampleRate != 44100) {
			Logging.e(TAG, "unsupported record sample rate: " + config.sampleRate);
			return false;
		}

		if (config.channelCount != 1 && config.channelCount != 2) {
			Logging.e(TAG, "unsupported record channel: " + config.channelCount);
			return false;
		}

		if (config.type != AudioRecordType.AUDIO_RECORD_TYPE_CAPTURE && config.type != AudioRecordType.AUDIO_RECORD_TYPE_RENDER && config.type != AudioRecordType.AUDIO_RECORD_TYPE_MIX) {
			Logging.e(TAG, "unsupported record type: " + config.type);
			return false;
		}

		if (audioRecordStarted[channel]) {
			return false;
		}

		nativeExecutor.post(new Runnable() {
			public void run() {
				setAudioRecordConfigNative(config, channel);
			}
		});

		// Marked as configured as soon as the task is queued, before native has applied the
		// config.
		audioRecordConfigured[channel] = true;

		return true;
	}

	/**
	 * A channel is valid exactly when ChuangPublishChannel maps the number to a channel.
	 */
	private static boolean isValidPublishChannel(int channel) {
		return ChuangPublishChannel.getPublishChannel(channel) != null;
	}

	/**
	 * Needs an earlier accepted setAudioRecordConfig and no recording already running on the
	 * channel. The flag is set when the start is queued, so a second call right after returns
	 * false.
	 */
	public static synchronized boolean startAudioRecord(final int channel) {
		if (!isValidPublishChannel(channel)) {
			return false;
		}

		if (audioRecordStarted[channel]) {
			Logging.e(TAG, "audio record already start");
			return false;
		}

		if (!audioRecordConfigured[channel]) {
			Logging.e(TAG, "audio record config not set");
			return false;
		}

		nativeExecutor.post(new Runnable() {
			public void run() {
				startAudioRecordNative(channel);
			}
		});

		audioRecordStarted[channel] = true;

		return true;
	}

	/**
	 * Clears the started flag even if recording never started, and keeps the configured flag, so
	 * startAudioRecord can follow without a new config.
	 */
	public static synchronized void stopAudioRecord(final int channel) {
		if (!isValidPublishChannel(channel)) {
			return;
		}

		nativeExecutor.post(new Runnable() {
			public void run() {
				stopAudioRecordNative(channel);
			}
		});

		audioRecordStarted[channel] = false;
	}

	/**
	 * The stream id is looked up when this method is called, not when the task runs. A return of 0
	 * means the request was queued; the image comes back through the callback.
	 */
	public static synchronized int takePublishSnapshot(final IChuangPublisherTakeSnapshotCallback callback, ChuangPublishChannel publishChannel) {
		if (!isValidPublishChannel(publishChannel.value())) {
			return LiveVideoError.CHUANG_PUBLISH_CHANNEL_ERROR;
		}

		final String streamId = publishConfigs.getStreamId(publishChannel);

		nativeExecutor.post(new Runnable() {
			public void run() {
				takePublishSnapshotNative(streamId, callback);
			}
		});

		return 0;
	}

	/**
	 * Only an empty id is refused; the stream does not have to be in playStreams.
	 */
	public static synchronized int takePlaySnapshot(final String streamId, final IChuangPlayerTakeSnapshotCallback callback) {
		if (TextUtils.isEmpty(streamId)) {
			return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
		}

		nativeExecutor.post(new Runnable() {
			public void run() {
				takePlaySnapshotNative(streamId, callback);
			}
		});

		return 0;
	}

	/**
	 * A NullPointerException thrown during dispatch is caught and logged inside the task.
	 */
	static void dispatchMessage(final LiveVideoMessage message) {
		nativeExecutor.post(new Runnable() {

			@Override
			public void run() {
				try {
					MessageDispatcher.dispatch(message);
				} catch (NullPointerException e) {
					Logging.e(TAG, "dispatch message failed:  " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Parsing happens on the caller's thread and handling is queued on nativeExecutor. The
	 * application bits choose the handler (publisher, viewer, room via APPLICATION_MESS, or
	 * device), and anything else is logged. A NullPointerException from a handler or listener is
	 * caught and logged with the application bits and message code.
	 */
	static void onNativeMessage(int nativeCode, String content) {
		final NativeMessageInfo nativeMessage = NativeMessageInfo.parse(nativeCode, content);
		if (nativeMessage == null) {
			Logging.e(TAG, "parse native message failed, content: " + content);
			return;
		}

		nativeExecutor.post(new Runnable() {
			public void run() {
				try {
					if (nativeMessage.getApplicationBits() == NativeMessageInfo.APPLICATION_PUBLISHER) {
						handlePublishMessage(nativeMessage);
					} else if (nativeMessage.getApplicationBits() == NativeMessageInfo.APPLICATION_VIEWER) {
						handlePlayMessage(nativeMessage);
					} else if (nativeMessage.getApplicationBits() == NativeMessageInfo.APPLICATION_MESS) {
						handleLoginMessage(nativeMessage);
					} else if (nativeMessage.getApplicationBits() == NativeMessageInfo.APPLICATION_DEVICE) {
						handleDeviceMessage(nativeMessage);
					} else {
						Logging.e(TAG, "parse native message failed, error application " + nativeMessage.getApplicationBits());
					}
				} catch (NullPointerException e) {
					Logging.formatError(TAG, "null pointer when callback, msg: [%d]-[%d]", nativeMessage.getApplicationBits(), nativeMessage.getMessageCode());
				}
			}
		});
	}

	/**
	 * Runs entirely under lock. Restart and restart-callback actions act only for streams marked
	 * TRUE in publishStreams. For an id that was never started, the unboxing of null throws
	 * NullPointerException, which onNativeMessage catches and logs.
	 */
	private static void handlePublishMessage(final NativeMessageInfo nativeMessage) {
		synchronized (lock) {
			switch (nativeMessage.getActionBits()) {
			case NativeMessageInfo.ACTION_RESTART:
				if (!publishStreams.get(nativeMessage.getStreamID())) {
					return;
				}

				final String streamID = nativeMessage.getStreamID();
				// The message code, not the status, is passed to the native stop.
				final int code = nativeMessage.getMessageCode();

				restartPublishStream(streamID, code);
				break;
			case NativeMessageInfo.ACTION_CALLBACK:
				handlePublishStatus(nativeMessage);

				break;
			case NativeMessageInfo.ACTION_RESTART_CALLBACK:
				if (!publishStreams.get(nativeMessage.getStreamID())) {
					return;
				}

				handlePublishMessageCode(nativeMessage);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps publisher callback codes to streamCallback methods. Codes 5 and 6 also carry the
	 * reports this class builds itself: the permission failure and the invalid-config status.
	 */
	private static void handlePublishStatus(final NativeMessageInfo nativeMessage) {
		switch (nativeMessage.getMessageCode()) {
		case 1:
			StreamStatus status = StreamStatusParser.parse(nativeMessage.getContent());
			// Unlike the play side, a status that fails to parse is not passed on.
			if (CallbackRegistry.streamCallback != null && status != null) {
				CallbackRegistry.streamCallback.onPublishStreamStatus(status.streamID, status);
			}
			break;
		case 2:
			// Sets published only for status 0, then falls through into the result cases, so code
			// 2 also calls onPublishStreamResult with its status.
			if (nativeMessage.getStatus() == 0) {
				published = true;
			}

			Logging.i(TAG, "stream publish succeed");
		case 900:
		case 901:
		case 801:
			if (CallbackRegistry.streamCallback != null) {
				Logging.format(TAG, "call [onPublishStreamResult]: stream: [%s], code: [%d]", nativeMessage.getStreamID(), nativeMessage.getStatus());
				CallbackRegistry.streamCallback.onPublishStreamResult(nativeMessage.getStreamID(), nativeMessage.getStatus());
			}
			break;
		// The stopped callback always gets 0 as its second argument, whatever status the message
		// carries.
		case 4:
			if (CallbackRegistry.streamCallback != null) {
				Logging.format(TAG, "call [onPublishStreamStopped]: %s", nativeMessage.getStreamID());
				CallbackRegistry.streamCallback.onPublishStreamStopped(nativeMessage.getStreamID(), 0);
			}
			break;
		case 5:
		case 6:
			if (CallbackRegistry.streamCallback != null) {
				Logging.format(TAG, "call [onPublishStreamResult]: %s, %d", nativeMessage.getStreamID(), nativeMessage.getStatus());
				CallbackRegistry.streamCallback.onPublishStreamResult(nativeMessage.getStreamID(), nativeMessage.getStatus());
			}
			break;
		case 8:
			if (CallbackRegistry.streamCallback != null) {
				Logging.format(TAG, "call [onPublishStreamDisconnect]: %s, %d", nativeMessage.getStreamID(), nativeMessage.getStatus());
				CallbackRegistry.streamCallback.onPublishStreamDisconnect(nativeMessage.getStreamID(), nativeMessage.getStatus());
			}
			break;
		case 9:
			if (CallbackRegistry.streamCallback != null) {
				Logging.format(TAG, "call [onPublishStreamReconnect]: %s", nativeMessage.getStreamID());
				CallbackRegistry.streamCallback.onPublishStreamReconnect(nativeMessage.getStreamID());
			}
			break;
		default:
			Logging.e(
					TAG,
					"publish receive unknown message: " + Integer.toHexString(nativeMessage.getMessageCode()) + " " + nativeMessage.getContent());
			break;
		}
	}

	/**
	 * Code 3 goes through stopPublishStreamInternal, which marks the stream stopped and clears
	 * published if it was the last one; code 1004 restarts audio rendering. Other codes are
	 * ignored.
	 */
	private static void handlePublishMessageCode(final NativeMessageInfo nativeMessage) {
		switch (nativeMessage.getMessageCode()) {
		case 3:
			stopPublishStreamInternal(nativeMessage.getStreamID());
			break;
		case 1004:
			restartAudioRenderNative();
			break;
		default:
			break;
		}
	}

	/**
	 * Not under lock, because playStreams is only touched from executor tasks. Both restart
	 * actions are ignored, with a warning, once the stream has left playStreams.
	 */
	private static void handlePlayMessage(final NativeMessageInfo nativeMessage) {
		switch (nativeMessage.getActionBits()) {
		case NativeMessageInfo.ACTION_RESTART:
			if (!playStreams.containsKey(nativeMessage.getStreamID())) {
				Logging.w(TAG, "recv viewer native message after remove stream, " + nativeMessage.toString());
				return;
			}

			final String streamID = nativeMessage.getStreamID();
			final int code = nativeMessage.getStatus();

			restartPlayStream(streamID, code);
			break;
		case NativeMessageInfo.ACTION_CALLBACK:
			handlePlayStatus(nativeMessage);
			break;
		case NativeMessageInfo.ACTION_RESTART_CALLBACK:
			if (!playStreams.containsKey(nativeMessage.getStreamID())) {
				Logging.w(TAG, "recv viewer native message after remove stream, " + nativeMessage.toString());
				return;
			}

			handlePlayMessageCode(nativeMessage);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps viewer callback codes to networkCallback methods. Without a listener set, the event is
	 * dropped.
	 */
	private static void handlePlayStatus(final NativeMessageInfo nativeMessage) {
		switch (nativeMessage.getMessageCode()) {
		// A null StreamStatus from a failed parse is still passed on here.
		case 1:
			StreamStatus status = StreamStatusParser.parse(nativeMessage.getContent());
			if (CallbackRegistry.networkCallback != null) {
				CallbackRegistry.networkCallback.onPlayStreamStatus(nativeMessage.getStreamID(), status);
			}
			break;
		// These codes share one path: onPlayStreamResult with the message status. This includes
		// the status-0 report for a duplicate play and the CHUANG_INVALID_PARAMETERS reports sent
		// as 113.
		case 1104:
		case 901:
		case 104:
		case 100:
		case 101:
		case 113:
			if (CallbackRegistry.networkCallback != null) {
				Logging.format(TAG, "call [onPlayStreamResult]: %s, %d", nativeMessage.getStreamID(), nativeMessage.getStatus());
				CallbackRegistry.networkCallback.onPlayStreamResult(nativeMessage.getStreamID(), nativeMessage.getStatus());
			}

			break;
		case 110:
			if (CallbackRegistry.networkCallback != null) {
				Logging.format(TAG, "call [onPlayStreamStopped]: %s", nativeMessage.getStreamID());
				CallbackRegistry.networkCallback.onPlayStreamStopped(nativeMessage.getStreamID(), 0);
			}
			break;
		case 114:
			if (CallbackRegistry.networkCallback != null) {
				Logging.format(TAG, "call [onPlayStreamDisconnect]: %s", nativeMessage.getStreamID());
				CallbackRegistry.networkCallback.onPlayStreamDisconnect(nativeMessage.getStreamID(), nativeMessage.getStatus());
			}
			break;
		case 115:
			if (CallbackRegistry.networkCallback != null) {
				Logging.format(TAG, "call [onPlayStreamReconnect]: %s", nativeMessage.getStreamID());
				CallbackRegistry.networkCallback.onPlayStreamReconnect(nativeMessage.getStreamID());
			}
			break;
		// First-frame events reach only an ExtendedRoomEventCallback; a plain RoomEventCallback
		// never sees them.
		case 105:
			if (CallbackRegistry.networkCallback instanceof ExtendedRoomEventCallback) {
				ExtendedRoomEventCallback callback = (ExtendedRoomEventCallback) CallbackRegistry.networkCallback;
				callback.onFirstVideoFrame(nativeMessage.getStreamID());
			}
			break;
		case 106:
			if (CallbackRegistry.networkCallback instanceof ExtendedRoomEventCallback) {
				ExtendedRoomEventCallback callback = (ExtendedRoomEventCallback) CallbackRegistry.networkCallback;
				callback.onFirstAudioFrame(nativeMessage.getStreamID());
			}
			break;
		// The content needs both a string msg and an int offset. If either is missing, the
		// JSONException is swallowed and no callback is made; only msg is passed on.
		case 109:
			if (CallbackRegistry.networkCallback != null) {
				try {
					JSONObject jsonObject = new JSONObject(nativeMessage.getContent());
					String sei = jsonObject.getString("msg");
					jsonObject.getInt("offset");

					CallbackRegistry.networkCallback.onPlayStreamMessage(nativeMessage.getStreamID(), sei);
				} catch (JSONException e) {
				}
			}
			break;
		// Width and height must both be ints in the content, otherwise the event is dropped
		// silently.
		case 107:
			if (CallbackRegistry.networkCallback != null) {
				try {
					JSONObject jsonObject = new JSONObject(nativeMessage.getContent());
					int width = jsonObject.getInt("width");
					int height = jsonObject.getInt("height");

					CallbackRegistry.networkCallback.onVideoSizeChanged(nativeMessage.getStreamID(), width, height);
				} catch (JSONException e) {
				}
			}
			break;
		case 112:
			if (CallbackRegistry.networkCallback != null) {
				try {
					JSONObject jsonObject = new JSONObject(nativeMessage.getContent());
					int rotationDegree = jsonObject.getInt("rotation");
					CallbackRegistry.networkCallback.onVideoRotationChanged(nativeMessage.getStreamID(), rotationDegree);
				} catch (JSONException e) {
				}
			}
			break;
		// updateRemoteMute runs only when networkCallback is set. The extended listener is called
		// only when updateRemoteMute returns true.
		case 111:
			if (CallbackRegistry.networkCallback != null) {
				int newState = nativeMessage.getStatus();
				Logging.format(TAG, "stream: [%s] state change to: %d", nativeMessage.getStreamID(), newState);
				boolean changed = playConfigs.updateRemoteMute(nativeMessage.getStreamID(), newState);
				if (changed && CallbackRegistry.networkCallback instanceof ExtendedRoomEventCallback) {
					ExtendedRoomEventCallback callback = (ExtendedRoomEventCallback) CallbackRegistry.networkCallback;
					callback.onRemoteMuteStateChanged(nativeMessage.getStreamID(), newState);
				}
			}
			break;

		default:
			Logging.e(TAG, "Viewer recv unknown native message: " + nativeMessage.toString());
			break;
		}
	}

	/**
	 * Code 108 stops the play stream the same way an app call to stopPlayStream does; other codes
	 * are ignored.
	 */
	private static void handlePlayMessageCode(final NativeMessageInfo nativeMessage) {
		switch (nativeMessage.getMessageCode()) {
		case 108:
			stopPlayStream(nativeMessage.getStreamID());
			break;
		default:
			break;
		}
	}

	/**
	 * Only ACTION_CALLBACK messages are handled; other actions are dropped without a log line.
	 */
	private static void handleLoginMessage(final NativeMessageInfo nativeMessage) {
		if (nativeMessage.getActionBits() == NativeMessageInfo.ACTION_CALLBACK) {
			switch (nativeMessage.getMessageCode()) {
			// Clears loggingIn and runs logoutRoom(2), which keeps the publish settings, then
			// reports login completion with the message status and an empty stream list.
			case 1201:
				loggingIn = false;
				Logging.format(TAG, "on login msg: %d, %d", nativeMessage.getMessageCode(), nativeMessage.getStatus());
				logoutRoom(2);
				if (CallbackRegistry.roomCallback != null) {
					Logging.format(TAG, "call [onLoginCompletion]: %d", nativeMessage.getStatus());
					CallbackRegistry.roomCallback.onLoginCompletion(nativeMessage.getStatus(), new LiveStreamInfo[0]);
				}
				break;
			// The only place where loggedIn becomes true. The stream list is parsed from the
			// content and passed along with the status.
			case 1200:
				loggingIn = false;
				loggedIn = true;
				final LiveStreamInfo[] streamList = StreamListParser.parse(nativeMessage.getContent());
				if (CallbackRegistry.roomCallback != null) {
					Logging.format(TAG, "call [onLoginCompletion]: %d", nativeMessage.getStatus());
					CallbackRegistry.roomCallback.onLoginCompletion(nativeMessage.getStatus(), streamList);
				}
				break;
			// Logs out with type 1, which keeps the publish settings, before calling onBanned.
			case 1206:
				logoutRoom(1);
				if (CallbackRegistry.sdkCallback != null) {
					Logging.i(TAG, "call [onBanned]");
					CallbackRegistry.sdkCallback.onBanned();
				}
				break;
			// Disconnect and reconnect messages change no login flags here.
			case 1207:
				if (CallbackRegistry.sdkCallback != null) {
					Logging.i(TAG, "call [onDisconnect]");
					CallbackRegistry.sdkCallback.onDisconnect();
				}
				break;
			case 1208:
				if (CallbackRegistry.sdkCallback != null) {
					Logging.i(TAG, "call [onReconnect]");
					CallbackRegistry.sdkCallback.onReconnect();
				}
				break;
			case 1204:
				if (CallbackRegistry.roomCallback != null) {
					Logging.i(TAG, "call [onLogoutCompletion]");
					CallbackRegistry.roomCallback.onLogoutCompletion(0);
				}
				break;
			// Only update types 0 and 1 reach onStreamListUpdate. A JSONException while reading
			// type is logged, and the break inside the try leaves the switch.
			case 1210:
				final LiveStreamInfo[] list = StreamListParser.parse(nativeMessage.getContent());
				try {
					int type = JsonUtil.getIntFromJson(nativeMessage.getContent(), "type");
					if (type != 0 && type != 1) {
						Logging.e(TAG, "recv unknown update type: " + type);
						break;
					}

					if (CallbackRegistry.networkCallback == null) {
						break;
					}

					CallbackRegistry.networkCallback.onStreamListUpdate(type, list);
				} catch (JSONException e) {
					Logging.format(TAG, "read update type failed, '%s'", nativeMessage.getContent());
				}
				break;
			// Mix stream outcomes go to LiveVideoMixStreamJNI; for 1301 the mix stream is stopped
			// first and then the status is reported.
			case 1300:
				LiveVideoMixStreamJNI.onMixStreamResult(nativeMessage.getStatus());
				break;
			case 1301:
				LiveVideoMixStreamJNI.stopMixStreamNative();
				LiveVideoMixStreamJNI.onMixStreamResult(nativeMessage.getStatus());
				break;
			default:
				Logging.e(TAG, "recv unknown native mess message: " + Integer.toHexString(nativeMessage.getMessageCode()));
				break;
			}
		}
	}

	/**
	 * Handles a list update the same way as room message 1210: the update type must be 0 or 1, and
	 * networkCallback must be set.
	 */
	private static void handleUpdateStreamList(NativeMessageInfo nativeMessage) {
		LiveStreamInfo[] list = StreamListParser.parse(nativeMessage.getContent());

		try {
			int type = JsonUtil.getIntFromJson(nativeMessage.getContent(), "type");
			if (type != 0 && type != 1) {
				Logging.e(TAG, "recv unknown update type: " + type);
				return;
			}

			if (CallbackRegistry.networkCallback == null) {
				return;
			}

			CallbackRegistry.networkCallback.onStreamListUpdate(type, list);
		} catch (JSONException e) {
			Logging.format(TAG, "read update type failed, '%s'", nativeMessage.getContent());
		}
	}

	/**
	 * Only code 1500 under ACTION_CALLBACK reaches customCallback. Other codes under that action
	 * are ignored silently, and other actions are logged.
	 */
	private static void handleDeviceMessage(NativeMessageInfo nativeMessage) {
		if (nativeMessage.getActionBits() == NativeMessageInfo.ACTION_CALLBACK) {
			switch (nativeMessage.getMessageCode()) {
			case 1500:
				if (CallbackRegistry.customCallback != null) {
					CallbackRegistry.customCallback.onDeviceEvent(nativeMessage.getStatus());
				}
				break;
			default:
				break;
			}
		} else {
			Logging.e(TAG, "unknown device message " + nativeMessage.getMessageCode());
		}
	}

	/**
	 * Calls native directly on the caller's thread.
	 */
	public static long getSDKUid(String appid, String uid) {
		return getSDKUidNative(appid, uid);
	}

	/**
	 * Applied on the caller's thread, first to the hardware encoder factory and then to native.
	 */
	public static void setLatencyMode(int level) {
		HardwareVideoEncoderFactory.setLatencyMode(level);
		setLatencyModeNative(level);
	}

	public static void startAudioSoundLevelUpdate() {
		nativeExecutor.post(new Runnable() {
			public void run() {
				startAudioSoundLevelUpdateNative();
			}
		});
	}

	public static void stopAudioSoundLevelUpdate() {
		nativeExecutor.post(new Runnable() {
			public void run() {
				stopAudioSoundLevelUpdateNative();
			}
		});
	}

	public static void setAudioSoundLevelEnableVad(final boolean vad) {
		nativeExecutor.post(new Runnable() {
			public void run() {
				setAudioSoundLevelEnableVadNative(vad);
			}
		});
	}

	/**
	 * The listener is registered before the login check, so it stays set even when the test is
	 * refused. Before login, the refusal goes through reportNotifyError as NETWORK_EVENT_1502 with
	 * CHUANG_SPEED_TEST_BEFORE_LOGIN, and nothing native runs.
	 */
	public static void startNetworkSpeedTest(final LiveVideoNetworkSpeedTestConfig config, NetworkSpeedTestCallback callback) {
		Logging.i(TAG, "[startNetworkSpeedTest] called: " + config + " " + callback);

		CallbackRegistry.videoCallback = callback;

		if (!loggedIn) {
			Logging.e(TAG, "start network speed test before login room");
			reportNotifyError(NativeMessageInfo.APP_TYPE_DEVICE, NativeMessageInfo.ACTION_TYPE_CALLBACK,
					NativeMessageInfo.NETWORK_EVENT_1502, ChuangLiveVideoError.CHUANG_SPEED_TEST_BEFORE_LOGIN);
			return;
		}

		nativeExecutor.post(new Runnable() {
			public void run() {
				startNetworkSpeedTestNative(config);
			}
		});
	}

	/**
	 * The listener is cleared at once, before the queued native stop runs.
	 */
	public static void stopNetworkSpeedTest() {
		Logging.i(TAG, "[stopNetworkSpeedTest] called");

		CallbackRegistry.videoCallback = null;

		nativeExecutor.post(new Runnable() {
			public void run() {
				stopNetworkSpeedTestNative();
			}
		});
	}

	/**
	 * The renderer is installed inside a task on nativeExecutor, not on the caller's thread.
	 */
	public static void setLocalCustomVideoRender(final ILiveVideoCustomVideoRender render) {
		Logging.i(TAG, "[setLocalCustomVideoRender] called: " + render);

		nativeExecutor.post(new Runnable() {
			public void run() {
				VideoMediaEngine.setRenderer(render);
			}
		});
	}

	/**
	 * The native render config is applied before the secondary renderer is installed, both in one
	 * task. config must be non-null, because its fields are read for the log.
	 */
	public static void setRemoteCustomVideoRender(final ILiveVideoCustomVideoRender render, final LiveVideoRenderConfig config) {
		Logging.i(TAG, "[setRemoteCustomVideoRender] called: " + render + ", bufferType: " + config.bufferType + ", bufferFormat: " + config.bufferFormat
				+ ", videoRenderType: " + config.videoRenderType);

		nativeExecutor.post(new Runnable() {
			public void run() {
				setEnableInternalVideoRenderNative(config);
				VideoMediaEngine.setSecondaryRenderer(render);
			}
		});
	}

	/**
	 * An invalid channel is refused after the log line. A null source is passed through, as
	 * logoutRoom does to drop a source.
	 */
	public static void setCustomVideoCaptureSource(final ILiveVideoCustomVideoCaptureSource source, final int channel) {
		Logging.i(TAG, "[setCustomVideoCaptureSource] called: " + source + ", channel: " + channel);

		if (!isValidPublishChannel(channel)) {
			return;
		}

		nativeExecutor.post(new Runnable() {
			public void run() {
				VideoMediaEngine.setCaptureSource(source, channel);
			}
		});
	}
	public static void setCustomVideoCaptureHandler(final ILiveVideoCustomVideoCaptureHandler handler) {
		Logging.i(TAG, "[setCustomVideoCaptureHandler] called: " + handler);

		nativeExecutor.post(new Runnable() {
			public void run() {
				VideoMediaEngine.setCaptureHandler(handler);
			}
		});
	}

	/**
	 * Records only the buffer type for the channel in publishConfigs; no native call is made here.
	 */
	public static void enableCustomVideoCapture(boolean enable, ChuangCustomVideoCaptureConfig config, ChuangPublishChannel channel) {
		Logging.i(TAG,
				"[enableCustomVideoCapture] called: " + enable + ", channel: " + channel.value() + ", type: " + config.chuangVideoBufferType.value());

		publishConfigs.setVideoBufferType(channel, config.chuangVideoBufferType);
	}

	/**
	 * Passes the config's sample rate and channel count to native along with the enable flag, so
	 * config must be non-null even when disabling.
	 */
	public static void setCustomAudioRender(final boolean enable, final LiveVideoAudioRenderConfig config) {
		Logging.i(TAG, "[setCustomAudioRender] called: " + enable);

		nativeExecutor.post(new Runnable() {
			public void run() {
				setCustomAudioRenderConfigNative(enable, config.sampleRate, config.channel);
			}
		});
	}

	/**
	 * A null source disables native custom capture for the publish channel and clears the registry
	 * entry. A non-null source enables it with the given sample rate and channel count. Native is
	 * configured before the Java registry, in the same task.
	 */
	public static void setCustomAudioCaptureSource(final ILiveVideoCustomAudioCaptureSource source, final int sampleRate, final int channel, final int publishChannel) {
		if (!isValidPublishChannel(publishChannel)) {
			return;
		}

		Logging.i(TAG, "[setCustomAudioCaptureSource] called: " + source + ", publish channel: " + publishChannel);

		nativeExecutor.post(new Runnable() {
			public void run() {
				setCustomAudioCaptureSourceConfigNative(source != null, sampleRate, channel, publishChannel);
				AudioSourceRegistry.setCaptureSource(source, publishChannel);
			}
		});
	}

	/**
	 * Cached only; no native call is made.
	 */
	public static void setPublishAudioOnly(ChuangPublishChannel chuangPublishChannel, boolean isonlyAudio) {
		publishConfigs.setAudioOnly(chuangPublishChannel, isonlyAudio);
	}

	/**
	 * Runs on the caller's thread, unlike most setters here.
	 */
	public static void setVersion(final String version) {
		Logging.i(TAG, "[setVersion] called: " + version);

		setVersionNative(version);
	}

	public static native String getSDKVersion();

	/**
	 * Each audio-processing switch (ANS here, AGC and AEC below) is queued to native unchanged.
	 */
	public static void enableANS(final boolean enable) {
		Logging.i(TAG, "[enableANS] called:" + enable);

		nativeExecutor.post(new Runnable() {
			public void run() {
				enableANSNative(enable);
			}
		});
	}

	public static void enableAGC(final boolean enable) {
		Logging.i(TAG, "[enableAGC] called:" + enable);

		nativeExecutor.post(new Runnable() {
			public void run() {
				enableAGCNative(enable);
			}
		});
	}

	public static void enableAEC(final boolean enable) {
		Logging.i(TAG, "[enableAEC] called:" + enable);

		nativeExecutor.post(new Runnable() {
			public void run() {
				enableAECNative(enable);
			}
		});
	}

	/**
	 * channel.value() is read inside the task.
	 */
	public static void enableAudioMixing(final boolean enable, final ChuangPublishChannel channel) {
		Logging.i(TAG, "[enableAudioMixing] called: " + enable + ", channel: " + channel);

		nativeExecutor.post(new Runnable() {
			public void run() {
				enableAudioMixingNative(enable, channel.value());
			}
		});
	}

	/**
	 * The handler is stored in AudioSourceRegistry from a task on nativeExecutor.
	 */
	public static void setAudioMixingHandler(final ILiveVideoAudioMixingHandler handler) {
		Logging.i(TAG, "[setAudioMixingHandler] called: " + handler);

		nativeExecutor.post(new Runnable() {
			public void run() {
				AudioSourceRegistry.setMixingHandler(handler);
			}
		});
	}

	/**
	 * A null buffer or a non-positive length returns CHUANG_INVALID_PARAMETERS. Otherwise native
	 * is called on the caller's thread and 0 is returned, whatever native did with the buffer.
	 */
	public static int fetchCustomAudioRenderPCMData(ByteBuffer buffer, int dataLength) {
		if (buffer == null || dataLength <= 0) {
			return ChuangLiveVideoError.CHUANG_INVALID_PARAMETERS;
		}

		fetchCustomAudioRenderPCMDataNative(buffer, dataLength);
		return 0;
	}

	public static native void setLogLevel(int level);

	/**
	 * 获取发布流的视频参数
	 */
	public static ChuangVideoConfig getPublishVideoConfig(ChuangPublishChannel publishChannel) {
		// Reads the cached config for the channel; nothing is asked of native.
		return publishConfigs.getVideoConfig(publishChannel);
	}

	/**
	 * 设置发布流的视频参数
	 */
	public static void setPublishVideoConfig(ChuangPublishChannel publishChannel, final ChuangVideoConfig config) {
		// Updates the cache first, then captures the stream id, render mode, encode width, height
		// and bitrate on the caller's thread. Native receives them only if the channel already has
		// a stream id; for example, 1280x720 at 1500 kbps is then applied to that stream, and
		// otherwise it is only cached.
		publishConfigs.updateVideoConfig(publishChannel, config);

		final String streamID = publishConfigs.getStreamId(publishChannel);
		final int renderMode = config.videoRenderMode.value();
		final int width = config.encodeWidth;
		final int height = config.encodeHeight;
		final int bitrate = config.bitrateKbps;

		nativeExecutor.post(new Runnable() {
			public void run() {
				if (!TextUtils.isEmpty(streamID)) {
					setVideoRenderModeNative(streamID, renderMode);
					setVideoPublishConfigNative(streamID, width, height, bitrate);
				}
			}
		});
	}

	/**
	 * 设置发布流的音频参数
	 */
	public static void setPublishAudioConfig(ChuangPublishChannel chuangPublishChannel, final ChuangAudioConfig config) {
		// Cached only; no native call is made.
		publishConfigs.setAudioConfig(chuangPublishChannel, config);
	}

	/**
	 * 用RC4算法加密字符串
	 */
	public static void rc4Encrypt(String contentIn, ByteBuffer contentOut, int contentLen, String key, int keyLen) {
		// Forwards all arguments unchanged to native on the caller's thread.
		rc4EncryptNative(contentIn, contentOut, contentLen, key, keyLen);
	}

	/**
	 * This and the next two send methods hand frames straight to VideoMediaEngine on the caller's
	 * thread and return its result, without going through nativeExecutor.
	 */
	public static int sendCustomVideoCaptureTextureData(int textureId, int format, int width, int height, int rotation, float[] matrix,
			long referenceTimeMillisecond, ChuangPublishChannel channel) {
		return VideoMediaEngine.sendVideoCaptureTexture(textureId, format, width, height, rotation, matrix, referenceTimeMillisecond, channel);
	}

	public static int sendCustomVideoCaptureRawData(ByteBuffer data, int dataLength, ChuangVideoFrameParam param, long referenceTimeMillisecond,
			ChuangPublishChannel publishChannel) {
		return VideoMediaEngine.sendVideoCaptureData(data, dataLength, param, referenceTimeMillisecond, publishChannel);
	}

	public static int sendCustomVideoCaptureEncodedData(ByteBuffer data, int dataLength, ChuangVideoEncodedFrameParam param,
			long referenceTimeMillisecond, ChuangPublishChannel publishChannel) {
		return VideoMediaEngine.sendEncodedVideoCapture(data, dataLength, param, referenceTimeMillisecond, publishChannel);
	}

	/**
	 * Only queues the availability flag for native.
	 */
	public static void noticeNetworkStateChange(final boolean available) {
		nativeExecutor.post(new Runnable() {
			public void run() {
				noticeNetworkStateChangeNative(available);
			}
		});
	}

	/**
	 * Public, so it can also be called directly, bypassing the executor.
	 */
	public static native void noticeNetworkStateChangeNative(boolean available);

	/**
	 * The initSDK task stores its result in sdkInitialized.
	 */
	private static native boolean initSDKNative();

	/**
	 * The parameter names differ from what loginRoom passes, which is appId, roomId, userId and
	 * userRole, in that order.
	 */
	private static native boolean loginRoomNative(String channel, String roomId, String streamID, int roomType);

	private static native void logoutRoomNative(int logoutType);

	static native boolean startPublishStreamNative(ChuangPublishConfig config);

	private static native void stopPublishStreamNative(String streamID);

	/**
	 * Takes the restart message code; restartPublishStream uses it.
	 */
	private static native void stopPublishStreamNativeWithCode(String streamID, int code);

	private static native boolean startPlayStreamNativeWithConfig(LiveVideoPlayConfig config, Object view);

	public static native void updatePlayStreamNative(String streamID, Object view);

	private static native void stopPlayStreamNative(String streamID);

	/**
	 * Takes the status from a viewer restart message; restartPlayStream uses it.
	 */
	private static native void stopPlayStreamNativeWithCode(String streamID, int code);

	private static native void setAudioMuteNative(String streamID, boolean mute);

	private static native void setVideoMuteNative(String streamID, boolean mute);

	private static native boolean setExternalVideoFlipNative(String streamID, int flip);

	public static native void sendRequestUserStreamList();

	public static native void reportCrashMessageNative(String content);

	public static native void reportMessageNative(int errtype, String content);

	private static native void restartAudioRenderNative();

	private static native void sendPublishStreamMessageNative(String streamID, String message);

	/**
	 * getSDKUid passes appid and uid in that order.
	 */
	private static native long getSDKUidNative(String channel, String roomId);

	private static native void setLatencyModeNative(int mode);

	private static native void setAudioSoundLevelSmoothNative(int factor);

	private static native void setAudioSoundLevelCallbackIntervalNative(int interval);

	private static native void startAudioSoundLevelUpdateNative();

	private static native void stopAudioSoundLevelUpdateNative();

	private static native void setAudioSoundLevelEnableVadNative(boolean vad);

	private static native void startNetworkSpeedTestNative(LiveVideoNetworkSpeedTestConfig networkSpeedTestConfig);

	private static native void stopNetworkSpeedTestNative();

	private static native void setAudioRecordConfigNative(LiveVideoAudioRecordConfig config, int channel);

	private static native void startAudioRecordNative(int channel);

	private static native void stopAudioRecordNative(int channel);

	private static native void setVideoRenderModeNative(String streamID, int scaleMode);

	private static native void setVideoRenderFlipModeNative(String streamID, int flipMode);

	private static native void setVersionNative(String version);

	private static native void enableAECNative(boolean enable);

	private static native void enableAGCNative(boolean enable);

	private static native void enableANSNative(boolean enable);

	private static native void setCustomAudioCaptureSourceConfigNative(boolean captureSourceEnable, int sampleRate, int channel, int publishChannel);

	private static native void setEnableInternalVideoRenderNative(LiveVideoRenderConfig config);

	private static native void setCustomAudioRenderConfigNative(boolean enable, int sampleRate, int channel);

	private static native void enableAudioMixingNative(boolean enable, int channel);

	private static native void fetchCustomAudioRenderPCMDataNative(ByteBuffer data, int dataLen);

	private static native void rc4EncryptNative(String src, ByteBuffer dst, int dstLength, String key, int keyLength);
	private static native void takePublishSnapshotNative(String streamID, IChuangPublisherTakeSnapshotCallback callback);
	private static native void takePlaySnapshotNative(String streamID, IChuangPlayerTakeSnapshotCallback callback);
	private static native void setVideoPublishConfigNative(String streamID, int width, int height, int bitrate);
}
