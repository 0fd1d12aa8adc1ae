/*
 * Draws decoded video frames with OpenGL ES onto a SurfaceView or TextureView, on a dedicated
 * thread that owns a single EGL context. The frame path is fixed at construction. In surface mode
 * the decoder writes into a SurfaceTexture. In the two memory modes YUV or RGBA bytes are copied
 * under frameBufferLock and uploaded as textures at render time. run() builds the context,
 * programs and textures on an offscreen surface, publishes readiness, then loops its Looper, while
 * view callbacks, frame producers and setters on other threads post requests to the RenderHandler.
 * A view's destroy callback blocks until the window surface is released, and a pending snapshot is
 * redrawn into an offscreen surface and read back as a Bitmap.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.Matrix;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.valtavik.rtc.IChuangPlayerTakeSnapshotCallback;
import com.valtavik.rtc.livevideo.thread.MainThreadPoster;
import com.valtavik.rtc.livevideo.render.FlipTexCoords;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.gles.EglCore;
import com.valtavik.rtc.livevideo.gles.FullFrameRect;
import com.valtavik.rtc.livevideo.gles.GLViewPort;
import com.valtavik.rtc.livevideo.gles.GlUtil;
import com.valtavik.rtc.livevideo.gles.OffscreenSurface;
import com.valtavik.rtc.livevideo.gles.Texture2dProgram;
import com.valtavik.rtc.livevideo.gles.WindowSurface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 *
 * Render thread for decoded video frames.
 *
 */

