/*
 * Front end of a RenderThread's message queue. The post methods enqueue typed messages from any
 * thread, and handleMessage runs them in the order sent on the looper they are bound to, calling
 * the matching RenderThread method. Sizes travel in arg1 and arg2 as width and height, and frames
 * travel in obj as the SurfaceTexture.
 */
package com.valtavik.rtc.livevideo.render;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;

import com.valtavik.rtc.livevideo.common.Logging;

import java.lang.ref.WeakReference;

class RenderHandler extends Handler {
    private static final String TAG = RenderHandler.class.getSimpleName();
    /**
     * The thread is held weakly so a queued message does not keep it reachable; once it has been
     * collected, each message is dropped with a warning.
     */
    private WeakReference<RenderThread> renderThreadRef;
    private static final int MSG_INIT = 0;
    private static final int MSG_FRAME = 1;
    private static final int MSG_DRAW = 2;
    private static final int MSG_VIEW_SIZE = 3;
    private static final int MSG_VIDEO_SIZE = 4;
    /**
     * After MSG_QUIT stops the looper, messages sent later are not handled.
     */
    private static final int MSG_QUIT = 5;

    RenderHandler(RenderThread rt) {
        renderThreadRef = new WeakReference<>(rt);
    }

    final void postQuit() {
        sendMessage(obtainMessage(MSG_QUIT));
    }

    final void postInit() {
        sendMessage(obtainMessage(MSG_INIT));
    }

    final void postDraw() {
        sendMessage(obtainMessage(MSG_DRAW));
    }

    final void postViewSize(int width, int height) {
        sendMessage(obtainMessage(MSG_VIEW_SIZE, width, height));
    }

    final void postVideoSize(int width, int height) {
        sendMessage(obtainMessage(MSG_VIDEO_SIZE, width, height));
    }

    final void postFrame(SurfaceTexture surfaceTexture) {
        sendMessage(obtainMessage(MSG_FRAME, surfaceTexture));
    }

    @Override
    public void handleMessage(Message msg) {
        int msgType = msg.what;
        RenderThread renderThread = renderThreadRef.get();
        if (renderThread == null) {
            Logging.w(TAG, "AndroidViewRenderThread weak ref is null");
            return;
        }
        switch (msgType) {
            case MSG_INIT:
                renderThread.initGl();
                break;
            // The SurfaceTexture comes from RenderThread.onFrameAvailable.
            case MSG_FRAME: {
                SurfaceTexture surfaceTexture = (SurfaceTexture) msg.obj;
                renderThread.renderFrame(surfaceTexture);
            }
            break;
            case MSG_DRAW: {
                renderThread.drawBuffer();
            }
            break;
            case MSG_VIEW_SIZE: {
                renderThread.setViewSize(msg.arg1, msg.arg2);
            }
            break;
            case MSG_VIDEO_SIZE: {
                renderThread.setVideoSize(msg.arg1, msg.arg2);
            }
            break;
            // quitLooper quits the calling thread's looper, which is the render thread's because
            // this method runs there. RenderThread.run then returns from Looper.loop and releases
            // GL.
            case MSG_QUIT:
                RenderThread.quitLooper();
                break;
        }
    }
}
