package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.stream.LiveStreamInfo;
import com.valtavik.rtc.livevideo.stream.StreamStatus;

public interface RoomEventCallback {
    
    void onPlayStreamResult(String userId, int roomId);
    
    void onPlayStreamStatus(String streamId, StreamStatus status);

    
    /**
     * Unlike StreamListCallback, the error code and the stream list arrive in one call.
     */
    void onStreamListUpdate(int errorCode, LiveStreamInfo[] streams);
    
    void onVideoSizeChanged(String userId, int status, int mode);
        
    /**
     * Identifies the user by liveId rather than userId.
     */
    void onVideoRotationChanged(String liveId, int status);

    void onPlayStreamMessage(String userId, String userInfo);
    
    void onPlayStreamStopped(String userId, int status);

    void onPlayStreamDisconnect(String userId, int status);
    
    void onPlayStreamReconnect(String userId);
}
