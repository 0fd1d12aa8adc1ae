package com.valtavik.rtc.livevideo.callback;

/**
 * Room session notifications: banned (the room is already left), disconnected and reconnected;
 * none carries an error code or detail.
 */
public interface SessionStateCallback {
    void onBanned();
    void onDisconnect();
    void onReconnect();
}
