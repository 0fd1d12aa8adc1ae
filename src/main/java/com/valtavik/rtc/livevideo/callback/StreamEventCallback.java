package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.stream.StreamStatus;

/**
 * 媒体流回调事件接口
 */
public interface StreamEventCallback {
    
    /**
     * Events are keyed by string stream id; state, error and quality are plain ints.
     */
    void onStreamStateChanged(String streamId, int state);
    
    void onStreamErrorChanged(String streamId, int error);
    
    void onStreamStarted(String streamId);
    
    void onStreamStatusUpdated(String streamId, StreamStatus status);
    
    void onStreamQualityChanged(String streamId, int quality);
    
    void onStreamSizeChanged(String streamId, int width, int height);
}
