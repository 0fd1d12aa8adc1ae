/*
 * Owns a GlDrawer thread that the constructor starts and waits on, so a new instance can take
 * frames as soon as it is built. stopThread posts a quit to the thread's handler, joins the thread
 * and then drops it.
 */
package com.valtavik.rtc.livevideo.render;

import com.valtavik.rtc.livevideo.video.VideoFrame;

public final class FrameRenderer {
    private GlDrawer frameThread = new GlDrawer();
    public FrameRenderer() {
        frameThread.start();
        frameThread.waitUntilReady();
    }

    public void stopThread() {
        GlDrawerHandler handler;
        if (frameThread != null) {
            handler = frameThread.getHandler();
            handler.postQuit();
            try {
                frameThread.join();
            } catch (InterruptedException e) {
            }
            // Clearing the field makes a repeated stopThread do nothing; the helpers below
            // dereference it and must not run after this.
            frameThread = null;
        }
    }

    private void pushFrame(VideoFrame frame) {
        frameThread.postFrame(frame);
    }

    private boolean isReady() {
        return frameThread.isInitialized();
    }

    private boolean offerFrame(VideoFrame frame) {
        return frameThread.fillFrame(frame);
    }
}
