package com.valtavik.rtc.livevideo.callback;

/**
 * Session lifecycle notifications; onSessionError carries no error code or detail.
 */
public interface SessionStateCallback {
    void onSessionStart();
    void onSessionStop();
    void onSessionError();
}
