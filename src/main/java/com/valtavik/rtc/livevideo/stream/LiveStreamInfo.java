/*
 * Plain data record for one live stream's ID, user ID, frame size, state, type and removal reason,
 * defaulted from the constants classes; the two int constants tag an update as adding or removing
 * a stream.
 */
package com.valtavik.rtc.livevideo.stream;

import com.valtavik.rtc.livevideo.constants.StreamRemoveReason;
import com.valtavik.rtc.livevideo.constants.StreamState;
import com.valtavik.rtc.livevideo.constants.StreamType;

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
    public int streamState = StreamState.NORMAL;
    public int streamType = StreamType.RTC;
    public int removeReason = StreamRemoveReason.STREAM_REMOVE_REASON_BAD_NETWORK;
}
