/*
 * Draws captured texture frames, scaled into a viewport chosen by fill mode and optionally
 * flipped, either to a caller's Surface or to an offscreen surface whose RGBA pixels are read into
 * a reusable direct buffer. drawFrame rebuilds every EGL object when the frame's context, size or
 * format changes, before the first frame, or after a reinit request, and then draws. The setters
 * only record state (fill mode, flip, mute, snapshot request), which the next drawFrame applies. A
 * requested snapshot draws the frame again into a separate offscreen surface and reads it back
 * into a Bitmap for the callback.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.view.Surface;

import com.valtavik.rtc.IChuangPublisherTakeSnapshotCallback;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.gles.EglCore;
import com.valtavik.rtc.livevideo.gles.FullFrameRect;
import com.valtavik.rtc.livevideo.gles.GLViewPort;
import com.valtavik.rtc.livevideo.gles.GlUtil;
import com.valtavik.rtc.livevideo.gles.OffscreenSurface;
import com.valtavik.rtc.livevideo.gles.Texture2dProgram;
import com.valtavik.rtc.livevideo.gles.WindowSurface;
import com.valtavik.rtc.livevideo.video.VideoCaptureFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 采集帧渲染，绘制到目标 surface 或 offscreen surface
 */

class CaptureRenderer {
    private static final String TAG = CaptureRenderer.class.getSimpleName();

    /**
     * When null, drawFrame renders offscreen and fills pixelBuffer instead of presenting to a
     * window.
     */
    private Surface surface;
    /**
     * Output size. It sizes the offscreen, flip and snapshot reads and is the target of the
     * viewport calculation.
     */
    private int width;
    private int height;
    private int frameWidth; // frame width ,need reInit if changed
    private int frameHeight;    // frame height ,need reInit if changed
    /**
     * 2 selects TEXTURE_EXT programs for both drawers, and any other value selects TEXTURE_2D.
     */
    private int frameFormat = -1;   // frame format, need reInit if changed
    private boolean initialized = false;
    /**
     * Starts at 1 so that the first drawFrame rebuilds. Any positive count forces a rebuild, and a
     * successful rebuild resets it to 0.
     */
    private AtomicInteger pendingReinit = new AtomicInteger(1);

    /**
     * The viewport is recomputed lazily on the next drawFrame after a frame-size change or
     * setRenderMode.
     */
    private boolean viewportDirty = true;
    /**
     * Bit mask passed to GlUtil.getFlipTexCoordsArray. targetFlip is what callers ask for and
     * currentFlip is what the main drawer last applied.
     */
    private int currentFlip = 0;
    private int targetFlip = 0;
    private int fillMode = 0;
    private boolean muted = false;
    private boolean snapshotRequested = false;
    private IChuangPublisherTakeSnapshotCallback snapshotCallback = null;
    private String streamId;

    /**
     * Used only for snapshots. It is created with every rebuild in both output modes.
     */
    private OffscreenSurface flipSurface;
    private FullFrameRect flipDrawer;

    EGLContext eglContext = null;
    int frameIndex = -1;
    EglCore eglCore = null;
    WindowSurface windowSurface = null; // 渲染目标
    FullFrameRect drawer = null;
    private GLViewPort viewport;
    private OffscreenSurface offscreenSurface;
    private ByteBuffer pixelBuffer = null;
    /**
     * Size in bytes of the largest offscreen read so far, width*height*4. It is kept across
     * rebuilds because releaseEgl leaves pixelBuffer alone.
     */
    private int pixelBufferCapacity;

    // 渲染指定 surface
    CaptureRenderer(Surface surface, int width, int height, int fillMode) {
        // Window-output mode: the next drawFrame wraps this surface in a WindowSurface.
        this.surface = surface;
        this.width = width;
        this.height = height;
        this.fillMode = fillMode;
    }

    // 渲染至 offscreen surface，通过 getPixelBuffer 获取采集帧 RGBA 格式像素数据
    CaptureRenderer(int width, int height, int fillMode) {
        // Offscreen mode: surface stays null, so drawFrame allocates pixelBuffer and reads every
        // frame into it.
        this.width = width;
        this.height = height;
        this.fillMode = fillMode;
    }

    final void setRenderMode(int fillMode) {
        Logging.i(TAG, "set media codec drawer render mode: " + fillMode);
        this.fillMode = fillMode;
        viewportDirty = true;
    }

