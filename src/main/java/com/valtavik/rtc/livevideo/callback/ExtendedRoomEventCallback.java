package com.valtavik.rtc.livevideo.callback;

/**
 * Adds a played stream's first video and audio frame, its publisher's mute state and its network
 * quality to RoomEventCallback, each by stream id.
 */
public interface ExtendedRoomEventCallback extends RoomEventCallback {
    void onFirstVideoFrame(String streamId);
    void onFirstAudioFrame(String streamId);
    void onRemoteMuteStateChanged(String streamId, int state);
    void onUserNetworkChanged(String streamId, int event);
}
