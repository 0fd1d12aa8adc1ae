/*
 * Turns calls from other threads into messages that run on a VideoRenderThread's looper, carrying
 * sizes in arg1 and arg2 and a view or rotation in obj. Each request reaches one thread method:
 * requestStart reaches prepareRenderTarget, requestStop reaches onRenderTargetDestroyed,
 * requestPause reaches renderFrame, requestFrameSize reaches setViewSize, requestViewSize reaches
 * setRenderSize, requestRenderView reaches updateRenderView and requestRotation reaches
 * onRotationChanged.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class RenderHandler extends Handler {
    private static final int MSG_PREPARE = 0;
    private static final int MSG_RENDER = 1;
    private static final int MSG_PAUSE = 2;
    private static final int MSG_RESERVED = 3;
    private static final int MSG_FRAME_SIZE = 4;
    private static final int MSG_VIEW_SIZE = 5;
    private static final int MSG_RELEASE = 6;
    private static final int MSG_RENDER_VIEW = 7;
    private static final int MSG_ROTATION = 8;
    /**
     * Weak so queued messages do not keep the render thread reachable; once it is gone, every
     * message is dropped silently.
     */
    private WeakReference<VideoRenderThread> threadRef;

    RenderHandler(VideoRenderThread thread) {
        this.threadRef = new WeakReference<>(thread);
    }

    final void requestRelease() {
        this.sendMessage(this.obtainMessage(MSG_RELEASE));
    }

    final void requestViewSize(int width, int height) {
        this.sendMessage(this.obtainMessage(MSG_VIEW_SIZE, width, height));
    }

    /**
     * The rotation is boxed into obj and cast back to Integer in handleMessage.
     */
    final void requestRotation(int rot) {
        this.sendMessage(this.obtainMessage(MSG_ROTATION, rot));
    }

    final void requestFrameSize(int width, int height) {
        this.sendMessage(this.obtainMessage(MSG_FRAME_SIZE, width, height));
    }

    final void requestStart() {
        this.sendMessage(this.obtainMessage(MSG_PREPARE));
    }

    final void requestStop() {
        this.sendMessage(this.obtainMessage(MSG_RENDER));
    }

    final void requestPause() {
        this.sendMessage(this.obtainMessage(MSG_PAUSE));
    }

    final void requestRenderView(Object renderView) {
        this.sendMessage(this.obtainMessage(MSG_RENDER_VIEW, renderView));
    }

    final void requestDelayedStart(long delayMs) {
        this.sendMessageDelayed(this.obtainMessage(MSG_PREPARE), 66L);
    }

    /**
     * Unknown codes, MSG_RESERVED included, fall to the default case and are ignored.
     */
    public final void handleMessage(Message inputMessage) {
        int what = inputMessage.what;
        VideoRenderThread thread = threadRef.get();
        if (thread == null) {
            return;
        } else {
            switch (what) {
                case MSG_PREPARE:
                    thread.prepareRenderTarget();
                    break;
                case MSG_RENDER:
                    thread.onRenderTargetDestroyed();
                    break;
                case MSG_PAUSE:
                    thread.renderFrame();
                    break;
                default:
                    break;
                case MSG_FRAME_SIZE:
                    thread.setViewSize(inputMessage.arg1, inputMessage.arg2);
                    break;
                case MSG_VIEW_SIZE:
                    thread.setRenderSize(inputMessage.arg1, inputMessage.arg2);
                    break;
                case MSG_RELEASE:
                    // Quits the looper of the handling thread, which is the render thread, so
                    // messages still queued are dropped.
                    VideoRenderThread.quitLooper();
                    break;
                case MSG_RENDER_VIEW:
                    thread.updateRenderView(inputMessage.obj);
                    break;
                case MSG_ROTATION:
                    thread.onRotationChanged((Integer) inputMessage.obj);
                    break;
                }
        }
    }
}
