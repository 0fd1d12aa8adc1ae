/*
 * A dedicated GL thread that draws video into a SurfaceView or TextureView. run creates the
 * looper, the RenderHandler and the EGL core, then wakes awaitReady. initGl, posted next, wraps
 * the view's surface and builds two quads: one over a 2D texture for RGBA pixel buffers, and one
 * over an external OES texture behind a SurfaceTexture whose Surface producers draw into. Pixel
 * data arrives through copyBytes or setBuffer followed by drawBuffer, and producer frames arrive
 * through onFrameAvailable and renderFrame; both paths draw into the viewport that updateViewport
 * derives from the view size, the video size and the fill mode.
 */
package com.valtavik.rtc.livevideo.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.constants.VideoRenderFillMode;
import com.valtavik.rtc.livevideo.gles.Drawable2d;
import com.valtavik.rtc.livevideo.gles.EglCore;
import com.valtavik.rtc.livevideo.gles.FullFrameRect;
import com.valtavik.rtc.livevideo.gles.GLViewPort;
import com.valtavik.rtc.livevideo.gles.GlUtil;
import com.valtavik.rtc.livevideo.gles.Texture2dProgram;
import com.valtavik.rtc.livevideo.gles.WindowSurface;

import java.nio.ByteBuffer;

class RenderThread extends Thread implements
        SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = RenderThread.class.getSimpleName();
    // objects for rendering
    private EglCore eglCore;
    private WindowSurface windowSurface;
    private FullFrameRect texRect;
    private FullFrameRect oesRect;
    /**
     * Texture ids are GL names, and 0 means no texture; releaseGl resets the OES id to 0 after
     * deleting it.
     */
    private int textureId;
    private int oesTextureId;
    // textures
    private SurfaceTexture surfaceTexture;
    private Surface surface = null;
    /**
     * Starts as identity. renderFrame overwrites it with the SurfaceTexture transform, and
     * drawBuffer reuses whatever it last held.
     */
    private float[] texMatrix = new float[16];
    // initial parameters
    private final Object readyLock = new Object();
    /**
     * volatile so other threads see the handler assigned in run. It is null until then, which is
     * why callers wait in awaitReady first.
     */
    private volatile RenderHandler handler;
    private SurfaceView surfaceView;
    private TextureView textureView;
    // rendering parameters
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * A VideoRenderFillMode constant, fixed at construction.
     */
    private int fillMode = 0;
    private boolean ready = false;
    private Object bufferLock = new Object();
    /**
     * RGBA pixels for drawBuffer, either allocated by requestVideoSize and filled by copyBytes, or
     * replaced with a caller's buffer by setBuffer.
     */
    ByteBuffer buffer = null;

    /**
     * Stays at its default until updateViewport has all four sizes positive.
     */
    private GLViewPort viewport = new GLViewPort();
    private final float[] flippedTexCoords = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f
    };
    private final float[] texCoords = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };

    /**
     * Only SurfaceView and TextureView are recognized; for any other object both view fields stay
     * null.
     */
    RenderThread(Object view, int fillModel) {
        if (view instanceof SurfaceView) {
            surfaceView = (SurfaceView) view;
        } else if (view instanceof TextureView) {
            textureView = (TextureView) view;
        }
        fillMode = fillModel;
        Matrix.setIdentityM(texMatrix, 0);
    }

    @Override
    public void run() {
        // The looper must exist before the handler is created, so that the handler binds to this
        // thread.
        Looper.prepare();
        handler = new RenderHandler(this);
        eglCore = new EglCore(null, 0);
        // The flag is set under the lock before notify, so awaitReady returns even if it begins
        // waiting after this block has run.
        synchronized (readyLock) {
            ready = true;
            readyLock.notify();
        }
        // Handles messages until MSG_QUIT. releaseGl then runs on this thread, where the EGL
        // context is current.
        Looper.loop();
        // render looper has quit
        releaseGl();
    }

    /**
     * Performs the same surface, texture and GL state setup as initGl.
     */
    private void setupSurfaceAndTextures() {
        if (surfaceView != null) {
            Surface surface = surfaceView.getHolder().getSurface();
            Logging.i(TAG, "surface: " + surface + " " + surface.isValid());
            windowSurface = new WindowSurface(eglCore, surface, false);
        } else if (textureView != null) {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            windowSurface = new WindowSurface(eglCore, surfaceTexture);
        }
        windowSurface.makeCurrent();
        // These coordinates swap the v values of texCoords, so the 2D quad samples the texture
        // vertically flipped.
        float[] texCoorArray = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        texRect = new FullFrameRect(new Texture2dProgram(
                Texture2dProgram.ProgramType.TEXTURE_2D));
        texRect.setTexCoordsArray(texCoorArray);
        textureId = texRect.createTextureObject();
        oesRect = new FullFrameRect(new Texture2dProgram(
                Texture2dProgram.ProgramType.TEXTURE_EXT));
        oesTextureId = oesRect.createTextureObject();
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    /**
     * Builds only the 2D-texture quad from the setup above.
     */
    private void createTexRect() {
        float[] texCoorArray = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        texRect = new FullFrameRect(new Texture2dProgram(
                Texture2dProgram.ProgramType.TEXTURE_2D));
        texRect.setTexCoordsArray(texCoorArray);
        textureId = texRect.createTextureObject();
    }

    /**
     * Builds only the OES part. The listener routes each new producer frame to onFrameAvailable.
     */
    private void createOesTexture() {
        oesRect = new FullFrameRect(new Texture2dProgram(
                Texture2dProgram.ProgramType.TEXTURE_EXT));
        oesTextureId = oesRect.createTextureObject();
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    /**
     * Makes the window surface current first so the texture and program deletes act on this
     * context. It then releases the consumer objects, the textures and programs, the window
     * surface and finally the EGL core. Every step checks for null, so it also copes with a thread
     * that quit before initGl ran.
     */
    private void releaseGl() {
        GlUtil.checkGlError("releaseGL start");
        if (windowSurface != null) {
            windowSurface.makeCurrent();
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (oesRect != null) {
            if (oesTextureId != 0) {
                Texture2dProgram.deleteTextureObject(oesTextureId);
                oesTextureId = 0;
            }
            oesRect.release(true);
        }
        if (texRect != null && textureId != 0) {
            Texture2dProgram.deleteTextureObject(textureId);
            texRect.release(true);
            texRect = null;
        }

        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }

        GlUtil.checkGlError("releaseGL done");
        // The context is detached before the core that owns it is released.
        if (eglCore != null) {
            eglCore.makeNothingCurrent();
            eglCore.release();
            eglCore = null;
        }
    }


    /**
     * Can be called from any thread after awaitReady. The size is applied on the render thread
     * through MSG_VIEW_SIZE.
     */
    final void requestViewSize(int width, int height) {
        handler.postViewSize(width, height);
    }

    final void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updateViewport();
    }

    /**
     * The buffer is allocated on the first call and again whenever a larger video size needs more
     * room. For example, 1280x720 gives 3,686,400 bytes.
     */
    final void requestVideoSize(int width, int height) {
        int bufferSize = width * height * 4; // RGBA = 4 bytes
        if (buffer == null || buffer.capacity() < bufferSize) {
            buffer = ByteBuffer.allocateDirect(bufferSize);
        }
        // The buffer is resized right away on the caller's thread, while videoWidth and
        // videoHeight change later on the render thread.
        handler.postVideoSize(width, height);
    }

    /**
     * Both size setters recompute the viewport, so view and video sizes may arrive in either
     * order.
     */
    final void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        updateViewport();
    }

    final Surface getSurface() {
        return surface;
    }

    final RenderHandler getHandler() {
        return handler;
    }

    /**
     * The loop on the flag absorbs spurious wakeups, and an interrupt is swallowed so waiting
     * continues. It returns only after run has created the handler and the EGL core.
     */
    final void awaitReady() {
        synchronized (readyLock) {
            while (!ready) {
                try {
                    readyLock.wait();
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Must run on the render thread, because Looper.myLooper returns the calling thread's looper,
     * and that is null on a thread without one.
     */
    static void quitLooper() {
        Looper.myLooper().quit();
    }

    /**
     * Writes from position 0, and rewinds again so that drawBuffer uploads from the start. The
     * shift by 2 multiplies by 4 bytes per pixel, so 2x2 copies 16 bytes. Both arrays must hold
     * at least that many.
     */
    final void copyBytes(byte[] imgBuffer, int width, int height) {
        buffer.rewind();
        buffer.put(imgBuffer, 0, (width * height) << 2);
        buffer.rewind();
    }

    /**
     * Swaps in the caller's buffer with no copy, so drawBuffer uploads straight from it. It locks
     * the same monitor as drawBuffer, so the swap never lands in the middle of an upload.
     */
    final synchronized void setBuffer(ByteBuffer imgBuffer) {
        buffer = imgBuffer;
    }

    /**
     * Runs on the render thread through MSG_INIT, after run has created eglCore. The view's
     * Surface or SurfaceTexture is wrapped as an EGL window surface, which must be current before
     * any GL object is created.
     */
    final void initGl() {
        if (surfaceView != null) {
            Surface surface = surfaceView.getHolder().getSurface();
            Logging.i(TAG, "surface: " + surface + " " + surface.isValid());
            windowSurface = new WindowSurface(eglCore, surface, false);
        } else if (textureView != null) {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            windowSurface = new WindowSurface(eglCore, surfaceTexture);
        }
        windowSurface.makeCurrent();
        float[] texCoorArray = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        texRect = new FullFrameRect(new Texture2dProgram(
                Texture2dProgram.ProgramType.TEXTURE_2D));
        texRect.setTexCoordsArray(texCoorArray);
        textureId = texRect.createTextureObject();
        oesRect = new FullFrameRect(new Texture2dProgram(
                Texture2dProgram.ProgramType.TEXTURE_EXT));
        oesTextureId = oesRect.createTextureObject();
        // Producers render into surface; each frame they queue reaches onFrameAvailable.
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        // Only one flat quad is drawn, so depth testing and face culling are turned off.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    private void updateViewport() {
        // Returns until both sizes are known, keeping the previous viewport.
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // Other fill modes keep the previous viewport.
        switch (fillMode) {
            case VideoRenderFillMode.SCALE_ASPECT_FILL:
                viewport = GlUtil.calculateRenderViewPortAspectFill(videoWidth, videoHeight, viewWidth, viewHeight);
                break;
            case VideoRenderFillMode.SCALE_ASPECT_FIT:
                viewport = GlUtil.calculateRenderViewPortAspectFit(videoWidth, videoHeight, viewWidth, viewHeight);
                break;
            case VideoRenderFillMode.SCALE_TO_FILL:
                viewport = GlUtil.calculateRenderViewPortScaleToFill(viewWidth, viewHeight);
                break;
            default:
                break;
        }
    }

    /**
     * Can be called on a thread other than this one. Posting hands the frame to the render thread,
     * where the GL context is current.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        handler.postFrame(surfaceTexture);
    }


    /**
     * updateTexImage latches the newest producer frame into the OES texture, and the transform
     * matrix read afterwards belongs to that frame.
     */
    final void renderFrame(SurfaceTexture surfaceTexture) {
        surfaceTexture.updateTexImage();
        windowSurface.makeCurrent();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // The whole surface is cleared to black first, so any area outside the viewport shows as
        // bars.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
        oesRect.drawFrame(oesTextureId, texMatrix);
        windowSurface.swapBuffers();
    }

    /**
     * On every call, uploads a full videoWidth x videoHeight RGBA image from buffer and draws it
     * with the 2D quad. buffer must hold at least videoWidth*videoHeight*4 bytes; for example,
     * 640x480 needs 1,228,800.
     */
    final synchronized void drawBuffer() {
        windowSurface.makeCurrent();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // update texture with latest buffer data
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, videoWidth, videoHeight,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        Drawable2d rect = texRect.getDrawable2d();
        // The quad's texture coordinates are reset on each draw from
        // GlUtil.getFlipTexCoordsArray(3), replacing the array set in initGl.
        rect.setTexCoordsArray(GlUtil.getFlipTexCoordsArray(3));

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
        // texMatrix is identity until renderFrame has run, and after that it holds the last
        // SurfaceTexture transform.
        texRect.drawFrame(textureId, texMatrix);
        windowSurface.swapBuffers();
    }
}
