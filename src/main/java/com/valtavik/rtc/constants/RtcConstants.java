package com.valtavik.rtc.constants;

/**
 * Process-wide values of the SDK: its name and version, and what the engine last set for the app and
 * the room. The static fields are written by ChuangLiveEngineImpl and read by the reporter.
 */
public class RtcConstants {
    public static final String SDK_NAME = "ChuangRtc";
    public static final String SDK_VERSION = "1.0.0";

    /** The reporter's token credentials; none are issued with the SDK. */
    public static String tokenKey = "";
    public static String tokenSecret = "";

    public static String rtcAppId;
    public static String rtcAppKey;
    public static String decryptedAppKey;
    public static String roomId;
    public static String userId;
    public static String sessionId;
    public static String streamId;
}
