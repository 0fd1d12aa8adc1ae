package com.valtavik.rtc.livevideo.callback;

/**
 * Adds per-user audio, video, role and network events to RoomEventCallback.
 */
public interface ExtendedRoomEventCallback extends RoomEventCallback {
    void onFirstVideoFrame(String userId);
    void onFirstAudioFrame(String userId);
    void onRemoteMuteStateChanged(String userId, int role);
    void onUserNetworkChanged(String userId, int quality);
}
