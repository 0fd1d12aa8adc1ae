/*
 * Sends form-encoded parameters by HTTP POST to a fixed report URL and passes the result to a
 * listener. upload blocks the calling thread through connect, write and read. On HTTP 200 it reads
 * the whole body, logs the sent parameters when the body's code is not 0, and passes the body to
 * onSuccess. Any other status, or any exception, ends in onFailure.
 */
package com.valtavik.rtc.livevideo.report;

import com.valtavik.rtc.livevideo.common.Logging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class ReportUploader {

    private static final String TAG = ReportUploader.class.getSimpleName();
    private static final String REPORT_URL = "https://report.example:8190/rpt/";
    private static volatile ReportUploader instance;

    private ReportUploader() {
    }

    public static ReportUploader getInstance() {
        if (instance == null) {
            synchronized (ReportUploader.class) {
                if (instance == null) {
                    instance = new ReportUploader();
                }
            }
        }
        return instance;
    }

    /**
     * static, so callers reaching it through getInstance get no per-instance state. Each pair is
     * written as name=encoded value followed by &, so {value: "a+b"} sends value=a%2Bb& with the
     * trailing & kept.
     */
    public static void upload(Map<String, String> paraMap, UploadListener listener) {
        HttpURLConnection connection;
        try {
            URL url = new URL(REPORT_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.connect();
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            StringBuilder requestParameters = new StringBuilder();
            for (String paraName : paraMap.keySet()) {
                requestParameters.append(paraName + "=" + URLEncoder.encode(paraMap.get(paraName), "UTF-8") + "&");
            }
            // writeBytes sends only the low byte of each char; after URL encoding the text is
            // ASCII, so nothing is lost.
            dos.writeBytes(requestParameters.toString());
            dos.flush();
            dos.close();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder sb = new StringBuilder();
                // readLine strips line breaks, so a multi-line body is joined into one line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                String data = sb.toString();
                // The body must be JSON with code and msg fields; otherwise the exception skips
                // onSuccess and the catch calls onFailure. An exception thrown inside onSuccess
                // also reaches that catch.
                JSONObject jsonObject = new JSONObject(data);
                int code = jsonObject.getInt("code");
                String msg = jsonObject.getString("msg");
                String ilog = "report failed: len: %d, code: %d, msg: %s, data: %s";
                if (code != 0) {
                    Logging.formatError(TAG, ilog, requestParameters.length(), code, msg, requestParameters);
                }
                listener.onSuccess(data);
            } else {
                Logging.e(TAG, "postParameter: " + connection.getResponseCode());
                listener.onFailure();
            }
            connection.disconnect();
        } catch (Exception e) {
            listener.onFailure();
            e.printStackTrace();
        }
    }

    /**
     * onSuccess receives the raw response body; onFailure carries no detail.
     */
    public interface UploadListener {

        void onSuccess(String jsonData);

        void onFailure();
    }

}
