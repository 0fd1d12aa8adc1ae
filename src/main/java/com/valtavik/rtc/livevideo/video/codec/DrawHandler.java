/*
 * Queues frame, present and quit requests onto a render thread's looper and runs them there
 * against that thread. A frame message calls drawFrame and hands any nonzero result to the
 * thread's error callback, a present message calls presentFrame, and a quit message stops the
 * looper of the thread handling it. Messages on one handler run in the order sent, so a present
 * queued from the same thread sees every frame submitted before it.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.os.Handler;
import android.os.Message;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.video.VideoFrame;

import java.lang.ref.WeakReference;

class DrawHandler extends Handler {
    private static final int MSG_FRAME = 0;
    private static final int MSG_RESERVED = 1;
    private static final int MSG_PRESENT = 2;
    private static final int MSG_QUIT = 5;
    /**
     * Held weakly so queued messages do not keep the render thread object reachable; once it is
     * collected, each message is logged and dropped.
     */
    private WeakReference<GlRenderThread> threadRef;
    private static final String tag = DrawHandler.class.getSimpleName();

    DrawHandler(GlRenderThread thread) {
        this.threadRef = new WeakReference<>(thread);
    }

    final void submitFrame(VideoFrame vf) {
        this.sendMessage(this.obtainMessage(MSG_FRAME, vf));
    }

    final void requestQuit() {
        this.sendMessage(this.obtainMessage(MSG_QUIT));
    }

    final void requestPresent() {
        this.sendMessage(obtainMessage(MSG_PRESENT));
    }

    public void handleMessage(Message msg) {
        int what = msg.what;
        GlRenderThread thread = (GlRenderThread) this.threadRef.get();
        if (thread == null) {
            Logging.w(tag, "Drawer.handleMessage: weak ref is null");
        } else {
            switch (what) {
                case MSG_FRAME:
                    int ret = thread.drawFrame((VideoFrame) msg.obj);
                    if (ret != 0 && thread.errorCallback != null) {
                        thread.errorCallback.onDrawTextureFailed(ret);
                    }
                    break;
                case MSG_PRESENT:
                    thread.presentFrame();
                    break;
                default:
                    throw new RuntimeException("unknown message " + what);
                case MSG_QUIT:
                    GlRenderThread.quitLooper();
            }

        }
    }
}
