/*
 * Runs a looper thread that draws each posted frame's texture into an offscreen RGBA texture it
 * owns, using an EGL context shared with the frame's own context, and tells other threads where
 * that texture is. Callers start the thread and call waitUntilReady before using getHandler or
 * postFrame, because the handler is created only inside run. Frames reach drawFrame through
 * GlDrawerHandler on this thread, and the GL objects are built on the first frame. They are
 * rebuilt when the source context or size changes, or after a reinit request. fillFrame may be
 * called from other threads and reads the texture fields under resourceLock, which releaseGl also
 * holds while tearing them down.
 */
package com.valtavik.rtc.livevideo.render;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Looper;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.gles.EglCore;
import com.valtavik.rtc.livevideo.gles.EglSurfaceBase;
import com.valtavik.rtc.livevideo.gles.FullFrameRect;
import com.valtavik.rtc.livevideo.gles.GLViewPort;
import com.valtavik.rtc.livevideo.gles.GlUtil;
import com.valtavik.rtc.livevideo.gles.OffscreenSurface;
import com.valtavik.rtc.livevideo.gles.Texture2dProgram;
import com.valtavik.rtc.livevideo.video.TextureCallback;
import com.valtavik.rtc.livevideo.video.VideoFrame;

public class GlDrawer extends Thread {
	private static final String TAG = GlDrawer.class.getSimpleName();
	
    /**
     * Volatile because run writes it on the GL thread while callers of getHandler and postFrame
     * read it from other threads.
     */
    private volatile GlDrawerHandler handler;
    
    private final Object threadLock = new Object();
    /**
     * Held by releaseGl and fillFrame, so fillFrame cannot read the texture fields partway through
     * a teardown.
     */
    private final Object resourceLock = new Object();
    private boolean threadReady = false;
    
    private EglCore eglCore = null;
    private EglSurfaceBase eglSurface = null;
    private FullFrameRect fullFrameRect = null;
    
    private int[] textureIds = null;
    private int[] framebufferIds = null;
    
    /**
     * Stays -1 until initGl sets it to the target texture's name, and releaseGl sets it back to
     * -1.
     */
    private int textureId = -1;
    private GLViewPort viewPort = new GLViewPort();
    
    /**
     * Source context of the last rebuild; drawFrame compares it by reference to decide whether to
     * rebuild.
     */
    private EGLContext eglContext = null;
    private boolean initialized = false;
    private int width = 0;
    private int height = 0;
    /**
     * Volatile because requestReinit may be called from any thread, while drawFrame clears it on
     * the GL thread.
     */
    private volatile boolean reinitRequested = false;
    private final TextureCallback textureCallback;

    GlDrawer() {
        this(null);
    }

    /**
     * The callback, if any, is told each new target texture and each failed draw.
     */
    public GlDrawer(TextureCallback textureCallback) {
        this.textureCallback = textureCallback;
    }
    
	@Override
	public void run() {
		// The looper must be prepared before the handler is built, so the handler binds to this
		// thread's queue.
		Looper.prepare();
        handler = new GlDrawerHandler(this);
        synchronized (threadLock) {
            threadReady = true;
            threadLock.notify();
        }
        // Blocks until quitLooper; GL is then released on this same thread, which has the context
        // current.
        Looper.loop();
        releaseGl();
        synchronized (threadLock) {
        	threadReady = false;
		}
        Logging.i(TAG, "release gl on gl thread");
	}

    public final GlDrawerHandler getHandler() {
        return handler;
    }
    