    /**
     * Returns 0 on success, 1002 if the rebuild throws, 1003 if still uninitialized, and 1004 if
     * neither output surface exists. frame.eglContext must be non-null because equals is called on
     * it.
     */
    final int drawFrame(VideoCaptureFrame frame) {
        if (!frame.eglContext.equals(eglContext)
                || frame.width != frameWidth
                || frame.height != frameHeight
                || frame.format != frameFormat
                || !initialized
                || pendingReinit.get() > 0) {
            try {
                Logging.i(TAG, "in reInit: context: " + frame.eglContext + ", " + this.eglContext
                        + " [" + frame.width + "*" + frame.height + "]"
                        + ", [" + this.frameWidth + "*" + this.frameHeight + "]"
                        + ", frameFormat: " + frame.format
                        + ", need reinit: " + pendingReinit);

                // Frees old programs and surfaces first and clears initialized. If the rebuild
                // throws, the next call retries it.
                releaseEgl();

                Logging.i(TAG, "reinit 1");

                // Recorded before anything is created, so the next frame is compared against these
                // values.
                frameWidth = frame.width;
                frameHeight = frame.height;
                viewportDirty = true;

                eglContext = frame.eglContext;
                frameFormat = frame.format;

                Logging.i(TAG, "reinit 2");
                // The EglCore is built from the frame's own context, so a new frame context always
                // means a full rebuild.
                eglCore = new EglCore(eglContext, 0);
                Logging.i(TAG, "reinit 3");
                if (surface != null) {
                    Logging.i(TAG, "video encoder capture use target surface");
                    windowSurface = new WindowSurface(eglCore, surface, false);
                } else {
                    Logging.i(TAG, "video encoder capture use offscreen surface");
                    offscreenSurface = new OffscreenSurface(eglCore, width, height);
                    // Grows only, to the output size that drawFrame reads back: 1280x720 needs
                    // 3686400 bytes, allocated with one spare byte.
                    if (width * height << 2 > pixelBufferCapacity) {
                        pixelBufferCapacity = width * height << 2;
                        pixelBuffer = ByteBuffer.allocateDirect(pixelBufferCapacity + 1);
                    }
                }

                flipSurface = new OffscreenSurface(eglCore, width, height);

                Logging.i(TAG, "reinit 4");
                // Programs are created only after an output surface is current, because GL object
                // creation needs a current context.
                if (windowSurface != null) {
                    windowSurface.makeCurrent();
                } else if (offscreenSurface != null) {
                    offscreenSurface.makeCurrent();
                }

                if (frameFormat == 2) {
                    drawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                    flipDrawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                } else {
                    drawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
                    flipDrawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
                }

                initialized = true;
                Logging.i(TAG, "reinit 5");
                // Clears every reinit request counted so far, including any made by a failed draw.
                pendingReinit.set(0);
            } catch (Exception e) {
                Logging.e(TAG, "reInit failed, " + e.getMessage());
                return 1002;
            }
        }

        if (!initialized) {
            Logging.e(TAG, "uninitialized");
            return 1003;
        }

        // Only the main drawer follows targetFlip here. The snapshot drawer sets its own
        // coordinates each time.
        if (currentFlip != targetFlip) {
            Logging.format(TAG, "check flip change: [%d] -> [%d]", currentFlip, targetFlip);
            currentFlip = targetFlip;
            drawer.setTexCoordsArray(GlUtil.getFlipTexCoordsArray(currentFlip));
        }

        if (viewportDirty) {
            // 0 and any unknown mode use aspect fill, 1 uses aspect fit, and 2 stretches across
            // the whole output regardless of frame size.
            switch (fillMode) {
                case 0:
                    viewport = GlUtil.calculateRenderViewPortAspectFill(frameWidth, frameHeight, width, height);
                    break;
                case 1:
                    viewport = GlUtil.calculateRenderViewPortAspectFit(frameWidth, frameHeight, width, height);
                    break;
                case 2:
                    viewport = GlUtil.calculateRenderViewPortScaleToFill(width, height);
                    break;
                default: // 默认 aspect fill
                    viewport = GlUtil.calculateRenderViewPortAspectFill(frameWidth, frameHeight, width, height);
                    break;
            }
            viewportDirty = false;
        }

        // Made current on every frame because a snapshot leaves flipSurface current.
        if (windowSurface != null) {
            windowSurface.makeCurrent();
        } else if (offscreenSurface != null) {
            offscreenSurface.makeCurrent();
        } else {
            return 1004;
        }

        // Opaque black fills whatever the viewport does not cover, and the whole output when
        // muted.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);

        try {
            // When muted, the cleared black frame is still presented or read back, so output
            // continues.
            if (!muted) {
                drawer.drawFrame(frame.textureID, frame.matrix);
            }
        } catch (RuntimeException e) {
            // A failed draw raises pendingReinit from 0 to 1 only, so repeated failures do not
            // stack, and the next drawFrame rebuilds.
            Logging.e(TAG, "mcd: " + e.getMessage());
            if (pendingReinit.get() == 0) {
                pendingReinit.incrementAndGet();
            }
        }

        if (windowSurface != null) {
            // Frames are stamped with the current monotonic time, not with any timestamp carried
            // by the frame.
            windowSurface.setPresentationTime(System.nanoTime());
            windowSurface.swapBuffers();
        } else if (offscreenSurface != null) {
            // Rewinding makes the read start at index 0. The read covers the whole width x height
            // output, bottom row first as GL returns it.
            pixelBuffer.rewind();
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            offscreenSurface.swapBuffers();
        }

        if (snapshotRequested) {
            snapshotRequested = false;
            int flip;
            // Derives the snapshot flip from the live one by toggling bit 1 against fill-mode bit
            // 1. For example, currentFlip 0 gives 2 with fillMode 0 and 0 with fillMode 2, and
            // currentFlip 3 with fillMode 2 gives 1.
            if ((fillMode & 2) != 0) {
                flip = currentFlip & 0xfd;
            } else {
                flip = currentFlip | 2;
            }
            flipDrawer.setTexCoordsArray(GlUtil.getFlipTexCoordsArray(flip));

            // The snapshot uses the viewport set above, since both surfaces share one context.
            flipSurface.makeCurrent();
            flipDrawer.drawFrame(frame.textureID, frame.matrix);

            flipSurface.swapBuffers();
            // Reads back while flipSurface is still current.
            deliverSnapshot(width, height);
        }

        return 0;
    }

