/*
 * Login completion with an error code and stream list; logout completion with a code.
 */
package com.valtavik.rtc.livevideo.callback;

import com.valtavik.rtc.livevideo.stream.LiveStreamInfo;

public interface StreamListCallback {
    
    void onLoginCompletion(int error, LiveStreamInfo[] streams);
    
    void onLogoutCompletion(int errorCode);
}
