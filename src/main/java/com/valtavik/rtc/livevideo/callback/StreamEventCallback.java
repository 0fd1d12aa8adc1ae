package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.stream.StreamStatus;

/**
 * 媒体流回调事件接口
 */
public interface StreamEventCallback {
    
    /**
     * Events are keyed by string stream id; results and errors are plain ints.
     */
    void onPublishStreamResult(String streamId, int error);
    
    void onPublishStreamDisconnect(String streamId, int error);
    
    void onPublishStreamReconnect(String streamId);
    
    void onPublishStreamStatus(String streamId, StreamStatus status);
    
    void onPublishStreamStopped(String streamId, int error);
    
    void onStreamSizeChanged(String streamId, int width, int height);

    void onPublishNotify(String streamId, int value1, int value2);
}