    // 采集图像到视频像素数据，RGBA 格式
    final ByteBuffer getPixelBuffer() {
        // Null in window mode and before the first offscreen rebuild. The same buffer object is
        // overwritten by every offscreen drawFrame.
        return pixelBuffer;
    }

    /**
     * Repeats the rebuild done inline in drawFrame, but lets exceptions propagate and leaves
     * pendingReinit unchanged. It returns 0.
     */
    private int reInit(VideoCaptureFrame frame) {
        Logging.i(TAG, "in reInit: context: " + frame.eglContext + ", " + this.eglContext
                + " [" + frame.width + "*" + frame.height + "]"
                + ", [" + this.frameWidth + "*" + this.frameHeight + "]"
                + ", frameFormat: " + frame.format
                + ", need reinit: " + pendingReinit);

        releaseEgl();

        Logging.i(TAG, "reinit 1");

        frameWidth = frame.width;
        frameHeight = frame.height;
        viewportDirty = true;

        eglContext = frame.eglContext;
        frameFormat = frame.format;

        Logging.i(TAG, "reinit 2");
        eglCore = new EglCore(eglContext, 0);
        Logging.i(TAG, "reinit 3");
        if (surface != null) {
            Logging.i(TAG, "video encoder capture use target surface");
            windowSurface = new WindowSurface(eglCore, surface, false);
        } else {
            Logging.i(TAG, "video encoder capture use offscreen surface");
            offscreenSurface = new OffscreenSurface(eglCore, width, height);
            if (width * height << 2 > pixelBufferCapacity) {
                pixelBufferCapacity = width * height << 2;
                pixelBuffer = ByteBuffer.allocateDirect(pixelBufferCapacity + 1);
            }
        }

        flipSurface = new OffscreenSurface(eglCore, width, height);

        Logging.i(TAG, "reinit 4");
        if (windowSurface != null) {
            windowSurface.makeCurrent();
        } else if (offscreenSurface != null) {
            offscreenSurface.makeCurrent();
        }

        if (frameFormat == 2) {
            drawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            flipDrawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        } else {
            drawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
            flipDrawer = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        }

        initialized = true;
        Logging.i(TAG, "reinit 5");

        return 0;
    }

    final void release() {
        releaseEgl();
    }

    /**
     * Frees drawers first, while the context still exists, then the surfaces, and the EglCore
     * last. Nulled fields make repeated calls harmless.
     */
    private void releaseEgl() {
        Logging.i(TAG, "release drawer EGL");

        if (drawer != null) {
            drawer.release(true);
            drawer = null;
        }

        if (flipDrawer != null) {
            flipDrawer.release(true);
            flipDrawer = null;
        }

        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }

        if (offscreenSurface != null) {
            offscreenSurface.release();
            offscreenSurface = null;
        }

        if (flipSurface != null) {
            flipSurface.release();
            flipSurface = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        Logging.i(TAG, "release video encoder EGL done");

        eglContext = null;
        initialized = false;
    }

    /**
     * Only increments the counter, so the rebuild happens on the next drawFrame.
     */
    public final void markReinitNeeded() {
        pendingReinit.incrementAndGet();
    }

    final void setMuted(boolean muted) {
        this.muted = muted;
    }

    final void setTargetFlip(int flip) {
        this.targetFlip = flip;
    }

    /**
     * A single snapshot is taken on the next drawFrame. A second request before then replaces the
     * callback and streamId.
     */
    final void requestSnapshot(IChuangPublisherTakeSnapshotCallback callback, String streamId) {
        this.snapshotRequested = true;
        this.snapshotCallback = callback;
        this.streamId = streamId;
    }

    private void deliverSnapshot(int width, int height) {
        // Four bytes per pixel: 1280x720 gives 3686400 bytes in a fresh array for each snapshot.
        int bitmapSize = width * height << 2;
        byte[] pixels = new byte[bitmapSize];
        ByteBuffer buf = ByteBuffer.wrap(pixels);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buf);
        // The snapshot reports status 0. With no callback the Bitmap is dropped.
        if (snapshotCallback != null) {
            snapshotCallback.takeSnapshotCallBack(streamId, 0, bitmap);
        }
    }
}
