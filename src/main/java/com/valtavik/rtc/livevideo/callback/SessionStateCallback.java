package com.valtavik.rtc.livevideo.callback;

/**
 * Session lifecycle notifications; onSessionError carries no error code or detail.
 */
public interface SessionStateCallback {
    void onBanned();
    void onDisconnect();
    void onReconnect();
}
