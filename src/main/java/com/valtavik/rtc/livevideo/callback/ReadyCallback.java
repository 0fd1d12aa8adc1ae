/*
 * A single no-argument notification that something has become ready.
 */
package com.valtavik.rtc.livevideo.callback;

public interface ReadyCallback {
    void onReady();
}
