/*
 * Runs a looper thread that owns one EGL context and draws video frames, given as 2D textures,
 * onto a window Surface, a SurfaceTexture or an offscreen pbuffer, chosen by the constructor used.
 * Other threads start it, call waitUntilReady and then postFrame, which forwards the frame to the
 * RenderControllerHandler created on this thread; renderFrame does the drawing. The GL state is
 * built on the first drawable frame and again whenever a frame carries a different context object,
 * and it is torn down after the looper quits. width and height are written by setSize or
 * setDimensions and read by initGl and renderFrame without a lock.
 */
package com.valtavik.rtc.livevideo.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.Surface;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.gles.EglCore;
import com.valtavik.rtc.livevideo.gles.EglSurfaceBase;
import com.valtavik.rtc.livevideo.gles.FullFrameRect;
import com.valtavik.rtc.livevideo.gles.GLViewPort;
import com.valtavik.rtc.livevideo.gles.GlUtil;
import com.valtavik.rtc.livevideo.gles.OffscreenSurface;
import com.valtavik.rtc.livevideo.gles.Texture2dProgram;
import com.valtavik.rtc.livevideo.gles.WindowSurface;
import com.valtavik.rtc.livevideo.video.VideoFrame;

/**
 * 渲染消息处理主逻辑.
 */
public class RenderControllerThread extends Thread {
    private static final String TAG = RenderControllerThread.class.getSimpleName();

    /**
     * The three render targets. renderMode is fixed by the constructor that was used, and initGl
     * uses it to pick the kind of EGL surface.
     */
    private static final int MODE_SURFACE = 0;
    private static final int MODE_SURFACE_TEXTURE = 1;
    private static final int MODE_OFFSCREEN = 2;

    /**
     * Volatile because run writes it while other threads read it after waitUntilReady.
     */
    private volatile RenderControllerHandler handler;

    /**
     * Guards threadReady, which run sets once the handler exists and clears again after the looper
     * has ended.
     */
    private final Object threadLock = new Object();
    private boolean threadReady = false;

    /**
     * Created by initGl and freed by releaseGl; all three stay null until the first frame that
     * carries a context.
     */
    private EglCore eglCore = null;
    private EglSurfaceBase eglSurface = null;
    private FullFrameRect fullFrameRect = null;

    private int renderMode = -1;
    private Surface surface = null;
    private SurfaceTexture surfaceTexture = null;
    private OffscreenSurface offscreenSurface = null;

    /**
     * Compared by reference with each frame's eglContext14, so any other context object causes a
     * full rebuild, even one that wraps the same EGL context.
     */
    private EGLContext eglContext = null;
    /**
     * Tells initGl whether there is earlier GL state to release before it builds new state.
     */
    private boolean initialized = false;
    private int width = 0;
    private int height = 0;

    RenderControllerThread(Surface renderSurface) {
        surface = renderSurface;
        renderMode = MODE_SURFACE;
    }

    RenderControllerThread(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        renderMode = MODE_SURFACE_TEXTURE;
    }

    RenderControllerThread() {
        renderMode = MODE_OFFSCREEN;
    }

    @Override
    public void run() {
        // The looper is set up before the handler is created and before waiting threads are
        // released, so nothing can post to this thread before it has a looper.
        Looper.prepare();
        // Created before threadReady is set, so waitUntilReady guarantees a non-null handler.
        handler = new RenderControllerHandler(this);
        synchronized (threadLock) {
            threadReady = true;
            // Wakes the thread blocked in waitUntilReady. That method tests the flag in a loop, so
            // a notify sent before it starts waiting is not lost.
            threadLock.notify();
        }
        // Blocks here and processes messages until quitLooper is called on this thread.
        Looper.loop();
        // Runs after quit, on the thread that owns the EGL objects.
        releaseGl();
        synchronized (threadLock) {
            threadReady = false;
        }
    }

    public final RenderControllerHandler getHandler() {
        return handler;
    }

