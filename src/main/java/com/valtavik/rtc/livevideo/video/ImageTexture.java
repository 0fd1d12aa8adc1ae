/*
 * Feeds GL textures to a dedicated GlDrawer thread and relays that thread's context changes to a
 * native object. The constructor starts the thread and blocks until it is ready; updateTexture
 * wraps each texture in a VideoFrame and posts it, and the drawer calls back through
 * TextureCallback. setNativeObject must run before a context update for the native side to receive
 * it, and updateTexture is only usable before release, which clears renderThread.
 */
package com.valtavik.rtc.livevideo.video;

import android.opengl.EGLContext;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.render.GlDrawer;
import com.valtavik.rtc.livevideo.render.GlDrawerHandler;

class ImageTexture implements TextureCallback {

    private static final String TAG = ImageTexture.class.getSimpleName();

    private GlDrawer renderThread;
    private long nativeObject = 0;

    public ImageTexture() {
        renderThread = new GlDrawer(this);
        renderThread.start();
        renderThread.waitUntilReady();
    }


    void release() {
        if (renderThread != null) {
            GlDrawerHandler handler = renderThread.getHandler();
            // 5: exit message for the drawer thread
            handler.sendMessage(handler.obtainMessage(5));

            // An interrupt ends the wait early; renderThread is cleared either way, so a second
            // release does nothing.
            try {
                renderThread.join();
            } catch (InterruptedException ignored) {
            }
            renderThread = null;
        }
    }

    void updateTexture(EGLContext egl, int textureID, int stride, int height, int format) {
        VideoFrame frame = new VideoFrame();
        frame.eglContext14 = egl;
        frame.textureID = textureID;
        frame.stride = stride;
        frame.height = height;
        frame.format = format;
        renderThread.postFrame(frame);
    }

    void setNativeObject(long obj) {
        nativeObject = obj;
    }

    /**
     * Asks the drawer thread to rebuild its GL state; does nothing after release.
     */
    void reInitContext() {
        if (renderThread != null) {
            renderThread.requestReinit();
        }
    }

    @Override
    public void onDrawTextureFailed(int error) {
        Logging.e(TAG, new StringBuilder().append("on draw to texture failed: ").append(error).toString());

    }

    @Override
    public void onContextUpdate(EGLContext currentContext, int currentTextureId) {
        Logging.i(TAG,
                new StringBuilder().append("on context update: ").append(currentContext).append(", texture: ").append(currentTextureId).append(", obj: ").append(nativeObject).toString()
        );

        setContextNative(nativeObject, currentContext, currentTextureId);

    }


    private native void setContextNative(long obj, EGLContext context, int texture);
}
