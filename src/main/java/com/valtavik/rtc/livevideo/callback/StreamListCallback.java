package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.stream.LiveStreamInfo;

/**
 * Success and failure of a stream list request arrive through separate methods.
 */
public interface StreamListCallback {
    
    void onStreamsReceived(int roomId, LiveStreamInfo[] streams);
    
    void onStreamsFailed(int errorCode);
}