    /**
     * Blocks the caller until run has created the handler, and returns at once if that has already
     * happened. The flag is tested in a loop, so a wakeup without the flag set goes back to
     * waiting.
     */
    final void waitUntilReady() {
        synchronized (threadLock) {
            while (!threadReady) {
                try {
                    threadLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Quits the looper of the calling thread, so it ends this thread's loop only when it runs on
     * this thread.
     */
    static void quitLooper() {
        Looper.myLooper().quit();
    }

    /**
     * Only called on this thread. It leaves eglContext set, so a frame with the same context does
     * not rebuild.
     */
    private void releaseGl() {
        // The surface is made current first, so the GL objects that FullFrameRect frees belong to
        // the current context.
        if (eglSurface != null) {
            eglSurface.makeCurrent();
        }

        if (fullFrameRect != null) {
            fullFrameRect.release(true);
            fullFrameRect = null;
        }

        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }

        // EglCore is released last, because the surface and the program above depend on its
        // context.
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        initialized = false;
    }

    private boolean isInitialized() {
        return initialized;
    }

    /**
     * Only read on the next frame for the viewport, and by initGl for surface size.
     */
    final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    final void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Runs only when the frame's context changes; a later size change does not recreate the
     * surface.
     */
    private void initGl(EGLContext eglContext) {
        // Releasing data of EGL
        if (initialized) {
            releaseGl();
        }

        Logging.i(TAG, TAG + " in reInit: context: " + eglContext);

        // The new EglCore is built on the frame's context, which lets this thread draw the frame's
        // textureID. The 0 flag is passed as given.
        this.eglContext = eglContext;
        eglCore = new EglCore(this.eglContext, 0);

        switch (renderMode) {
        case MODE_SURFACE:
            eglSurface = new WindowSurface(eglCore, surface, false);
            break;

        case MODE_SURFACE_TEXTURE:
            // The buffer size must be set before the window surface wraps it; it is 0 by 0 if no
            // size was set yet.
            surfaceTexture.setDefaultBufferSize(width, height);
            eglSurface = new WindowSurface(eglCore, surfaceTexture);
            break;

        case MODE_OFFSCREEN:
            eglSurface = new OffscreenSurface(eglCore, width, height);
            break;

        default:
            Logging.e(TAG, "unknown target mode");
            return;
        }
        eglSurface.makeCurrent();

        // A TEXTURE_2D program is used, so the frames are drawn as ordinary 2D textures.
        fullFrameRect = new FullFrameRect(new Texture2dProgram(
                Texture2dProgram.ProgramType.TEXTURE_2D));

        this.initialized = true;
    }

    /**
     * Callers must call waitUntilReady first, because handler is null until run creates it. The
     * volatile field is read once into a local.
     */
    final void postFrame(VideoFrame videoFrame) {
        RenderControllerHandler handler = this.handler;
        handler.postFrame(videoFrame);
    }

    final void renderFrame(VideoFrame videoFrame) {
        // A frame without an EGL14 context cannot be drawn on this thread, so it is dropped
        // without a log.
        if (videoFrame.eglContext14 == null) {
            return;
        }

        try {
            // this.eglContext starts null, and frames with a null context have already returned,
            // so the first frame that gets here always builds the GL state.
            if (this.eglContext != videoFrame.eglContext14) {
                initGl(videoFrame.eglContext14);
            }

            // The viewport comes from the frame size, with stride as width, and the target size.
            GLViewPort viewPort = GlUtil.calculateRenderViewPortAspectFill(
                    videoFrame.stride, videoFrame.height, width, height);

            eglSurface.makeCurrent();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

            GLES20.glViewport(viewPort.x, viewPort.y, viewPort.width,
                    viewPort.height);
            fullFrameRect.drawFrame(videoFrame.textureID, videoFrame.transform);

            // Only window surfaces take a presentation timestamp; a pbuffer has none.
            if (renderMode != MODE_OFFSCREEN) {
                eglSurface.setPresentationTime(System.nanoTime());
            }
            eglSurface.swapBuffers();
        } catch (Exception e) {
            // Any failure while setting up or drawing is only logged, so one bad frame does not
            // end the looper thread.
            Logging.e(TAG, "doRender failed, " + e.getMessage());
        }
    }
}
