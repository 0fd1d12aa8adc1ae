package com.valtavik.rtc.livevideo.jni;

import com.valtavik.rtc.livevideo.callback.ErrorCallback;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.liveroom.mixstream.LiveVideoStreamMixConfig;

/**
 * Stream mixing in the native engine. The last config started is kept so that it can be sent again
 * after a publish restart; the result of a start arrives as room message 1300 or 1301.
 */
public class LiveVideoMixStreamJNI {
	private static final String TAG = LiveVideoMixStreamJNI.class.getSimpleName();

	private static volatile ErrorCallback callback;
	private static volatile LiveVideoStreamMixConfig lastConfig;

	public static void setCallback(ErrorCallback errorCallback) {
		callback = errorCallback;
	}

	public static boolean startMixStream(LiveVideoStreamMixConfig config) {
		lastConfig = config;
		return startMixStreamNative(config);
	}

	/**
	 * Sends the last started config again, if any.
	 */
	static void restoreMixStreamConfig() {
		LiveVideoStreamMixConfig config = lastConfig;
		if (config != null) {
			Logging.i(TAG, "restore mix stream config");
			startMixStreamNative(config);
		}
	}

	/**
	 * 0 when mixing started, any other status a 13001-13007 error; the callback is told, and on 0
	 * it hands the engine its current config again.
	 */
	static void onMixStreamResult(int status) {
		ErrorCallback cb = callback;
		if (cb != null) {
			cb.onError(status);
		}
	}

	private static native boolean startMixStreamNative(LiveVideoStreamMixConfig config);

	public static native void stopMixStreamNative();
}