    /**
     * Waits in a loop on the flag, so a spurious wakeup or an interrupt does not end the wait
     * early.
     */
    public final void waitUntilReady() {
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
     * Static, so it quits the looper of whichever thread calls it; it stops this drawer only when
     * called from the handler on the GL thread.
     */
    static void quitLooper() {
        Looper.myLooper().quit();
    }
    
    private void releaseGl() {
    	synchronized (resourceLock) {
    		if (eglSurface != null) {
                // Made current first so the texture and framebuffer deletes below act on this
                // drawer's context.
                eglSurface.makeCurrent();
            }
    		
    		if (fullFrameRect != null) {
                fullFrameRect.release(true);
                fullFrameRect = null;
            }
    		
    		// Generated GL names are above zero, so a zero entry means there is nothing to delete.
    		if (textureIds != null && textureIds[0] > 0) {
                GLES20.glDeleteTextures(1, textureIds, 0);
                textureIds = null;
            }
    		
    		if (framebufferIds != null && framebufferIds[0] > 0) {
    			GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
                framebufferIds = null;
            }
    		
    		if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
    		
    		if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
    		
    		eglContext = null;
    		textureId = -1;
    		initialized = false;
    	}
        
    }
    
    final boolean isInitialized() {
    	return initialized;
    }
    
    /**
     * Width is written into stride, and the timestamp is the wall-clock time of this call. Returns
     * false for a null frame or before the first draw has built the GL objects.
     */
    final boolean fillFrame(VideoFrame videoFrame) {
    	if(null == videoFrame) return false;
    	
    	synchronized (resourceLock) {
    		if(!initialized) return false;
    		
    		videoFrame.stride = width;
    		videoFrame.height = height;
    		videoFrame.eglContext14 = eglCore.getContext();
    		videoFrame.textureID = textureId;
    		videoFrame.format = 1;
    		videoFrame.timeStamp = System.currentTimeMillis(); 
    	}
    	
    	return true;
    }
    
    /**
     * Must run on the GL thread. It builds an offscreen surface of width x height in a context
     * shared with eglContext, a quad program, and a texture attached as the color target of the
     * first framebuffer.
     */
    private void initGl(EGLContext eglContext, int width, int height) {
    	// Releasing data of EGL
        if (initialized) {
            releaseGl();
        }

        Logging.i(TAG, TAG + " in reInit: context: " + eglContext);

        this.width = width;
        this.height = height;
        this.eglContext = eglContext;
        eglCore = new EglCore(this.eglContext, 0);
        eglSurface = new OffscreenSurface(eglCore, width, height);
        eglSurface.makeCurrent();

        fullFrameRect = new FullFrameRect(new Texture2dProgram(
                Texture2dProgram.ProgramType.TEXTURE_2D));
        
        // target texture
        textureIds = new int[1];
        // The texture's storage is allocated at the frame size with no pixel data, uses linear
        // filtering, and clamps at the edges.
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

        // setup a texture image with width and height
        GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // set texture parameters
        GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        framebufferIds = new int[2];
        GLES20.glGenFramebuffers(2, framebufferIds, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
        // With the texture as color attachment, anything drawn while this framebuffer is bound
        // lands in the texture.
        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureIds[0], 0);

        // Both bindings are cleared so that later GL calls do not write into the target by
        // accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        
        this.textureId = textureIds[0];
        this.viewPort = new GLViewPort(0, 0, width, height);
        this.initialized = true;
        // Consumers get this drawer's context and texture name, so they can sample the result.
        if (textureCallback != null) {
            textureCallback.onContextUpdate(eglCore.getContext(), textureId);
        }
    }
    
    public final void postFrame(VideoFrame videoFrame) {
    	GlDrawerHandler handler = this.handler;
    	handler.postFrame(videoFrame);
	}
    
    /**
     * Runs on the GL thread; a frame that carries no source EGL context is dropped without
     * drawing.
     */
    final void drawFrame(VideoFrame videoFrame) {
    	EGLContext eglContext = videoFrame.eglContext14; 
        if (eglContext == null) {
            return;
        }

        // A new source context, a new size or a requested reinit rebuilds every GL object.
        if (reinitRequested || this.eglContext != eglContext || videoFrame.stride != width || videoFrame.height != height) {
            // Cleared before the rebuild, so a request arriving during initGl still takes effect
            // on the next frame.
            reinitRequested = false;
            initGl(videoFrame.eglContext14, videoFrame.stride, videoFrame.height);
        }
        
        eglSurface.makeCurrent();
    	
    	int textureID = videoFrame.textureID;
    	float[] transform = videoFrame.transform;
    	textureID = renderToTexture(textureID, transform);
    	// renderToTexture returns -2 only when no framebuffers exist, and otherwise returns the
    	// positive target name, so this callback fires only in that case.
    	if (textureID < 0 && textureCallback != null) {
    		textureCallback.onDrawTextureFailed(textureID);
    	}
    	
    	eglSurface.swapBuffers();
	}
    
    /**
     * Draws the source texture with its transform over the full viewport into the target, blending
     * with premultiplied alpha. It then restores the default framebuffer and program.
     */
    private int renderToTexture(int textureID, float[] texMatrix) {
    	if (framebufferIds == null) {
            return -2;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
        GlUtil.checkGlError("glBindFramebuffer");

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // The viewport covers the whole target, for example 0, 0, 1280, 720 after a 1280x720
        // frame.
        GLES20.glViewport(viewPort.x, viewPort.y, viewPort.width, viewPort.height);

        fullFrameRect.drawFrame(textureID, texMatrix);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(0);
        
        // Returns the target texture's name, not the source texture passed in.
        return textureIds[0];
    }

    /**
     * The next frame rebuilds the GL objects in a new context, as after the app returns to the
     * foreground.
     */
    public final void requestReinit() {
        reinitRequested = true;
    }
}
