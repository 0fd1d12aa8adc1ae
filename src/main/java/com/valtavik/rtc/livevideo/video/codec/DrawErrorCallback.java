/*
 * Callback that receives the nonzero code of a failed frame draw.
 */
package com.valtavik.rtc.livevideo.video.codec;

public interface DrawErrorCallback {
    void onDrawTextureFailed(int errorCode);
}
