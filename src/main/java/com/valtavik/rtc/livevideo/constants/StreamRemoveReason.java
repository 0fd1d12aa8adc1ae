/*
 * Int codes, 0 to 2, for why a stream was removed: 0 is the normal case, and the others are bad
 * network or a server ban.
 */
package com.valtavik.rtc.livevideo.constants;

public class StreamRemoveReason {

    /**
     * 正常移除
     */
    public static final int STREAM_REMOVE_REASON_NORMAL = 0;

    /**
     * 因为网络不佳被移除
     */
    public static final int STREAM_REMOVE_REASON_BAD_NETWORK = 1;

    /**
     * 被服务端禁止
     */
    public static final int STREAM_REMOVE_REASON_BANNED_BY_SERVER = 2;

}
