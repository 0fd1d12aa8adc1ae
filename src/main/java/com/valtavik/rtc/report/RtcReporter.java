/*
 * Sends SDK reports to the server, one new thread per call: a token check whose reply carries an
 * encrypted app key, client events, and error logs. Each method fills a string map from its
 * arguments and from shared values in RtcConstants. It turns the map into JSON with JsonUtils and
 * posts it through the NetworkClient singleton. Only the token check reports to a
 * ReporterListener; event and error reports just log the outcome. The listener is read when the
 * reply arrives, not when the request starts.
 */
package com.valtavik.rtc.report;

import android.util.Base64;
import android.util.Log;

import com.valtavik.rtc.constants.RtcConstants;
import com.valtavik.rtc.crypto.XxteaCipher;
import com.valtavik.rtc.util.HashUtil;
import com.valtavik.rtc.livevideo.report.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RtcReporter {
	public final String TAG = RtcReporter.class.getSimpleName();

	public final String PATH_CHECK_TOKEN = "/token/checkToken";
	public final String PATH_CLIENT_EVENT = "/rt/client_event";
	public final String PATH_LOG_UPLOAD = "/log/upload";



	public interface ReporterListener {
		void onSuccess(String appkey);

		void onFailure();

		void onError();
	}

	/**
	 * Null means checkToken outcomes are dropped; set through setListener.
	 */
	ReporterListener listener;

	public RtcReporter(){

	}


	/**
	 * Reply mapping: HTTP 200 with status 1 calls onSuccess with the decrypted key; any other
	 * status, an HTTP error, or an I/O or JSON error calls onFailure; a socket timeout calls
	 * onError.
	 */
	public final void checkToken(String token, String enckey) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("encrypt", enckey);
		params.put("version", RtcConstants.SDK_VERSION);

		(new Thread(new Runnable() {
			@Override
			public final void run() {
				NetworkClient.getInstance().postJson(PATH_CHECK_TOKEN, JsonUtils.toJson(params), new NetworkClient.ResponseListener() {

					@Override
					public final void onSuccess(int responseCode, String response) {
						// If parsing or decrypting throws, for example because data or data.appKey
						// is missing, the stack trace is printed and no listener method is called.
						try {
							JSONObject result = new JSONObject(response);
							JSONObject data = result.getJSONObject("data");
							String appKey = data.getString("appKey");
							String decrypted = XxteaCipher.decryptToString(appKey, "YOUR_DECRYPT_KEY");
							// Stored in the shared RtcConstants field before the listener is told,
							// so code run from onSuccess already sees the new key.
							RtcConstants.decryptedAppKey = decrypted;
							Log.e(TAG, "requestSuc: " + decrypted);
							if (listener != null) {
								listener.onSuccess(decrypted);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public final void onFailure(String code) {
						if (listener != null) {
							listener.onFailure();
						}
					}

					@Override
					public void onTimeout() {
						if (listener != null) {
							listener.onError();
						}
					}
				});
			}
		})).start();
	}


	/**
	 * Only "" + cuid turns a null into the text "null"; the other arguments go in as given.
	 */
	private void reportEvent(String event, String roomName, String uid, String cuid, String streamMode, String streamId, String reason, String ext, String value) {

		final Map<String, String> params = new HashMap<String, String>();
		params.put("itoken", generateItoken());
		params.put("uid", uid);
		params.put("appKey", RtcConstants.rtcAppKey);
		params.put("version", RtcConstants.SDK_VERSION);
		params.put("value", value);
		params.put("event", event);
		// Whole seconds, not milliseconds: 1700000123456 ms / 1000 gives "1700000123".
		params.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("streamMode", streamMode);
		params.put("streamName", streamId);
		params.put("roomName", roomName);
		params.put("deviceType", "Android");
		params.put("cuid", "" + cuid);
		params.put("reason", reason);
		params.put("ext", ext);
		(new Thread(new Runnable() {
			@Override
			public final void run() {
				NetworkClient.getInstance().postJsonUtf8(PATH_CLIENT_EVENT, JsonUtils.toJson(params), new NetworkClient.ResponseListener() {
					@Override
					public final void onSuccess(int code, String response) {
						Log.i(TAG, "reportEvent=======Success " + code + "   " + response);
					}

					@Override
					public final void onFailure(String code) {
						Log.i(TAG, "reportEvent=======failed " + code);
					}

					@Override
					public void onTimeout() {
					}
				});
			}
		})).start();
	}

	private void reportErrorCode(String action, String code, String reason) {
		Map<String, String> logContent = new HashMap<String, String>();
		// room and stream both take RtcConstants.roomId.
		logContent.put("room", RtcConstants.roomId);
		logContent.put("stream", RtcConstants.roomId);
		logContent.put("action", action);
		logContent.put("errorCode", code);
		logContent.put("reason", reason);
		String json = JsonUtils.toJson(logContent);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("itoken", generateItoken());
		params.put("appKey", RtcConstants.rtcAppKey);
		params.put("uid", RtcConstants.userId);
		params.put("deviceType", "Android");
		params.put("logType", "userError");
		long currentTimeMillis = System.currentTimeMillis();
		String logTime = formatTime(currentTimeMillis);
		params.put("logTime", logTime);
		// logContent is already a JSON string, so it is nested as one string value, and the server
		// receives JSON text inside JSON.
		params.put("logContent", json);
		params.put("version", RtcConstants.SDK_VERSION);

		(new Thread(new Runnable() {
			@Override
			public final void run() {
				NetworkClient.getInstance().postJsonUtf8(PATH_LOG_UPLOAD, JsonUtils.toJson(params), new NetworkClient.ResponseListener() {
					@Override
					public final void onSuccess(int code, String response) {
						Log.i(TAG, "reportErrorCode=======Success " + code + "   " + response);
					}

					@Override
					public final void onFailure(String code) {
						Log.i(TAG, "reportErrorCode=======failed :" + code);
					}

					@Override
					public void onTimeout() {
					}
				});
			}
		})).start();
	}

	// key + '-' + hash(hash(key) + hash(secret)), Base64 encoded without line wraps
	private static String generateItoken() {
		String key = RtcConstants.tokenKey;
		String secret = RtcConstants.tokenSecret;
		// Computed again on every report from the current tokenKey and tokenSecret; getBytes uses
		// the platform default charset.
		String raw = key + '-' + HashUtil.hash(HashUtil.hash(key) + HashUtil.hash(secret));
		return Base64.encodeToString(raw.getBytes(), Base64.NO_WRAP);
	}

	private static String formatTime(long timeStamp) {
		// A new SimpleDateFormat on each call keeps that non-thread-safe class from being shared
		// across report threads; the output uses the device's local time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date(timeStamp));
	}

	public void setListener(ReporterListener l) {
		// Replaces any earlier listener; passing null makes checkToken outcomes be dropped.
		listener = l;

	}

}
