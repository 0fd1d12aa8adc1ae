package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.stream.LiveStreamInfo;
import com.valtavik.rtc.livevideo.stream.StreamStatus;

public interface RoomEventCallback {
    
    void onPlayStreamResult(String userId, int roomId);
    
    void onPlayStreamStatus(String streamId, StreamStatus status);

    
    /**
     * A change to the room's stream list: type 0 for the streams added, 1 for those deleted.
     */
    void onStreamListUpdate(int errorCode, LiveStreamInfo[] streams);
    
    void onVideoSizeChanged(String userId, int status, int mode);
        
    /**
     * A played stream's rotation code, 0 to 3 for 0, 90, 180 and 270 degrees.
     */
    void onVideoRotationChanged(String liveId, int status);

    void onPlayStreamMessage(String userId, String userInfo);
    
    void onPlayStreamStopped(String userId, int status);

    void onPlayStreamDisconnect(String userId, int status);
    
    void onPlayStreamReconnect(String userId);
}
