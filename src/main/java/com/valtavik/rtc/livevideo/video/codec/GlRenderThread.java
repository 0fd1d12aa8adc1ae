/*
 * Runs a dedicated GL thread that draws video frames into an offscreen texture and presents that
 * texture to a window surface. Callers start the thread and block in waitStarted until its looper
 * and DrawHandler exist; after that submitFrame and requestDraw queue work that drawFrame and
 * presentFrame perform on this thread. Texture frames are drawn through an offscreen framebuffer
 * into one texture, byte frames are uploaded into that same texture, and presentFrame draws it to
 * the window with the current flip and fill settings. A change of size, format or EGL context
 * rebuilds all GL state through releaseEgl and reInit, and readFrame lets another thread copy
 * read-back pixels under bufferLock.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.valtavik.rtc.livevideo.common.CrashReporter;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.common.StatusCode;
import com.valtavik.rtc.livevideo.gles.EglCore;
import com.valtavik.rtc.livevideo.gles.FullFrameRect;
import com.valtavik.rtc.livevideo.gles.GLViewPort;
import com.valtavik.rtc.livevideo.gles.GlUtil;
import com.valtavik.rtc.livevideo.gles.OffscreenSurface;
import com.valtavik.rtc.livevideo.gles.Texture2dProgram;
import com.valtavik.rtc.livevideo.gles.WindowSurface;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJNI;
import com.valtavik.rtc.livevideo.message.NativeMessageInfo;
import com.valtavik.rtc.livevideo.video.VideoFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class GlRenderThread extends Thread {

    private final String tag = GlRenderThread.class.getSimpleName();
    private Surface targetSurface;
    /**
     * Volatile because run() writes it on this thread while other threads read it; it is null
     * until run() creates it, which is why callers wait in waitStarted first.
     */
    private volatile DrawHandler handler;
    private final Object startLock = new Object();
    private boolean started = false;
    private EglCore eglCore = null;
    private OffscreenSurface offscreenSurface = null;
    private WindowSurface windowSurface = null;
    private FullFrameRect frameRect = null;
    private FullFrameRect flipFrameRect = null;
    /**
     * Set by setViewSize and reInit; presentFrame recomputes renderViewport only while this is
     * set, then clears it.
     */
    private boolean viewportDirty = true;
    private GLViewPort renderViewport = new GLViewPort();
    private int[] textureIds = null;
    private int[] framebufferIds = null;
    /**
     * The texture presentFrame samples, equal to textureIds[0] once built and -1 while
     * uninitialized.
     */
    private int sourceTexture = -1;
    private GLViewPort frameViewport = new GLViewPort();
    private EGLContext eglContext = null;
    private boolean initialized = false;
    /**
     * Shared by every instance: when set, the next texture frame on any instance rebuilds its GL
     * state, and that instance clears it for all of them.
     */
    public static boolean needReinit = false;
    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * Pixels read back from the offscreen framebuffer at four bytes per pixel; reInit replaces it
     * and readFrame copies it, both under bufferLock.
     */
    private ByteBuffer readBuffer = null;
    private final Object bufferLock = new Object();
    private Size frameSize = new Size(0, 0);
    private boolean readbackEnabled = false;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int frameFormat = -1;
    private ByteBuffer rgbaBuffer = null;
    private boolean muted = false;
    /**
     * flipFrameRect uses flipMode; setFlipMode only writes pendingFlipMode, which presentFrame
     * adopts on its next run.
     */
    private int flipMode = 0;
    private int pendingFlipMode = 0;
    /**
     * 0 means aspect fill (as does any unknown value), 1 aspect fit, 2 scale to the view; the
     * values match the FILL_ constants of VideoRenderController.
     */
    private int fillMode = 0;
    /**
     * frameTimestamp and lastNanoTime record the last texture frame drawn and when;
     * lastPresentTime holds the frameTimestamp last presented, which is how a repeat is spotted.
     */
    private long frameTimestamp = 0L;
    private long lastNanoTime = 0L;
    private long lastPresentTime = 0L;
    DrawErrorCallback errorCallback;

    GlRenderThread(Surface targetSurface) {
        this(targetSurface, (DrawErrorCallback) null);
    }

    GlRenderThread(Surface targetSurface, DrawErrorCallback errorCallback) {
        this(targetSurface, 0, errorCallback);
        this.targetSurface = targetSurface;
        this.errorCallback = errorCallback;
    }

    GlRenderThread(Surface targetSurface, int fillMode, DrawErrorCallback errorCallback) {
        this.targetSurface = targetSurface;
        this.errorCallback = errorCallback;
        this.fillMode = fillMode;
    }

    final void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.viewportDirty = true;
    }

    final void setMute(boolean mute) {
        this.muted = mute;
    }

    final void setFlipMode(int flipMode) {
        this.pendingFlipMode = flipMode;
    }

    /**
     * Looper.prepare must come before the handler so it binds to this thread's queue, and started
     * is signalled only once the handler exists. After the loop quits, releaseEgl runs on this
     * same thread, the one that made the EGL context current while drawing.
     */
    @Override
    public void run() {
        Looper.prepare();
        this.handler = new DrawHandler(this);
        synchronized (this.startLock) {
            this.started = true;
            this.startLock.notify();
        }

        Looper.loop();
        synchronized (this.startLock) {
            this.started = false;
        }

        this.releaseEgl();
    }

    final DrawHandler getHandler() {
        return this.handler;
    }

    /**
     * Blocks until run() has created the handler; the loop guards against spurious wakeups, and
     * interrupts are ignored so the wait continues.
     */
    final void waitStarted() {
        synchronized (this.startLock) {
            while (!this.started) {
                try {
                    this.startLock.wait();
                } catch (InterruptedException e) {
                }
            }

        }
    }

    /**
     * Quits the looper of the calling thread, so it stops this render thread only when called from
     * its own handler, as DrawHandler does; Looper.quit drops messages still queued.
     */
    static void quitLooper() {
        Looper.myLooper().quit();
    }

    /**
     * Makes the offscreen surface current first so the GL deletes act on this thread's context,
     * then frees programs, the texture, both framebuffers, the surfaces and EglCore last. Clearing
     * eglContext and initialized makes the next frame rebuild everything.
     */
    private void releaseEgl() {
        Logging.i(this.tag, "release video encoder EGL");
        if (this.offscreenSurface != null) {
            this.offscreenSurface.makeCurrent();
        }

        if (this.frameRect != null) {
            this.frameRect.release(true);
            this.frameRect = null;
        }

        if (this.flipFrameRect != null) {
            this.flipFrameRect.release(true);
            this.flipFrameRect = null;
        }

        if (this.textureIds != null && this.textureIds[0] > 0) {
            GLES20.glDeleteTextures(1, this.textureIds, 0);
            this.textureIds = null;
        }

        if (this.framebufferIds != null && this.framebufferIds[0] > 0) {
            GLES20.glDeleteFramebuffers(2, this.framebufferIds, 0);
            this.framebufferIds = null;
        }

        if (this.offscreenSurface != null) {
            this.offscreenSurface.release();
            this.offscreenSurface = null;
        }

        if (this.windowSurface != null) {
            this.windowSurface.release();
            this.windowSurface = null;
        }

        if (this.eglCore != null) {
            this.eglCore.release();
            this.eglCore = null;
        }

        Logging.i(this.tag, "release video encoder EGL done");
        this.eglContext = null;
        this.sourceTexture = -1;
        this.initialized = false;
    }

    private boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Rebuilds all GL state for the frame's context, size and format. Width comes from stride, so
     * buffers follow the row length: stride 720 and height 1280 give 720 * 1280 << 2 = 3,686,400
     * bytes. readBuffer and frameSize are swapped together under bufferLock so readFrame never
     * sees one without the other.
     */
    private void reInit(VideoFrame vf) {
        EGLContext context = vf.eglContext14;
        int width = vf.stride;
        int height = vf.height;
        int format = vf.format;
        Logging.i(this.tag, "in reInit: context: " + context + ", " + this.eglContext + " [" + width + "*" + height + "], " +
                "[" + this.frameWidth + "*" + this.frameHeight + "], frameFormat: " + format + ", need reinit: " + needReinit);
        this.releaseEgl();
        Logging.i(this.tag, "reinit 1");
        synchronized (this.bufferLock) {
            this.readBuffer = ByteBuffer.allocateDirect(width * height << 2);
            this.readBuffer.order(ByteOrder.LITTLE_ENDIAN);
            this.frameSize = new Size(width, height);
        }

        this.frameWidth = width;
        this.frameHeight = height;
        this.viewportDirty = true;
        this.eglContext = context;
        this.frameFormat = format;
        Logging.i(this.tag, "reinit 2");
        this.eglCore = new EglCore(this.eglContext, 0);
        Logging.i(this.tag, "reinit 3");
        // A window surface is created only when a target surface was given; presentFrame draws to
        // it.
        if (this.targetSurface != null) {
            Logging.i(this.tag, "video encoder capture use target surface");
            this.windowSurface = new WindowSurface(this.eglCore, this.targetSurface, false);
        }

        this.offscreenSurface = new OffscreenSurface(this.eglCore, width, height);
        Logging.i(this.tag, "reinit 4");
        // The offscreen surface is made current before any program, texture or framebuffer is
        // created so they belong to this context.
        this.offscreenSurface.makeCurrent();
        // Formats 1, 3 and 4 use the 2D program and 2 uses TEXTURE_EXT; any other format leaves
        // frameRect null, which only the buffer path tolerates because it never draws through
        // frameRect.
        if (format == 1) {
            this.frameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        } else if (format == 2) {
            this.frameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        } else if (format == 3) {
            this.frameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        } else if (format == 4) {
            this.frameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        }

        // flipFrameRect always samples the offscreen 2D texture, so its program does not depend on
        // the frame format; it starts with the current flipMode.
        this.flipFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        float[] coord = GlUtil.getFlipTexCoordsArray(this.flipMode);
        this.flipFrameRect.setTexCoordsArray(coord);
        Logging.i(this.tag, "reinit 5");
        // One texture sized to the frame, created without data, is attached to the first of two
        // generated framebuffers.
        this.textureIds = new int[1];
        GLES20.glGenTextures(1, this.textureIds, 0);
        GLES20.glBindTexture(3553, this.textureIds[0]);
        GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, null);
        GLES20.glTexParameterf(3553, 10240, 9729.0F);
        GLES20.glTexParameterf(3553, 10241, 9729.0F);
        GLES20.glTexParameterf(3553, 10242, 33071.0F);
        GLES20.glTexParameterf(3553, 10243, 33071.0F);
        Logging.i(this.tag, "reinit 6");
        this.framebufferIds = new int[2];
        GLES20.glGenFramebuffers(2, this.framebufferIds, 0);
        GLES20.glBindFramebuffer(36160, this.framebufferIds[0]);
        GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.textureIds[0], 0);
        GLES20.glBindTexture(3553, 0);
        GLES20.glBindFramebuffer(36160, 0);
        this.sourceTexture = this.textureIds[0];
        this.frameViewport = new GLViewPort(0, 0, width, height);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(16384);
        GLES20.glDisable(2929);
        GLES20.glDisable(2884);
        // Staging copy for drawBuffer, the same size as readBuffer.
        this.rgbaBuffer = ByteBuffer.allocateDirect(width * height << 2);
        this.initialized = true;
        Logging.i(this.tag, "reinit 7");
    }

    final void submitFrame(VideoFrame videoFrame) {
        DrawHandler handler = this.handler;
        handler.submitFrame(videoFrame);
    }

    final void requestDraw() {
        DrawHandler handler = this.handler;
        handler.requestPresent();
    }

    /**
     * Formats 1 and 2 carry a texture and take the texture path; every other format is treated as
     * pixel bytes.
     */
    final int drawFrame(VideoFrame vf) {
        return vf.format != 1 && vf.format != 2 ? this.drawBuffer(vf) : this.drawTexture(vf);
    }

    /**
     * Copies frameWidth * frameHeight * 4 bytes of the last read-back frame into buf from its
     * start and returns that frame's size, or null before the first reInit. buf must hold that
     * many bytes; the lock keeps reInit and drawTexture from changing the buffer mid-copy. Pixels
     * are refreshed only while readback is enabled.
     */
    final Size readFrame(ByteBuffer buf) {
        synchronized (this.bufferLock) {
            if (this.readBuffer == null) {
                return null;
            } else {
                this.readBuffer.rewind();
                buf.rewind();
                buf.put(this.readBuffer.array(), this.readBuffer.arrayOffset(), this.frameWidth * this.frameHeight << 2);
                return this.frameSize;
            }
        }
    }

    /**
     * Draws a texture frame into the offscreen texture and returns 0, or 1001 for a null context,
     * zero size or negative texture ID, 1002 when rebuilding throws, 1003 if still uninitialized,
     * and 1004 when drawing throws.
     */
    private int drawTexture(VideoFrame vf) {
        if (vf.eglContext14 != null && vf.height != 0 && vf.stride != 0 && vf.textureID >= 0) {
            // A new context, stride, height or format, a first frame, or the shared needReinit
            // flag forces a full rebuild; the flag is cleared only after the rebuild succeeds.
            if (!vf.eglContext14.equals(this.eglContext) || vf.stride != this.frameWidth || vf.height != this.frameHeight || vf.format != this.frameFormat || !this.initialized || needReinit) {
                try {
                    this.reInit(vf);
                    needReinit = false;
                } catch (Exception e) {
                    Logging.e(this.tag, "reInit failed, " + e.getMessage());
                    return 1002;
                }
            }

            if (!this.initialized) {
                Logging.e(this.tag, "uninitialized");
                return 1003;
            } else {
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                GLES20.glClear(16384);
                // Binding the first framebuffer sends the draw into the texture presentFrame later
                // samples, not to a visible surface.
                GLES20.glBindFramebuffer(36160, this.framebufferIds[0]);
                GlUtil.checkGlError("glBindFramebuffer");
                GLES20.glEnable(3042);
                GLES20.glBlendFunc(1, 771);
                GLES20.glViewport(this.frameViewport.x, this.frameViewport.y, this.frameViewport.width, this.frameViewport.height);

                try {
                    this.offscreenSurface.makeCurrent();
                    this.frameRect.drawFrame(vf.textureID, vf.transform);
                    // Read while the framebuffer is still bound, under bufferLock so readFrame
                    // never copies a partly written buffer.
                    if (this.readbackEnabled) {
                        synchronized (this.bufferLock) {
                            this.readBuffer.rewind();
                            GLES20.glReadPixels(0, 0, this.frameWidth, this.frameHeight, 6408, 5121, this.readBuffer);
                        }
                    }

                    GLES20.glBindFramebuffer(36160, 0);
                    this.offscreenSurface.swapBuffers();
                    // presentFrame uses these to advance the presentation time when this frame is
                    // shown again.
                    this.frameTimestamp = vf.timeStamp;
                    this.lastNanoTime = System.nanoTime();
                    return 0;
                } catch (Exception e) {
                    return 1004;
                }
            }
        } else {
            Logging.formatError(this.tag, "error param: %s, %d, %d, %d", vf.eglContext14, vf.height, vf.stride, vf.textureID);
            return 1001;
        }
    }

    /**
     * Uploads a byte frame straight into the offscreen texture, with the same return codes as
     * drawTexture. It rebuilds only on a size change or before the first frame, and does not touch
     * the frame timestamp, so presentFrame keeps the last texture frame's time.
     */
    private int drawBuffer(VideoFrame vf) {
        if (vf.buf != null && vf.height != 0 && vf.stride != 0) {
            if (vf.stride != this.frameWidth || vf.height != this.frameHeight || !this.initialized) {
                try {
                    this.reInit(vf);
                } catch (Exception e) {
                    Logging.e(this.tag, "reInit failed");
                    return 1002;
                }
            }

            if (!this.initialized) {
                Logging.e(this.tag, "uninitialized");
                return 1003;
            } else {
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                GLES20.glClear(16384);
                GLES20.glActiveTexture(33984);
                GLES20.glBindTexture(3553, this.textureIds[0]);
                GLES20.glTexParameteri(3553, 10241, 9729);
                GLES20.glTexParameteri(3553, 10240, 9729);

                try {
                    // When muted the texture gets zero bytes of the same length as a real frame:
                    // 640 by 480 gives 640 * 480 << 2 = 1,228,800 bytes.
                    if (this.muted) {
                        Arrays.fill(this.rgbaBuffer.array(), 0, vf.stride * vf.height << 2, (byte) 0);
                    } else {
                        System.arraycopy(vf.buf, 0, this.rgbaBuffer.array(), 0, vf.stride * vf.height << 2);
                    }

                    // Replaces the texture from its origin; reInit sized it stride by height, so
                    // the upload covers it exactly.
                    GLES20.glTexSubImage2D(3553, 0, 0, 0, vf.stride, vf.height, 6408, 5121, this.rgbaBuffer);
                    return 0;
                } catch (Exception e) {
                    return 1004;
                }
            }
        } else {
            return 1001;
        }
    }

    /**
     * Draws the offscreen texture to the window surface and swaps it. Does nothing while any of
     * the four sizes is 0 or state is uninitialized.
     */
    final void presentFrame() {
        if (this.frameWidth != 0 && this.frameHeight != 0 && this.viewWidth != 0 && this.viewHeight != 0 && this.initialized) {
            float[] coord;
            // Flip changes made from other threads take effect here, on the GL thread, by
            // rebuilding the texture coordinates.
            if (this.flipMode != this.pendingFlipMode) {
                Logging.format(this.tag, "check flip change: [%d] -> [%d]", this.flipMode, this.pendingFlipMode);
                this.flipMode = this.pendingFlipMode;
                coord = GlUtil.getFlipTexCoordsArray(this.flipMode);
                this.flipFrameRect.setTexCoordsArray(coord);
            }

            // Only mode 2 ignores the frame size and uses the whole view; modes 0, 1 and unknown
            // values also take the frame's width and height.
            if (this.viewportDirty) {
                switch (this.fillMode) {
                    case 0:
                    default:
                        this.renderViewport = GlUtil.calculateRenderViewPortAspectFill(this.frameWidth, this.frameHeight, this.viewWidth, this.viewHeight);
                        break;
                    case 1:
                        this.renderViewport = GlUtil.calculateRenderViewPortAspectFit(this.frameWidth, this.frameHeight, this.viewWidth, this.viewHeight);
                        break;
                    case 2:
                        this.renderViewport = GlUtil.calculateRenderViewPortScaleToFill(this.viewWidth, this.viewHeight);
                }

                this.viewportDirty = false;
            }

            // Needed because drawTexture leaves the offscreen surface current.
            this.windowSurface.makeCurrent();
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(16384);
            GLES20.glViewport(this.renderViewport.x, this.renderViewport.y, this.renderViewport.width, this.renderViewport.height);

            try {
                // When muted only the black clear runs, so the window shows black while presents
                // keep going.
                if (!this.muted) {
                    this.flipFrameRect.drawFrame(this.sourceTexture, (float[]) null);
                }
            } catch (RuntimeException e) {
                LiveVideoRoomJNI.reportMessageNative(StatusCode.STATUS_1026, CrashReporter.formatException(e));
                LiveVideoRoomJNI.sendNotifyMessage(NativeMessageInfo.APPLICATION_PUBLISHER, NativeMessageInfo.ACTION_RESTART, 1005);
            }

            long presentTime;
            // the same frame is presented again: advance by the time elapsed since it was drawn
            if (this.frameTimestamp == this.lastPresentTime) {
                // Example: a frame stamped 5,000,000 and drawn 33,000,000 ns ago is presented at
                // 5,000,000 the first time and at 38,000,000 the next time.
                presentTime = this.frameTimestamp + (System.nanoTime() - this.lastNanoTime);
            } else {
                presentTime = this.frameTimestamp;
            }

            this.lastPresentTime = this.frameTimestamp;
            this.windowSurface.setPresentationTime(presentTime);
            this.windowSurface.swapBuffers();
        }
    }

    /**
     * Only texture frames read pixels back; drawBuffer never does.
     */
    public final void setReadbackEnabled(boolean readbackEnabled) {
        this.readbackEnabled = readbackEnabled;
    }
}
