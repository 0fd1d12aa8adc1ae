package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.stream.LiveStreamInfo;
import com.valtavik.rtc.livevideo.stream.StreamStatus;

public interface RoomEventCallback {
    
    void onUserJoined(String userId, int roomId);
    
    void onStreamStatusChanged(String streamId, StreamStatus status);

    
    /**
     * Unlike StreamListCallback, the error code and the stream list arrive in one call.
     */
    void onStreamListReceived(int errorCode, LiveStreamInfo[] streams);
    
    void onUserStatusChanged(String userId, int status, int mode);
        
    /**
     * Identifies the user by liveId rather than userId.
     */
    void onUserOffline(String liveId, int status);

    void onUserInfoChanged(String userId, String userInfo);
    
    void onPublishStateChanged(String userId, int status);

    void onSubscribeStateChanged(String userId, int status);
    
    void onUserMuted(String userId);
}
