/*
 * Packs and unpacks the native message code: one int holds application bits 20 to 23, action bits
 * 16 to 19 and a 16-bit message code, and parse splits it and reads streamID and status from a
 * JSON string. The shifted APPLICATION_* and ACTION_* constants match parse's masked fields, while
 * the APP_TYPE_* and ACTION_TYPE_* values are the small numbers the handlers compare with.
 * Instances come only from parse, are read through getters, and toString names the parts for logs.
 */
package com.valtavik.rtc.livevideo.message;

import com.valtavik.rtc.livevideo.common.Logging;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeMessageInfo {

    private static final String logTag = NativeMessageInfo.class.getSimpleName();

    /**
     * Masks keep fields in place rather than shifting them down, so a viewer code yields
     * applicationBits 0x200000, not 2; bits above 23 are dropped.
     */
    private static final int APPLICATION_MASK = 0xF00000;
    private static final int ACTION_MASK = 0x0F0000;
    private static final int MESSAGE_MASK = 0x00FFFF;

    /**
     * Each APPLICATION_X equals APP_TYPE_X << 20, for example APPLICATION_VIEWER is 0x200000.
     */
    public static final int APPLICATION_PUBLISHER = 1 << 20;
    public static final int APPLICATION_VIEWER = 2 << 20;
    public static final int APPLICATION_MESS = 3 << 20;
    public static final int APPLICATION_DEVICE = 4 << 20;

    /**
     * These are unshifted, and MessageDispatcher keys handlers by them. APP_TYPE_DEVICE is 4, while
     * APPLICATION_DEVICE is 0x400000.
     */
    public static final int APP_TYPE_PUBLISHER = 1;
    public static final int APP_TYPE_VIEWER = 2;
    public static final int APP_TYPE_MESS = 3;
    public static final int APP_TYPE_DEVICE = 4;

    /**
     * Each ACTION_X equals ACTION_TYPE_X << 16; ACTION_CALLBACK is 0x20000.
     */
    public static final int ACTION_NOTHING = 0;
    public static final int ACTION_RESTART = 1 << 16;
    public static final int ACTION_CALLBACK = 2 << 16;
    public static final int ACTION_RESTART_CALLBACK = 3 << 16;

    /**
     * Unshifted values. The handlers compare LiveVideoMessage.action against ACTION_TYPE_CALLBACK.
     */
    public static final int ACTION_TYPE_NOTHING = 0;
    public static final int ACTION_TYPE_RESTART = 1;
    public static final int ACTION_TYPE_CALLBACK = 2;
    public static final int ACTION_TYPE_RESTART_CALLBACK = 3;

    /**
     * Message codes below all fit in the low 16 bits, under MESSAGE_MASK.
     */
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int PUBLISH_NOTIFY = 10;

    public static final int TYPE_100 = 100;
    public static final int TYPE_101 = 101;

    public static final int TYPE_104 = 104;
    public static final int TYPE_105 = 105;
    public static final int TYPE_106 = 106;
    public static final int TYPE_107 = 107;
    public static final int TYPE_108 = 108;
    public static final int TYPE_109 = 109;
    public static final int TYPE_110 = 110;
    public static final int TYPE_111 = 111;
    public static final int TYPE_112 = 112;
    public static final int TYPE_113 = 113;
    public static final int TYPE_114 = 114;
    public static final int TYPE_115 = 115;
    public static final int CAPTURE_AUDIO_LEVEL = 116;
    public static final int PLAY_AUDIO_LEVEL = 117;
    public static final int PLAY_NOTIFY = 118;

    public static final int TYPE_801 = 801;

    public static final int TYPE_900 = 900;
    public static final int TYPE_901 = 901;

    public static final int TYPE_1000 = 1000;
    public static final int TYPE_1001 = 1001;
    public static final int TYPE_1002 = 1002;
    public static final int TYPE_1003 = 1003;
    public static final int TYPE_1004 = 1004;
    public static final int TYPE_1005 = 1005;
    public static final int TYPE_1006 = 1006;

    public static final int TYPE_1104 = 1104;

    public static final int TYPE_1200 = 1200;
    public static final int TYPE_1201 = 1201;
    public static final int TYPE_1204 = 1204;
    public static final int TYPE_1205 = 1205;
    public static final int TYPE_1206 = 1206;
    public static final int TYPE_1207 = 1207;
    public static final int TYPE_1208 = 1208;
    public static final int TYPE_1210 = 1210;

    public static final int TYPE_1300 = 1300;
    public static final int TYPE_1301 = 1301;

    public static final int TYPE_1400 = 1400;
    public static final int TYPE_1401 = 1401;
    public static final int TYPE_1402 = 1402;
    public static final int TYPE_1403 = 1403;

    public static final int TYPE_1500 = 1500;
    public static final int NETWORK_EVENT_1501 = 1501;
    public static final int NETWORK_EVENT_1502 = 1502;
    public static final int NETWORK_EVENT_1503 = 1503;
    public static final int NETWORK_SPEED_TEST = 1504;

    private int applicationBits;
    private int actionBits;
    private int messageCode;

    /**
     * Stays 0 when the JSON has no status key.
     */
    private int status;

    private String streamID;
    private String content;

    /**
     * Plain bitwise OR with no masking: each argument must stay inside its own field, or its bits
     * merge into a neighbour. Example: combineCodes(APPLICATION_VIEWER, ACTION_CALLBACK,
     * PLAY_NOTIFY) is 0x200000 | 0x20000 | 0x76 = 0x220076.
     */
    public static int combineCodes(int application, int action, int message) {
        return application | action | message;
    }

    /**
     * parse(0x220076, json) returns applicationBits 0x200000, actionBits 0x20000 and messageCode
     * 0x76 (118). Malformed JSON yields null, so callers must check the result; a missing key
     * leaves streamID null or status 0.
     */
    public static NativeMessageInfo parse(int extra, String content) {
        NativeMessageInfo messageInfo = new NativeMessageInfo();
        messageInfo.applicationBits = extra & APPLICATION_MASK;
        messageInfo.actionBits = extra & ACTION_MASK;
        messageInfo.messageCode = extra & MESSAGE_MASK;
        messageInfo.content = content;
		/*
		{
			"streamID": "rtmp://xx",
			"status": 2
		}
		 */
        try {
            JSONObject object = new JSONObject(content);
            if (object.has("streamID")) {
                messageInfo.streamID = object.getString("streamID");
            }

            if (object.has("status")) {
                // If status can't be read as an int, getInt throws JSONException and the whole
                // parse returns null, even though the code bits were already split.
                messageInfo.status = object.getInt("status");
            }

        } catch (JSONException e) {
            Logging.e(logTag, "parse json failed: " + content);
            return null;
        }

        return messageInfo;
    }

    /**
     * Private, so parse is the only way to build an instance.
     */
    private NativeMessageInfo() {

    }

    public final int getApplicationBits() {
        return applicationBits;
    }

    public final int getActionBits() {
        return actionBits;
    }

    public final int getMessageCode() {
        return messageCode;
    }

    public final String getContent() {
        return content;
    }

    public final String getStreamID() {
        return streamID;
    }

    public final int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Locale.US keeps the formatting fixed whatever the device locale; a code of 0x220076
        // prints msg: [0x76].
        return String.format(Locale.US, "application: [%s], action: [%s], msg: [0x%X], content: [%s]",
                applicationName(applicationBits), actionName(actionBits), messageCode, content);
    }

    /**
     * Compares against the shifted APPLICATION_* values, so it expects applicationBits as parse
     * stores them; any other value, including an unshifted APP_TYPE_*, gives unknown.
     */
    private static String applicationName(int application) {
        String name;
        switch (application) {
            case APPLICATION_PUBLISHER:
                name = "publisher";
                break;
            case APPLICATION_VIEWER:
                name = "viewer";
                break;
            case APPLICATION_MESS:
                name = "mess";
                break;
            default:
                name = "unknown";
        }

        return name;
    }

    /**
     * Likewise takes shifted action bits; values outside the three listed cases,
     * ACTION_TYPE_CALLBACK's 2 among them, read as unknown.
     */
    private static String actionName(int action) {
        String name;
        switch (action) {
            case ACTION_RESTART:
                name = "restart";
                break;
            case ACTION_CALLBACK:
                name = "callback";
                break;
            case ACTION_NOTHING:
                name = "nothing";
                break;
            default:
                name = "unknown";
        }

        return name;
    }
}