public class VideoRenderThread extends Thread implements
        SurfaceTexture.OnFrameAvailableListener,
        SurfaceHolder.Callback,
        TextureView.SurfaceTextureListener,
        View.OnLayoutChangeListener {

    private static final String TAG = VideoRenderThread.class.getSimpleName();

    /**
     * Guards renderReady: run() sets it and wakes threads blocked in waitForReady, and
     * onLayoutChange checks it here before touching the handler.
     */
    private final Object frameLock = new Object();

    // render source target
    private SurfaceView surfaceView;
    private TextureView textureView;
    /**
     * Kept for log lines only. surfaceView or textureView holds the same object typed for the
     * callbacks, and the constructor sets at most one of them.
     */
    private View renderView;

    // render size config
    private int frameWidthConfig = 1;
    /**
     * frameWidthConfig and frameHeightConfig size the offscreen surfaces and the snapshot
     * read-back, and updateViewport treats them as the frame size. Both stay 1 until setRenderSize
     * changes them.
     */
    private int frameHeightConfig = 1;
    /**
     * viewWidth and viewHeight stay 0 until setViewSize runs, and updateViewport changes nothing
     * while either of them is 0.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Quarter turns, expected 0 to 3, stored by onRotationChanged. The values 1 and 3 swap the
     * frame's width and height when the viewport is computed.
     */
    private int rotation = 0;
    // 0: aspect fill, 1: aspect fit, 2: scale to fill
    private int fillMode = 0;

    /**
     * Assigned once by the render thread in run() and read by other threads, hence volatile. It is
     * null until run() starts, so forwarding methods such as setSurfaceSize belong after
     * waitForReady.
     */
    private volatile RenderHandler handler;
    /**
     * True only from the end of setup in run() until the looper quits.
     */
    private boolean renderReady = false;

    /**
     * Runs view listener registration and removal as posted Runnables instead of on this render
     * thread.
     */
    private MainThreadPoster executor = new MainThreadPoster();

    // flip mode
    private int flipCurrent = 0;
    /**
     * Written by setFlipMode. renderFrame copies it into flipCurrent and reloads texture
     * coordinates only when the two differ, so repeating the same mode does no GL work.
     */
    private int flipTarget = 0;

    /**
     * Starts true, so awaitTargetReleased returns at once when no window surface was ever made.
     * prepareRenderTargetEgl clears it, and releaseRenderTargetEgl sets it back under destroyLock.
     */
    private boolean targetReleased = true;
    /**
     * Set when the TextureView reports its surface destroyed, so a later prepareRenderTargetEgl
     * refuses to wrap that surface. It is cleared when a surface becomes available and in
     * updateRenderView.
     */
    private boolean destroyed = false;
    private final Object destroyLock = new Object();

    /**
     * One context serves the window, offscreen and flip surfaces. offscreenSurface keeps it
     * current for texture work, and windowSurface exists only while targetPrepared.
     */
    private EglCore eglCore;
    private WindowSurface windowSurface;
    private OffscreenSurface offscreenSurface;

    // render source of surface texture
    private int rgbTexture = -1;
    /**
     * rgbTexture stays -1 in YUV mode, and releaseEgl skips deletion for -1. yuvTextures holds the
     * Y, U and V textures in that order and is created only in mode 1.
     */
    private int[] yuvTextures;
    private SurfaceTexture surfaceTexture;
    /**
     * surfaceTexture and renderSurface exist only in surface mode. getRenderSurface hands
     * renderSurface to the decoder as its output.
     */
    private Surface renderSurface = null;
    private FullFrameRect renderProgram;
    /**
     * True while windowSurface wraps the current view. renderFrame draws only then; otherwise it
     * retries checkTargetAvailable.
     */
    private boolean targetPrepared = false;
    /**
     * Identity in the memory modes. In surface mode onFrameAvailable overwrites it with the
     * SurfaceTexture transform on every frame.
     */
    private float[] texMatrix;
    /**
     * Replaced by updateViewport and applied by renderFrame before each draw into the window
     * surface.
     */
    private GLViewPort viewPort = new GLViewPort();

    // raw frame buffers
    private final Object frameBufferLock = new Object();
    /**
     * These buffers, together with frameWidth and frameHeight, are shared between the producer
     * methods (onRgbFrame, onYuvImage, onYuvPlanes) and uploadFrameTextures, all under
     * frameBufferLock.
     */
    private ByteBuffer rgbBuffer;
    private ByteBuffer yBuffer;
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;
    /**
     * The size the GL textures were last allocated with. Because it starts at 0, the first
     * nonempty frame differs from it and forces a storage allocation.
     */
    private int textureWidth;
    private int textureHeight;
    /**
     * Size of the latest incoming frame. Because it starts at 0, the first frame triggers
     * allocateFrameBuffers.
     */
    private int frameWidth;
    private int frameHeight;
    // 0: surface, 1: memory yuv, 2: memory rgba
    private int renderMode;
    /**
     * The GL_UNPACK_ALIGNMENT value for memory uploads, recomputed in updateViewport from
     * frameWidthConfig.
     */
    private int pixelStoreAlign = 1;
    /**
     * When set, renderFrame still clears and swaps the window, so the view shows black instead of
     * the frame. A pending snapshot is still drawn.
     */
    private boolean muted = false;

    /**
     * Set by requestSnapshot and cleared by renderFrame before it draws the snapshot, so one
     * request yields at most one callback.
     */
    private boolean snapshotPending = false;
    private IChuangPlayerTakeSnapshotCallback snapshotCallback = null;
    /**
     * Offscreen snapshot target sized by setRenderSize. The snapshot path in renderFrame needs
     * setRenderSize to have created it.
     */
    private OffscreenSurface flipSurface;
    private FullFrameRect flipRenderProgram;
    private String streamId;

    /**
     * renderView must be a View or the cast throws, and only a SurfaceView or TextureView gets a
     * render target. renderMode fixes the frame path for the life of the thread, and the log names
     * it, showing unknown for values outside 0 to 2.
     */
    VideoRenderThread(Object renderView, int fillMode, int renderMode, String streamId) {
        this.renderView = (View) renderView;
        if (renderView instanceof SurfaceView) {
            surfaceView = (SurfaceView) renderView;
        } else if (renderView instanceof TextureView) {
            textureView = (TextureView) renderView;
        }

        this.streamId = streamId;

        attachListeners();

        this.fillMode = fillMode;
        this.renderMode = renderMode;

        // Starting from identity lets the memory modes draw untransformed, because only surface
        // mode ever replaces this matrix.
        texMatrix = new float[16];
        Matrix.setIdentityM(texMatrix, 0);

        String modeName;

        switch (this.renderMode) {
            case 1:
                modeName = "memory-yuv";
                break;
            case 2:
                modeName = "memory-rgba";
                break;
            case 0:
                modeName = "surface";
                break;
            default:
                modeName = "unknown";
                break;
        }

        Logging.format(TAG, "init video decoder render with: %s", modeName);
    }

    @Override
    public void run() {
        // Gives this thread a looper before the handler and the SurfaceTexture are created.
        // Looper.loop below then runs it until quitLooper.
        Looper.prepare();
        eglCore = new EglCore(null, 0);
        handler = new RenderHandler(this);

        // create egl and render program
        offscreenSurface = new OffscreenSurface(eglCore, frameWidthConfig, frameHeightConfig);
        offscreenSurface.makeCurrent();

        // Surface mode: the decoder draws into renderSurface, each frame lands in the external
        // texture rgbTexture, and onFrameAvailable is called for it.
        if (renderMode == 0) {
            renderProgram = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            rgbTexture = renderProgram.createTextureObject();
            surfaceTexture = new SurfaceTexture(rgbTexture);
            renderSurface = new Surface(surfaceTexture);
            surfaceTexture.setOnFrameAvailableListener(this);

            // The flip program uses the same texture type as renderProgram, so a snapshot can
            // redraw the same texture into flipSurface.
            flipRenderProgram = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        } else {
            if (renderMode == 2) {
                renderProgram = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
                flipRenderProgram = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
                rgbTexture = renderProgram.createTextureObject();
            } else if (renderMode == 1) {
                renderProgram = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_YUV));
                flipRenderProgram = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_YUV));
                yuvTextures = new int[3];
                for (int i = 0; i < 3; i++) {
                    yuvTextures[i] = renderProgram.createTextureObject();
                }
            }

            // Both programs start with these coordinates. onRotationChanged later replaces them on
            // renderProgram only, and renderFrame replaces them on renderProgram after a flip
            // change.
            float[] texCoords = {
                    0.0f, 1.0f,
                    1.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 0.0f,
            };

            renderProgram.setTexCoordsArray(texCoords);
            flipRenderProgram.setTexCoordsArray(texCoords);
        }

        Logging.i(TAG, "new render surface: " + renderSurface);
        // Attaches to the view now if its surface is already usable. Otherwise the surface
        // callbacks or the next renderFrame try again.
        checkTargetAvailable();

        // Readiness is published only after all GL objects exist, so waitForReady callers may then
        // use the handler and the setters that touch GL state.
        synchronized (frameLock) {
            renderReady = true;
            // Notify
            frameLock.notifyAll();
        }

        // Handles posted messages here until quitLooper ends the loop.
        Looper.loop();

        // clean up
        synchronized (frameLock) {
            // Cleared first so onLayoutChange stops posting to a handler whose looper has ended.
            renderReady = false;
        }
        // The window surface is released before the context. Its release also wakes any view
        // callback still blocked in awaitTargetReleased.
        releaseRenderTargetEgl();
        releaseEgl();

        detachRenderView();
    }

    /**
     * Allocates the RGBA texture at the given size and fills it from rgbBuffer. The caller needs
     * the context current and must hold frameBufferLock, because rgbBuffer is read.
     */
    private void uploadRgbTexture(int frameWidth, int frameHeight) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frameWidth, frameHeight,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbBuffer);
    }

    /**
     * Allocates storage without data for three luminance textures on units 0 to 2: Y at full size,
     * U and V at half width and height. For example, 640x360 gives 320x180 chroma, and integer
     * division makes 641x361 give 320x180 too.
     */
    private void allocateYuvTextures(int frameWidth, int frameHeight) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                yuvTextures[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameWidth,
                frameHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                yuvTextures[1]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameWidth / 2,
                frameHeight / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                yuvTextures[2]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameWidth / 2,
                frameHeight / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
    }

    /**
     * RGBA takes four bytes per pixel, so 1280x720 gives 3,686,400 bytes. YUV takes one plane of
     * width*height and two planes of a quarter of that. YUV callers pass the Y stride as width, so
     * padded rows fit. Mode 0 allocates nothing here.
     */
    private void allocateFrameBuffers(int width, int height) {
        if (renderMode == 2) {
            rgbBuffer = ByteBuffer.allocateDirect(width * height << 2);
        } else if (renderMode == 1) {
            yBuffer = ByteBuffer.allocateDirect(width * height);
            uBuffer = ByteBuffer.allocateDirect(width * height / 4);
            vBuffer = ByteBuffer.allocateDirect(width * height / 4);
        }
    }

    /**
     * Forwards to the handler, which is null until run() starts.
     */
    final void setSurfaceSize(int width, int height) {
        handler.requestViewSize(width, height);
    }

    /**
     * The rotation travels as MSG_ROTATION with an Integer payload.
     */
    final void postRotation(int degree) {
        handler.requestRotation(degree);
    }

    /**
     * Read by renderFrame on its next pass.
     */
    final void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Stores the frame size, recomputes the viewport and replaces flipSurface with one of the new
     * size. eglCore must already exist, which run() guarantees once waitForReady returns.
     */
    final void setRenderSize(int width, int height) {
        frameWidthConfig = width;
        frameHeightConfig = height;
        updateViewport();

        if (flipSurface != null) {
            flipSurface.release();
        }
        flipSurface = new OffscreenSurface(eglCore, width, height);
    }

    /**
     * Picks texture coordinates by render mode and quarter turns. Any value other than 1, 2 or 3
     * falls back to the rotation-0 table of that mode.
     */
    final void onRotationChanged(int rotation) {
        Logging.format(TAG, "on render rotation changed, from: %d ot %d", this.rotation, rotation);
        this.rotation = rotation;

        // Memory modes start from this table; the surface branch below overwrites it with the
        // surface tables.
        float[] texCoords = FlipTexCoords.MEMORY_ROTATION_0;

        if (renderMode == 0) {
            texCoords = FlipTexCoords.SURFACE_ROTATION_0;
            if (this.rotation == 1) {
                texCoords = FlipTexCoords.SURFACE_ROTATION_90;
            } else if (this.rotation == 2) {
                texCoords = FlipTexCoords.SURFACE_ROTATION_180;
            } else if (this.rotation == 3) {
                texCoords = FlipTexCoords.SURFACE_ROTATION_270;
            }
        } else {
            if (this.rotation == 1) {
                texCoords = FlipTexCoords.MEMORY_ROTATION_90;
            } else if (this.rotation == 2) {
                texCoords = FlipTexCoords.MEMORY_ROTATION_180;
            } else if (this.rotation == 3) {
                texCoords = FlipTexCoords.MEMORY_ROTATION_270;
            }
        }

        // renderProgram is null before run() builds it, but the new rotation still takes effect in
        // the viewport below.
        if (renderProgram != null) {
            renderProgram.setTexCoordsArray(texCoords);
        }

        // Recomputed because rotations 1 and 3 swap the frame's aspect ratio, e.g. 1280x720 is
        // fitted as 720x1280.
        updateViewport();
    }

    final void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updateViewport();
    }

    /**
     * Blocks until run() finishes setup. An interrupt is swallowed and the wait resumes, so
     * interruption cannot break the caller out and its interrupt status is lost.
     */
    final void waitForReady() {
        synchronized (frameLock) {
            while (!renderReady) {
                try {
                    frameLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Called from the view destroy callbacks after requestStop. It blocks the calling thread until
     * releaseRenderTargetEgl sets targetReleased, and swallows interrupts the same way as
     * waitForReady.
     */
    private void awaitTargetReleased() {
        Logging.i(TAG, "onSurfaceTextureDestroyed wait done 0 " + renderView + " " + this);

        // wait until the render thread has released the window surface
        synchronized (destroyLock) {
            Logging.i(TAG, "onSurfaceTextureDestroyed wait done 1 " + renderView + " " + this);
            while (!targetReleased) {
                Logging.i(TAG, "onSurfaceTextureDestroyed wait done 2 " + renderView + " " + this);
                try {
                    Logging.i(TAG, "onSurfaceTextureDestroyed wait done 3 " + renderView + " " + this
                            + " " + Thread.currentThread());
                    destroyLock.wait();
                } catch (InterruptedException e) {
                }
            }
            Logging.i(TAG, "onSurfaceTextureDestroyed wait done 3" + renderView + " " + this);
        }
    }

    /**
     * Prepares the window surface only if the view's surface is usable now: a valid holder surface
     * for a SurfaceView, or isAvailable for a TextureView. Otherwise it logs and leaves
     * targetPrepared false, so renderFrame calls it again on the next frame.
     */
    private void checkTargetAvailable() {

        Logging.i(TAG, "check target available " + renderView);

        if (surfaceView != null) {
            Logging.i(TAG, "target surface view: " + surfaceView);
            SurfaceHolder holder = surfaceView.getHolder();
            if (holder.getSurface().isValid()) {
                int width = surfaceView.getWidth();
                int height = surfaceView.getHeight();

                prepareRenderTargetEgl();
                setViewSize(width, height);
            } else {
                Logging.e(TAG, "surface holder not ready: " + holder.getSurface());
            }
        }
        if (textureView != null) {
            if (textureView.isAvailable()) {

                Logging.i(TAG, "texture view: " + renderView + " texture: " + textureView.getSurfaceTexture());

                int width = textureView.getWidth();
                int height = textureView.getHeight();

                prepareRenderTargetEgl();
                setViewSize(width, height);

            } else {
                Logging.e(TAG, "texture view not available, " + textureView);
            }
        }
    }

    /**
     * Quits the looper of the calling thread, so it ends run() only when called on this render
     * thread. On a thread without a looper, Looper.myLooper() returns null.
     */
    static void quitLooper() {
        Looper.myLooper().quit();
    }

    final RenderHandler getHandler() {
        return handler;
    }

    /**
     * Makes the new window surface current on the calling thread, so it belongs on the render
     * thread that uses eglCore.
     */
    final void prepareRenderTarget() {
        prepareRenderTargetEgl();
    }

    /**
     * Drops the window surface and wakes any thread waiting in awaitTargetReleased.
     */
    final void onRenderTargetDestroyed() {
        Logging.i(TAG, "onRenderTargetDestroyed " + renderView + " " + this);
        releaseRenderTargetEgl();
    }

    /**
     * Returns null in the memory modes and before run() creates the surface, and logs an error in
     * that case.
     */
    final Surface getRenderSurface() {
        if (renderSurface == null) {
            Logging.e(TAG, "get render surface null");
        }
        return renderSurface;
    }

    /**
     * Repeats run()'s setup of the offscreen surface, programs and textures for the current render
     * mode, assigning the same fields.
     */
    private void createRenderResources() {
        offscreenSurface = new OffscreenSurface(eglCore, frameWidthConfig, frameHeightConfig);
        offscreenSurface.makeCurrent();

        if (renderMode == 0) {
            renderProgram = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            rgbTexture = renderProgram.createTextureObject();
            surfaceTexture = new SurfaceTexture(rgbTexture);
            renderSurface = new Surface(surfaceTexture);
            surfaceTexture.setOnFrameAvailableListener(this);

            flipRenderProgram = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        } else {
            if (renderMode == 2) {
                renderProgram = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
                flipRenderProgram = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
                rgbTexture = renderProgram.createTextureObject();
            } else if (renderMode == 1) {
                renderProgram = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_YUV));
                flipRenderProgram = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_YUV));
                yuvTextures = new int[3];
                for (int i = 0; i < 3; i++) {
                    yuvTextures[i] = renderProgram.createTextureObject();
                }
            }

            float[] texCoords = {
                    0.0f, 1.0f,
                    1.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 0.0f,
            };

            renderProgram.setTexCoordsArray(texCoords);
            flipRenderProgram.setTexCoordsArray(texCoords);

        }

        Logging.i(TAG, "new render surface: " + renderSurface);
    }

    /**
     * Wraps the current view's surface in an EGL window surface and makes it current. It does
     * nothing while destroyed is set or a target is already prepared.
     */
    private void prepareRenderTargetEgl() {

        if (destroyed) {
            Logging.i(TAG, "try prepareRenderTargetEGL when destroyed " + renderView + " " + this);
            return;
        }

        Logging.i(TAG,
                "on prepareRenderTargetEGL " + renderView + " " + this + " " + Thread.currentThread());

        try {

            // Repeated calls return here, so one view never gets a second WindowSurface.
            if (targetPrepared) {
                Logging.i(TAG,
                        "on prepareRenderTargetEGL " + renderView + " " + this + " " + Thread.currentThread()
                                + "already available");
                return;
            }

            if (surfaceView != null) {
                SurfaceHolder holder = surfaceView.getHolder();
                // The SurfaceView path wraps the holder's Surface, while the TextureView path
                // below wraps its SurfaceTexture directly.
                windowSurface = new WindowSurface(eglCore, holder.getSurface(), false);
                windowSurface.makeCurrent();

                setViewSize(surfaceView.getWidth(), surfaceView.getHeight());
                Logging.i(TAG, "new windowSurface on surface view");
            } else if (textureView != null) {
                SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                windowSurface = new WindowSurface(eglCore, surfaceTexture);
                windowSurface.makeCurrent();

                Logging.i(TAG, "new windowSurface on texture view " + renderView);
                setViewSize(textureView.getWidth(), textureView.getHeight());
            }

            targetPrepared = true;
            // From here on, a destroy callback waits in awaitTargetReleased until this surface is
            // released.
            targetReleased = false;

            Logging.i(TAG,
                    "on prepareRenderTargetEGL done " + renderView + " " + this + " " + Thread
                            .currentThread());
        } catch (Exception e) {
            Logging.e(TAG,
                    "prepareRenderTargetEGL failed: " + e.getLocalizedMessage() + " "
                            + renderView + " " + this);
            // When wrapping fails, a delayed start is requested from the handler with 66L so the
            // preparation is tried again without blocking this thread.
            if (!targetPrepared) {
                // while not prepared, delay send prepare message
                handler.requestDelayedStart(66L);
                Logging.e(TAG, "prepareRenderTargetEGL failed delayed send message ");
            }
        }
    }

    /**
     * Can be called repeatedly: windowSurface is nulled after its release, and the flags are
     * simply set again.
     */
    private void releaseRenderTargetEgl() {
        Logging.i(TAG, "releaseRenderTargetEGL " + renderView + " " + this);
        // Cleared first so the next renderFrame falls back to checkTargetAvailable instead of
        // drawing.
        targetPrepared = false;

        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }

        // Notifying only after the release means a destroy callback returns only once EGL no
        // longer uses the view's surface, which the view may free as soon as that callback
        // returns.
        synchronized (destroyLock) {
            targetReleased = true;
            // Notify
            destroyLock.notifyAll();
        }

        Logging.i(TAG, "releaseRenderTargetEGL done " + renderView + " " + this);
    }

    private void releaseEgl() {
        Logging.i(TAG, "release EGL");
        // Making the offscreen surface current lets the texture and program deletions below act on
        // this context.
        if (offscreenSurface != null)
            offscreenSurface.makeCurrent();

        if (renderSurface != null) {
            renderSurface.release();
            renderSurface = null;
        }

        if (surfaceTexture != null) {
            // The listener is removed before the release so no frame callback reaches a released
            // SurfaceTexture.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (rgbTexture != -1) {
            Texture2dProgram.deleteTextureObject(rgbTexture);
        }
        // yuvTextures is null outside YUV mode, so this loop deletes nothing then.
        for (int i = 0; i < 3; i++) {
            if (yuvTextures != null && yuvTextures[i] != -1) {
                Texture2dProgram.deleteTextureObject(yuvTextures[i]);
            }
        }

        if (renderProgram != null) {
            renderProgram.release(true);
            renderProgram = null;
        }
        if (flipRenderProgram != null) {
            flipRenderProgram.release(true);
            flipRenderProgram = null;
        }
        if (flipSurface != null) {
            flipSurface.release();
            flipSurface = null;
        }

        if (offscreenSurface != null) {
            offscreenSurface.release();
            offscreenSurface = null;
        }

        if (eglCore != null) {
            // The context is detached from this thread before it is destroyed.
            eglCore.makeNothingCurrent();
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * Registers this object as layout listener, and as SurfaceHolder callback or TextureView
     * surface listener, through executor. The view fields are read when the posted Runnable runs,
     * not at the time of this call.
     */
    private void attachListeners() {
        final WeakReference<VideoRenderThread> ref =
                new WeakReference<>(VideoRenderThread.this);
        executor.post(new Runnable() {
            @Override
            public final void run() {
                if (surfaceView != null) {
                    surfaceView.addOnLayoutChangeListener(ref.get());

                    SurfaceHolder holder = surfaceView.getHolder();
                    holder.addCallback(ref.get());
                } else if (textureView != null) {
                    textureView.addOnLayoutChangeListener(ref.get());
                    textureView.setSurfaceTextureListener(ref.get());
                }
            }
        });
    }

    /**
     * Removal and clearing the view fields happen later on the main thread. The log line that
     * follows can appear before they do. The views are taken now, so a view that updateRenderView
     * sets meanwhile keeps its listeners and its field.
     */
    private void detachRenderView() {

        Logging.i(TAG,
                "releaseRenderViewInUIThread begin " + renderView + " " + this + " "
                        + Thread.currentThread());

        final WeakReference<VideoRenderThread> ref =
                new WeakReference<>(VideoRenderThread.this);
        final SurfaceView oldSurfaceView = surfaceView;
        final TextureView oldTextureView = textureView;
        executor.post(new Runnable() {
            @Override
            public final void run() {
                Logging.i(TAG,
                        "releaseRenderViewInUIThread " + renderView + " in " + Thread.currentThread());
                if (oldSurfaceView != null) {
                    SurfaceHolder holder = oldSurfaceView.getHolder();
                    holder.removeCallback(ref.get());
                    oldSurfaceView.removeOnLayoutChangeListener(ref.get());
                    if (surfaceView == oldSurfaceView) {
                        surfaceView = null;
                    }
                }

                if (oldTextureView != null) {
                    oldTextureView.setSurfaceTextureListener(null);
                    oldTextureView.removeOnLayoutChangeListener(ref.get());
                    if (textureView == oldTextureView) {
                        textureView = null;
                    }
                }
            }
        });

        Logging.i(TAG,
                "releaseRenderViewInUIThread done " + renderView + " " + this + " "
                        + Thread.currentThread());
    }

    /**
     * Uploads the latest memory frame into its textures, reallocating them when the frame size
     * changed. It runs on the render thread before the window surface is made current.
     */
    private void uploadFrameTextures() {
        offscreenSurface.makeCurrent();

        // These filter settings apply to whichever texture is bound to TEXTURE_2D on the active
        // unit at this moment, because they come before the binds below.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        GlUtil.checkGlError("loadImageTexture");

        // upload the latest frame data under the buffer lock
        synchronized (frameBufferLock) {

            // Holding frameBufferLock across the upload stops a producer from reallocating buffers
            // or changing the frame size mid-upload; producers block until it ends.
            if (renderMode == 2) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTexture);

                // Storage is reallocated only on a size change, e.g. 1280x720 to 640x360.
                // Otherwise glTexSubImage2D overwrites the existing storage.
                if (textureWidth != frameWidth || textureHeight != frameHeight) {
                    Logging.format(TAG, "resize rgb texture from: [%d x %d] to [%d x %d]",
                            textureWidth, textureHeight, frameWidth, frameHeight);
                    textureWidth = frameWidth;
                    textureHeight = frameHeight;
                    uploadRgbTexture(textureWidth, textureHeight);
                }

                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textureWidth,
                        textureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbBuffer);
            } else if (renderMode == 1) {

                // Same rule for YUV, where the U and V uploads below use half of each dimension.
                if (textureWidth != frameWidth || textureHeight != frameHeight) {
                    Logging.format(TAG, "resize yuv texture from: [%d x %d] to [%d x %d]",
                            textureWidth, textureHeight, frameWidth, frameHeight);

                    textureWidth = frameWidth;
                    textureHeight = frameHeight;
                    allocateYuvTextures(textureWidth, textureHeight);
                }

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[0]);
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textureWidth,
                        textureHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuffer);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[1]);
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textureWidth / 2,
                        textureHeight / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, uBuffer);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[2]);
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textureWidth / 2,
                        textureHeight / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, vBuffer);
            }
        }
    }

    /**
     * The RGBA branch of uploadFrameTextures without the lock or makeCurrent, so the caller must
     * hold frameBufferLock with the context current.
     */
    private void uploadRgbFrame() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTexture);

        if (textureWidth != frameWidth || textureHeight != frameHeight) {
            Logging.format(TAG, "resize rgb texture from: [%d x %d] to [%d x %d]",
                    textureWidth, textureHeight, frameWidth, frameHeight);
            textureWidth = frameWidth;
            textureHeight = frameHeight;
            uploadRgbTexture(textureWidth, textureHeight);
        }

        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textureWidth,
                textureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbBuffer);
    }

    /**
     * The YUV branch of uploadFrameTextures with the same preconditions as uploadRgbFrame.
     */
    private void uploadYuvFrame() {
        if (textureWidth != frameWidth || textureHeight != frameHeight) {
            Logging.format(TAG, "resize yuv texture from: [%d x %d] to [%d x %d]",
                    textureWidth, textureHeight, frameWidth, frameHeight);

            textureWidth = frameWidth;
            textureHeight = frameHeight;
            allocateYuvTextures(textureWidth, textureHeight);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[0]);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textureWidth,
                textureHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuffer);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[1]);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textureWidth / 2,
                textureHeight / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, uBuffer);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[2]);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textureWidth / 2,
                textureHeight / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, vBuffer);
    }

    /**
     * One pass on the render thread: apply a flip change, upload a memory frame, draw into the
     * window with the computed viewport, swap, serve a pending snapshot, then release the context
     * from the thread. Without a prepared target it tries to attach instead of drawing.
     */
    final void renderFrame() {

        try {

            if (targetPrepared) {
                // Once a flip change arrives, these coordinates replace any set by
                // onRotationChanged.
                if (flipCurrent != flipTarget) {
                    Logging.format(TAG, "check flip change: [%d] -> [%d]", flipCurrent, flipTarget);
                    flipCurrent = flipTarget;
                    float[] texCoords = GlUtil.getFlipTexCoordsArray(flipCurrent);
                    renderProgram.setTexCoordsArray(texCoords);
                }

                // Surface mode needs no upload, because onFrameAvailable already latched the frame
                // into rgbTexture.
                if (renderMode != 0) {
                    uploadFrameTextures();
                }

                windowSurface.makeCurrent();

                // Clearing to opaque black fills the area outside the viewport, such as bars under
                // aspect fit.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glViewport(viewPort.x, viewPort.y, viewPort.width, viewPort.height);

                if (!muted) {
                    if (renderMode == 1) {
                        renderProgram.drawFrameYUV(yuvTextures, texMatrix);
                    } else {
                        renderProgram.drawFrame(rgbTexture, texMatrix);
                    }
                }

                windowSurface.swapBuffers();

                // The snapshot redraws the current textures into flipSurface at the configured
                // frame size and reads back RGBA. For example, 1280x720 needs 3,686,400 bytes. The
                // resulting Bitmap goes to the callback with streamId and 0.
                if (snapshotPending) {
                    snapshotPending = false;
                    GLES20.glViewport(0, 0, frameWidthConfig, frameHeightConfig);
                    flipSurface.makeCurrent();

                    if (renderMode == 1) {
                        flipRenderProgram.drawFrameYUV(yuvTextures, texMatrix);
                    } else {
                        // Non-YUV snapshots draw with flip mode 2 coordinates, which remain set on
                        // flipRenderProgram afterwards.
                        float[] texCoords = GlUtil.getFlipTexCoordsArray(2);
                        flipRenderProgram.setTexCoordsArray(texCoords);
                        flipRenderProgram.drawFrame(rgbTexture, texMatrix);
                    }
                    flipSurface.swapBuffers();

                    byte[] buff = new byte[frameWidthConfig * frameHeightConfig << 2];
                    ByteBuffer rgba = ByteBuffer.wrap(buff);
                    rgba.order(ByteOrder.LITTLE_ENDIAN);
                    GLES20.glReadPixels(0, 0, frameWidthConfig, frameHeightConfig,
                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
                    Bitmap bitmap = Bitmap
                            .createBitmap(frameWidthConfig, frameHeightConfig,
                                    Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(rgba);

                    // YUV mode discards the bitmap above and reads the pixels again through
                    // readFlippedBitmap, which reverses the row order and swaps red and blue.
                    if (renderMode == 1) {
                        bitmap = readFlippedBitmap(0, 0, frameWidthConfig, frameHeightConfig);
                    }

                    if (snapshotCallback != null) {
                        snapshotCallback.takeSnapshotCallBack(streamId, 0, bitmap);
                    }
                }

                // Releasing the context from this thread between frames leaves nothing current
                // until the next pass.
                eglCore.makeNothingCurrent();
            } else {
                checkTargetAvailable();
            }
        } catch (Exception e) {
            Logging.e(TAG,
                    "Exception when onRenderFrame: " + renderView + " " + this);
            Logging.e(TAG, String.valueOf(e.getMessage()));
            Logging.e(TAG, "try reinit render source " + renderView);

            // Any failure drops the window surface, so a later renderFrame rebuilds it through
            // checkTargetAvailable. requestPause is then posted twice.
            releaseRenderTargetEgl();
            Logging.e(TAG, "reinit send frame available " + renderView);
            handler.requestPause();
            handler.requestPause();
        }
    }

    /**
     * Switches to another view: drops the old window surface, posts listener removal for the old
     * view, stores and registers the new one, and posts requestPause twice.
     */
    final void updateRenderView(Object renderView) {
        Logging.i(TAG,
                "on update render view " + this.renderView + " to " + renderView + " "
                        + this);
        releaseRenderTargetEgl();
        detachRenderView();

        this.renderView = (View) renderView;
        // Cleared so that preparing the new view's surface is not refused because the old
        // TextureView was destroyed.
        destroyed = false;

        if (renderView instanceof SurfaceView) {
            surfaceView = (SurfaceView) renderView;
        } else if (renderView instanceof TextureView) {
            textureView = (TextureView) renderView;
        }

        attachListeners();

        handler.requestPause();
        handler.requestPause();
    }

    /**
     * Copies a contiguous frame. RGBA is width*height*4 bytes. I420 is laid out as Y, then U, then
     * V: for 640x480, Y takes 307,200 bytes, U 76,800 from offset 307,200, and V 76,800 from
     * offset 384,000.
     */
    private void copyRgbPlanes(ByteBuffer buffer, int width, int height) {
        if (renderMode == 2) {
            System.arraycopy(buffer.array(), buffer.arrayOffset(), rgbBuffer.array(),
                    rgbBuffer.arrayOffset(), width * height << 2);
        } else if (renderMode == 1) {
            System.arraycopy(buffer.array(), buffer.arrayOffset(), yBuffer.array(),
                    yBuffer.arrayOffset(), width * height);
            System.arraycopy(buffer.array(), buffer.arrayOffset() + width * height, uBuffer.array(),
                    uBuffer.arrayOffset(), width * height / 4);
            System.arraycopy(buffer.array(),
                    buffer.arrayOffset() + width * height + width * height / 4, vBuffer.array(),
                    vBuffer.arrayOffset(), width * height / 4);
        }
    }

    /**
     * With array-backed planes it copies whole stride-padded rows. Otherwise LibYUV converts: a
     * uvPixelStride of 1 selects the I420 variant, and any other value selects the Buffer2
     * variant. cropLeft is forwarded, and the top crop is 0.
     */
    private void fillYuvFromImage(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
                                  int yStride,
                                  int uStride,
                                  int vStride,
                                  int frameWidth,
                                  int frameHeight,
                                  int uvPixelStride, int cropLeft, int cropTop) {
        if (yBuffer.hasArray() && uBuffer.hasArray() && vBuffer.hasArray()) {

            System.arraycopy(yBuffer.array(), yBuffer.arrayOffset(), this.yBuffer.array(),
                    this.yBuffer.arrayOffset(),
                    yStride * frameHeight);

            System.arraycopy(uBuffer.array(), uBuffer.arrayOffset(), this.uBuffer.array(),
                    this.uBuffer.arrayOffset(),
                    uStride * frameHeight / 2);

            System.arraycopy(vBuffer.array(), vBuffer.arrayOffset(), this.vBuffer.array(),
                    this.vBuffer.arrayOffset(),
                    vStride * frameHeight / 2);
        } else {
            if (uvPixelStride == 1) {
                LibYUV.fillYUVBufferFromImageI420(this.yBuffer, this.uBuffer, this.vBuffer, yBuffer,
                        uBuffer, vBuffer,
                        frameWidth,
                        frameHeight,
                        yStride,
                        uStride,
                        cropLeft,
                        0);
            } else {
                LibYUV.fillYUVBufferFromImageBuffer2(this.yBuffer, this.uBuffer, this.vBuffer,
                        yBuffer,
                        uBuffer,
                        vBuffer,
                        frameWidth,
                        frameHeight,
                        yStride,
                        uStride,
                        cropLeft,
                        0);
            }
        }
    }

    /**
     * Copies stride-padded planes: Y is yStride*rows, and U and V are stride*rows/2. For example,
     * yStride 704, uStride 352 and 480 rows give 337,920 and 84,480 bytes, which match the buffers
     * allocated from yStride 704.
     */
    private void copyYuvPlanes(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
                               int yStride,
                               int uStride,
                               int vStride,
                               int frameHeight) {

        System.arraycopy(yBuffer.array(), yBuffer.arrayOffset(), this.yBuffer.array(),
                this.yBuffer.arrayOffset(),
                yStride * frameHeight);

        System.arraycopy(uBuffer.array(), uBuffer.arrayOffset(), this.uBuffer.array(),
                this.uBuffer.arrayOffset(),
                uStride * frameHeight / 2);

        System.arraycopy(vBuffer.array(), vBuffer.arrayOffset(), this.vBuffer.array(),
                this.vBuffer.arrayOffset(),
                vStride * frameHeight / 2);
    }

    /**
     * Computes the viewport from frame size, view size, rotation and fillMode. For the memory
     * modes it also sets the unpack alignment.
     */
    private void updateViewport() {

        // Nothing changes until both sizes are known; the view size stays 0 until setViewSize.
        if (frameWidthConfig > 0 && frameHeightConfig > 0 && viewWidth > 0 && viewHeight > 0) {
            int frameWidth = frameWidthConfig;
            int frameHeight = frameHeightConfig;
            if (rotation == 1 || rotation == 3) {
                frameWidth = frameHeightConfig;
                frameHeight = frameWidthConfig;
            }

            // A fillMode outside 0 to 2 leaves viewPort unchanged.
            switch (fillMode) {
                case 0:
                    viewPort = GlUtil.calculateRenderViewPortAspectFill(frameWidth, frameHeight, viewWidth, viewHeight);
                    break;
                case 1:
                    viewPort = GlUtil.calculateRenderViewPortAspectFit(frameWidth, frameHeight, viewWidth, viewHeight);
                    break;
                case 2:
                    viewPort = GlUtil.calculateRenderViewPortScaleToFill(viewWidth, viewHeight);
                    break;
            }

            // Picks the largest of 8, 4, 2 and 1 dividing half the configured width. For example,
            // 1280 gives 640 and so 8, 1080 gives 540 and so 4, and 1278 gives 639 and so 1.
            if (renderMode != 0) {
                for (int i = 3; i >= 0; i--) {
                    if ((frameWidthConfig / 2) % Math.pow(2, i) == 0) {
                        pixelStoreAlign = (int) Math.pow(2, i);
                        break;
                    }
                }

                // Sets state on whichever context is current on the calling thread.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, pixelStoreAlign);
                Logging.i(TAG, "set pixel store: " + pixelStoreAlign);
            }
        }

    }

    /**
     * Called by the frame producer. It copies one contiguous frame under frameBufferLock, with the
     * same layout as copyRgbPlanes, then asks the handler to act.
     */
    final void onRgbFrame(ByteBuffer buffer, int frameWidth, int frameHeight) {
        synchronized (frameBufferLock) {

            if (frameWidth != this.frameWidth || frameHeight != this.frameHeight) {
                this.frameWidth = frameWidth;
                this.frameHeight = frameHeight;

                // Buffers are reallocated only when the frame size changes, and the handler is
                // then told the new frame size.
                allocateFrameBuffers(frameWidth, frameHeight);
                handler.requestViewSize(frameWidth, frameHeight);
            }

            if (renderMode == 2) {
                System.arraycopy(buffer.array(), buffer.arrayOffset(), rgbBuffer.array(),
                        rgbBuffer.arrayOffset(), frameWidth * frameHeight << 2);
            } else if (renderMode == 1) {
                System.arraycopy(buffer.array(), buffer.arrayOffset(), yBuffer.array(),
                        yBuffer.arrayOffset(), frameWidth * frameHeight);
                System.arraycopy(buffer.array(), buffer.arrayOffset() + frameWidth * frameHeight,
                        uBuffer.array(),
                        uBuffer.arrayOffset(), frameWidth * frameHeight / 4);
                System.arraycopy(buffer.array(),
                        buffer.arrayOffset() + frameWidth * frameHeight
                                + frameWidth * frameHeight / 4, vBuffer.array(),
                        vBuffer.arrayOffset(), frameWidth * frameHeight / 4);
            }

            // The request is posted while frameBufferLock is still held, after the copy is
            // complete.
            handler.requestPause();
        }
    }

    /**
     * Copies one YUV image whose planes may carry row strides and interleaved chroma, under
     * frameBufferLock.
     */
    final void onYuvImage(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
                          int yStride,
                          int uStride,
                          int vStride,
                          int frameWidth,
                          int frameHeight,
                          int uvPixelStride,
                          int cropLeft) {
        synchronized (frameBufferLock) {

            if (frameWidth != this.frameWidth || frameHeight != this.frameHeight) {
                this.frameWidth = frameWidth;
                this.frameHeight = frameHeight;

                // The Y stride rather than the width sizes the buffers, so the stride-padded row
                // copies below fit.
                allocateFrameBuffers(yStride, frameHeight);
                handler.requestViewSize(frameWidth, frameHeight);
            }

            // Array-backed planes are copied raw; other planes go through LibYUV, chosen by
            // uvPixelStride as in fillYuvFromImage.
            if (yBuffer.hasArray() && uBuffer.hasArray() && vBuffer.hasArray()) {

                System.arraycopy(yBuffer.array(), yBuffer.arrayOffset(), this.yBuffer.array(),
                        this.yBuffer.arrayOffset(),
                        yStride * frameHeight);

                System.arraycopy(uBuffer.array(), uBuffer.arrayOffset(), this.uBuffer.array(),
                        this.uBuffer.arrayOffset(),
                        uStride * frameHeight / 2);

                System.arraycopy(vBuffer.array(), vBuffer.arrayOffset(), this.vBuffer.array(),
                        this.vBuffer.arrayOffset(),
                        vStride * frameHeight / 2);
            } else {
                if (uvPixelStride == 1) {
                    LibYUV.fillYUVBufferFromImageI420(this.yBuffer,
                            this.uBuffer,
                            this.vBuffer,
                            yBuffer,
                            uBuffer,
                            vBuffer,
                            frameWidth,
                            frameHeight,
                            yStride,
                            uStride,
                            cropLeft,
                            0);
                } else {
                    LibYUV.fillYUVBufferFromImageBuffer2(this.yBuffer,
                            this.uBuffer,
                            this.vBuffer,
                            yBuffer,
                            uBuffer,
                            vBuffer,
                            frameWidth,
                            frameHeight,
                            yStride,
                            uStride,
                            cropLeft,
                            0);
                }
            }

            handler.requestPause();
        }
    }

    /**
     * Copies three array-backed planes under frameBufferLock, each as stride times rows (rows/2
     * for U and V), then asks the handler to act.
     */
    final void onYuvPlanes(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
                           int yStride,
                           int uStride,
                           int vStride,
                           int frameWidth,
                           int frameHeight) {
        synchronized (frameBufferLock) {

            if (frameWidth != this.frameWidth || frameHeight != this.frameHeight) {
                this.frameWidth = frameWidth;
                this.frameHeight = frameHeight;

                allocateFrameBuffers(yStride, frameHeight);
                handler.requestViewSize(frameWidth, frameHeight);
            }

            System.arraycopy(yBuffer.array(), yBuffer.arrayOffset(), this.yBuffer.array(),
                    this.yBuffer.arrayOffset(),
                    yStride * frameHeight);

            System.arraycopy(uBuffer.array(), uBuffer.arrayOffset(), this.uBuffer.array(),
                    this.uBuffer.arrayOffset(),
                    uStride * frameHeight / 2);

            System.arraycopy(vBuffer.array(), vBuffer.arrayOffset(), this.vBuffer.array(),
                    this.vBuffer.arrayOffset(),
                    vStride * frameHeight / 2);

            handler.requestPause();
        }
    }

    /**
     * The holder now has a surface, so the handler is asked to start and then requestPause is
     * posted.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logging.i(TAG, "surfaceCreated");
        handler.requestStart();
        handler.requestPause();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Blocks until the render thread has released the window surface, because the holder's surface
     * may be freed once this callback returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logging.i(TAG,
                "surfaceDestroyed, send destroyed " + renderView + " " + this);
        handler.requestStop();
        awaitTargetReleased();
        Logging.i(TAG, "surfaceDestroyed done " + renderView + " " + this);
    }

    /**
     * A new SurfaceTexture lifts the destroyed flag before the start request, so the prepare that
     * follows is not refused.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Logging.i(TAG,
                "onSurfaceTextureAvailable " + renderView + " " + this);

        destroyed = false;

        handler.requestStart();
        handler.requestPause();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * destroyed is set before requestStop, so a prepare reaching the render thread afterwards
     * refuses the dying surface. Returning false tells TextureView not to release the
     * SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        destroyed = true;

        Logging.i(TAG,
                "onSurfaceTextureDestroyed send destroyed. " + renderView + " " + this);
        handler.requestStop();

        Logging.i(TAG,
                "onSurfaceTextureDestroyed wait done " + renderView + " " + this);
        awaitTargetReleased();
        Logging.i(TAG, "onSurfaceTextureDestroyed done " + renderView + " " + this);

        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * The SurfaceTexture was created on this thread after Looper.prepare(), so this runs on the
     * render thread. The offscreen surface is made current because updateTexImage needs the
     * texture's context, and the new transform feeds drawFrame.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        offscreenSurface.makeCurrent();
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        handler.requestPause();
    }

    /**
     * Posts only when the size changed. For example, an old height of 600 (oldBottom - oldTop)
     * against a new height of 720 triggers requestFrameSize with the view's width and height, then
     * requestPause.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop,
                               int oldRight,
                               int oldBottom) {

        if (v.getWidth() != oldRight - oldLeft || v.getHeight() != oldBottom - oldTop) {
            synchronized (frameLock) {
                // The frameLock check keeps the handler from being used before run() has created
                // it or after the looper ended.
                if (renderReady) {
                    handler.requestFrameSize(v.getWidth(), v.getHeight());
                    handler.requestPause();
                }
            }
        }
    }

    /**
     * Also recomputes the viewport right away.
     */
    public final void setFillMode(int fillMode) {
        this.fillMode = fillMode;
        updateViewport();
    }

    /**
     * Applied by renderFrame on its next pass with a prepared target.
     */
    public final void setFlipMode(int flipMode) {
        flipTarget = flipMode;
    }

    /**
     * The next renderFrame with a prepared target serves the request. A second request before then
     * replaces the callback, and still only one snapshot is made.
     */
    public final void requestSnapshot(IChuangPlayerTakeSnapshotCallback nativeObject) {
        snapshotPending = true;
        snapshotCallback = nativeObject;
    }

    /**
     * Reads from the surface current on the calling thread, so the frame must already be drawn
     * there, e.g. into flipSurface as renderFrame does.
     */
    private void captureSnapshot() {
        byte[] buff = new byte[frameWidthConfig * frameHeightConfig << 2];
        ByteBuffer rgba = ByteBuffer.wrap(buff);
        rgba.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, frameWidthConfig, frameHeightConfig, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        Bitmap bitmap = Bitmap.createBitmap(frameWidthConfig, frameHeightConfig, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(rgba);

        if (renderMode == 1) {
            bitmap = readFlippedBitmap(0, 0, frameWidthConfig, frameHeightConfig);
        }

        if (snapshotCallback != null) {
            snapshotCallback.takeSnapshotCallBack(streamId, 0, bitmap);
        }
    }

    /**
     * Reads w by h RGBA pixels from the current read surface into a new Bitmap.
     */
    private static Bitmap readFlippedBitmap(int x, int y, int w, int h) {
        int bitmapBuff[] = new int[w * h];
        int bitmapSource[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuff);
        intBuffer.position(0);
        try {
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
            int offset1, offset2;
            // GL rows start at the bottom, so row i goes to row h-1-i; with h=720, row 0 becomes
            // row 719.
            for (int i = 0; i < h; i++) {
                offset1 = i * w;
                offset2 = (h - i - 1) * w;
                for (int j = 0; j < w; j++) {
                    int texturePixel = bitmapBuff[offset1 + j];
                    // On a little-endian device each read int holds R in its low byte and B in
                    // bits 16 to 23. Swapping those two while keeping alpha and green gives the
                    // ARGB layout that Bitmap expects.
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            // A GL read failure yields null, which the snapshot callback then receives.
            return null;
        }
        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
    }
}
