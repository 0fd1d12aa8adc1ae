/*
 * A lazily created singleton that sends HTTP POST requests to a fixed base URL plus a caller-given
 * path. It reads the whole response body, parses it as JSON and reports the result through a
 * ResponseListener. The form sender writes URL-encoded key=value pairs and treats JSON code 0 as
 * success. The two JSON senders write the string as given and treat JSON status 1 as success. Each
 * call blocks until the reply is read, and listener callbacks run on the calling thread;
 * RtcReporter calls these methods from new threads.
 */
package com.valtavik.rtc.report;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkClient {
	private static final String TAG = NetworkClient.class.getSimpleName();
	/**
	 * The path argument is appended to this base as is, so a path such as /log/upload must bring
	 * its own leading slash.
	 */
	private String baseUrl = "https://api-rtc.example";


	/**
	 * volatile, so a thread that sees a non-null reference in the unlocked check also sees a fully
	 * built object.
	 */
	private static volatile NetworkClient instance;

	private NetworkClient() {
	}

	public static NetworkClient getInstance() {
		if (instance == null) {
			synchronized (NetworkClient.class) {
				// Second check inside the lock stops two threads that both saw null from each
				// creating an instance; the first check skips the lock once one exists.
				if (instance == null) {
					instance = new NetworkClient();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds the body as key=value pairs, each followed by '&': values are URL-encoded as UTF-8
	 * but keys are not, so {a: "x y"} becomes "a=x+y&", trailing '&' included.
	 */
	private void postForm(String urlParams, Map<String, String> params, ResponseListener listener) {

		try {

			URL url = new URL(baseUrl + urlParams);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.connect();

			DataOutputStream dos = new DataOutputStream(con.getOutputStream());
				StringBuilder paramBuilder = new StringBuilder();

			for (String key : params.keySet()) {
				String value = params.get(key);

				paramBuilder.append(key + "=" + URLEncoder.encode(value, "UTF-8") + "&");
			}
			dos.writeBytes(paramBuilder.toString());
			dos.flush();
			dos.close();


			// Only HTTP 200 leads to parsing the body; any other status goes to onFailure with the
			// status number as text, such as "404".
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String data;
				// readLine drops line breaks, so a multi-line body is joined without them before
				// JSON parsing.
				while ((data = in.readLine()) != null) {
					builder.append(data);
				}

				in.close();
				JSONObject jsonObject = new JSONObject(builder.toString());
				Log.e(TAG, "postParameter: " + jsonObject.toString());
				int code = jsonObject.getInt("code");
				String info = jsonObject.getString("msg");
				// With HTTP 200, only JSON code 0 reaches onSuccess; any other code is logged, and
				// no listener method is called.
				if (code==0) {
					listener.onSuccess(con.getResponseCode(), builder.toString());
				} else {
					Log.e(TAG, "report failed " + code + "     " + info + ", " + paramBuilder);
				}
			} else {
				Log.e(TAG, "postParameter: " + con.getResponseCode());
				listener.onFailure(String.valueOf(con.getResponseCode()));
			}
			con.disconnect();
		} catch (Exception e) {
			// Any exception, including bad JSON, a missing code or msg field, or a timeout, goes
			// to onFailure with its message, which can be null.
			listener.onFailure(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Writes param as the body with the platform default charset and skips writing when it is null
	 * or empty; the only sender here that sets timeouts and uses onTimeout.
	 */
	public void postJson(String urlParams, String param, ResponseListener listener) {
		try {

			URL url = new URL(baseUrl + urlParams);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setDoInput(true);
			// Connect and read are each limited to 3000 ms; going over either throws
			// SocketTimeoutException, which goes to onTimeout rather than onFailure.
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.connect();

			StringBuilder paramBuilder = new StringBuilder();

			if (param != null && !TextUtils.isEmpty(param)) {

				OutputStream outputStream = con.getOutputStream();
				outputStream.write(param.getBytes());
				outputStream.flush();
				outputStream.close();
			}

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String data;
				while ((data = in.readLine()) != null) {
					builder.append(data);
				}

				in.close();
				JSONObject jsonObject = new JSONObject(builder.toString());
				Log.e(TAG, "postParameter: " + jsonObject.toString());
				int status = jsonObject.getInt("status");
				String info = jsonObject.getString("info");
				// A non-1 status calls onFailure with the HTTP code, so a request the server
				// refused still reports "200".
				if (status == 1) {
					listener.onSuccess(con.getResponseCode(), builder.toString());
				} else {
					listener.onFailure(String.valueOf(con.getResponseCode()));
					Log.e(TAG, "report failed " + status + "     " + info + ", " + paramBuilder);
				}
			} else {
				Log.e(TAG, "postParameter: " + con.getResponseCode());
				listener.onFailure(String.valueOf(con.getResponseCode()));
			}
			con.disconnect();
		} catch (SocketTimeoutException e){
			listener.onTimeout();
		}  catch (IOException e) {
			listener.onFailure(e.getMessage());
			e.printStackTrace();
		} catch (JSONException e) {
			listener.onFailure(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * post a json string to server, asking for a UTF-8 response
	 *
	 * @param urlParams path appended to the base url
	 * @param param  the json body
	 * @param listener receives the result
	 */

	public void postJsonUtf8(String urlParams, String param, ResponseListener listener) {

		// Same status 1 rule as postJson, but it sets no timeouts, so every exception goes to
		// onFailure, and a non-1 status is only logged with no callback.
		try {

			URL url = new URL(baseUrl + urlParams);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json;charset=UTF-8");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.connect();

			DataOutputStream dos = new DataOutputStream(con.getOutputStream());

			StringBuilder paramBuilder = new StringBuilder();

			if (param != null && !TextUtils.isEmpty(param)) {
				OutputStream outputStream = con.getOutputStream();
				outputStream.write(param.getBytes());
				outputStream.flush();
				outputStream.close();
			}

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String data;
				while ((data = in.readLine()) != null) {
					builder.append(data);
				}

				in.close();
				JSONObject jsonObject = new JSONObject(builder.toString());
				Log.e(TAG, urlParams+"    postParameter: " + jsonObject.toString());
				int status = jsonObject.getInt("status");
				String info = jsonObject.getString("info");
				if (status == 1) {
					listener.onSuccess(con.getResponseCode(), builder.toString());
				} else {
					Log.e(TAG, "report failed " + status + "     " + info + ", " + paramBuilder);
				}
			} else {
				Log.e(TAG, "postParameter: " + con.getResponseCode());
				listener.onFailure(String.valueOf(con.getResponseCode()));
			}
			con.disconnect();
		} catch (Exception e) {
			listener.onFailure(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * onSuccess gets the HTTP status and the raw body; onFailure gets either an HTTP status as
	 * text or an exception message that may be null; onTimeout is called only by postJson.
	 */
	public interface ResponseListener {
		void onSuccess(int code, String response);

		void onFailure(String code);

		void onTimeout();
	}
}
