/*
 * Carries frame, size and quit requests from other threads onto a RenderControllerThread's looper
 * and passes each one to that thread's matching method. The thread is held weakly; once it has
 * been collected, messages are logged and dropped.
 */
package com.valtavik.rtc.livevideo.render;

import android.os.Handler;
import android.os.Message;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.video.VideoFrame;

import java.lang.ref.WeakReference;

/**
 * 渲染消息队列，实现指向消息队列，渲染图像操作将进入消息队列.
 */
final class RenderControllerHandler extends Handler {

    private static final String TAG = RenderControllerThread.class.getSimpleName();

    private static final int MSG_FRAME = 0;
    private static final int MSG_SIZE = 1;
    private static final int MSG_QUIT = 5;

    private WeakReference<RenderControllerThread> threadRef;

    RenderControllerHandler(RenderControllerThread thread) {
        this.threadRef = new WeakReference<RenderControllerThread>(thread);
    }

    final void postFrame(VideoFrame videoFrame) {
        sendMessage(obtainMessage(MSG_FRAME, videoFrame));
    }

    /**
     * Set the render target size.
     */
    private void postSize(int width, int height) {
        // Width travels in arg1 and height in arg2, and the MSG_SIZE case reads them back in the
        // same order.
        sendMessage(obtainMessage(MSG_SIZE, width, height));
    }

    final void postQuit() {
        sendMessage(obtainMessage(MSG_QUIT));
    }

    @Override
    public final void handleMessage(Message msg) {
        int what = msg.what;
        RenderControllerThread renderThread = threadRef.get();
        if (renderThread == null) {
            Logging.w(TAG, "RenderHandler.handleMessage: weak ref is null");
            return;
        }

        switch (what) {
        case MSG_FRAME:
            VideoFrame frame = (VideoFrame) msg.obj;
            renderThread.renderFrame(frame);
            break;

        case MSG_SIZE:
            renderThread.setSize(msg.arg1, msg.arg2);
            break;

        case MSG_QUIT:
            // Runs on the render thread itself, so the static quit ends that thread's loop;
            // RenderController.release posts this message and then joins the thread.
            RenderControllerThread.quitLooper();
            break;

        default:
            // Any other message code is treated as a programming error and thrown instead of being
            // ignored.
            throw new RuntimeException("unknown message " + what);
        }
    }
}
