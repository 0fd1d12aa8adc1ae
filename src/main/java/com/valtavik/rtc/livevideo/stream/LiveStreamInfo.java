package com.valtavik.rtc.livevideo.stream;

/**
 * Every instance built by StreamListParser is a PublishedStreamInfo subclass.
 */
public class LiveStreamInfo {
    public static final int LIVE_STREAM_INFO_UPDATE_ADD = 0;
    public static final int LIVE_STREAM_INFO_UPDATE_REMOVE = 1;

    public String streamID = "";
    public String uid = "";
    public int width;
    public int height;
    /**
     * Defaults to 100; the parser keeps this value when streamStat is outside 0 to 2.
     */
    public int streamState = 100;
    public int streamType = 0;
    public int removeReason = 1;
}
