/*
 * Reports an error to a listener as a single int code.
 */
package com.valtavik.rtc.livevideo.callback;

public interface ErrorCallback {
    void onError(int error);   
}
