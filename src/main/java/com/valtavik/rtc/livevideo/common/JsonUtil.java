package com.valtavik.rtc.livevideo.common;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    private static final String TAG = JsonUtil.class.getSimpleName();

    /**
     * Bad JSON or a missing or non-numeric key throws JSONException.
     */
    public static int getIntFromJson(String msgString, String key) throws JSONException {
        JSONObject json = new JSONObject(msgString);
        return json.getInt(key);
    }
}
