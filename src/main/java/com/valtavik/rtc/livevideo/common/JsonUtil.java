package com.valtavik.rtc.livevideo.common;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class JsonUtil {
    private static final String TAG = JsonUtil.class.getSimpleName();

    /**
     * Bad JSON or a missing or non-numeric key throws JSONException, rethrown unchecked via
     * SneakyThrows.
     */
    @SneakyThrows
    public static int getIntFromJson(String msgString, String key) {
        JSONObject json = new JSONObject(msgString);
        return json.getInt(key);
    }
}
