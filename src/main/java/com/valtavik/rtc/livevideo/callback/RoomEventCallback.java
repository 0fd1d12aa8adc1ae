package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.stream.LiveStreamInfo;
import com.valtavik.rtc.livevideo.stream.StreamStatus;

public interface RoomEventCallback {
    
    void onPlayStreamResult(String streamId, int error);
    
    void onPlayStreamStatus(String streamId, StreamStatus status);

    
    /**
     * A change to the room's stream list: type 0 for the streams added, 1 for those deleted.
     */
    void onStreamListUpdate(int updateType, LiveStreamInfo[] streams);
    
    void onVideoSizeChanged(String streamId, int width, int height);
        
    /**
     * A played stream's rotation code, 0 to 3 for 0, 90, 180 and 270 degrees.
     */
    void onVideoRotationChanged(String streamId, int rotation);

    void onPlayStreamMessage(String streamId, String message);
    
    void onPlayStreamStopped(String streamId, int code);

    void onPlayStreamDisconnect(String streamId, int code);
    
    void onPlayStreamReconnect(String streamId);
}
