package com.valtavik.rtc.livevideo.callback;

/**
 * Adds per-user audio, video, role and network events to RoomEventCallback.
 */
public interface ExtendedRoomEventCallback extends RoomEventCallback {
    void onUserAudioMuted(String userId);
    void onUserVideoMuted(String userId);
    void onUserRoleChanged(String userId, int role);
    void onUserNetworkChanged(String userId, int quality);
}
