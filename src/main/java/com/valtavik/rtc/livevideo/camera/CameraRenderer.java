/*
 * Draws camera preview frames on a GLSurfaceView's GL thread and forwards each frame as a texture
 * to the live room. onSurfaceCreated builds the external-texture camera rect and two 2D rects,
 * wraps the camera texture in a SurfaceTexture and posts it to the camera handler.
 * onSurfaceChanged allocates a surface-sized RGBA texture attached to an offscreen framebuffer.
 * Each onDrawFrame latches the newest camera image, renders it into that texture, draws the
 * texture aspect-filled on screen and pushes its id with the EGL context through LiveRoomManager
 * on the MAIN channel. Frames are skipped until setPreviewSize supplies a positive size, and
 * release clears that size again.
 */
package com.valtavik.rtc.livevideo.camera;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.gles.FullFrameRect;
import com.valtavik.rtc.livevideo.gles.GLViewPort;
import com.valtavik.rtc.livevideo.gles.GlUtil;
import com.valtavik.rtc.livevideo.gles.Texture2dProgram;
import com.valtavik.rtc.livevideo.liveroom.LiveRoomManager;
import com.valtavik.rtc.ChuangLiveEngineImpl;
import com.valtavik.rtc.livevideo.video.VideoFrame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer object for our GLSurfaceView.
 */
public final class CameraRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "****CameRenderer";
    private static final boolean DEBUG = false;
    private static final int STATE_IDLE = 0;
    private static final int STATE_READY = 2;
    /**
     * Filled from the SurfaceTexture on every drawn frame and passed to the camera rect, so the
     * external image is sampled with the transform the SurfaceTexture reports.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * handler that receives the SurfaceTexture for the camera
     */
    private final SurfaceViewCameraCapture.CameraHandler cameraHandler;
    /**
     * Two framebuffer names are generated, but only the first gets the offscreen texture attached
     * and is bound by renderToTexture; null means onSurfaceChanged has not run yet or release has
     * run.
     */
    int[] frameBuffers = null;
    /**
     * Holds the single offscreen RGBA texture, sized to the surface when created; its id is what
     * gets drawn to the screen and pushed to the live room.
     */
    int[] textures = null;
    int frameCounter = 0;
    /**
     * Suffix for screenshot file names, incremented on the background thread that writes each PNG.
     */
    int screenIndex;

	/**
     * draws the camera (external) texture
     */
	private FullFrameRect cameraRect;
	/**
	 * Plain 2D rect that draws the offscreen texture into the on-screen viewport.
	 */
	private FullFrameRect screenRect;


	/**
	 * rect with vertically flipped texture coordinates
	 */
	private FullFrameRect flipRect;
	/**
	 * Stays -1 until onSurfaceCreated creates the external texture that backs the SurfaceTexture.
	 */
	private int cameraTextureId;
	private int pendingTextureId;
	private SurfaceTexture surfaceTexture;
    private boolean recording;
    /**
     * Set by setPreviewSize and cleared on the GL thread once the camera program has been given
     * the new texture size, so each size change is applied once.
     */
    private boolean previewSizeChanged;
    private int previewWidth, previewHeight;
    /**
     * EGL context current on the GL thread, sent with every pushed frame alongside the texture id.
     */
    private EGLContext eglContext;

	/**
	 * Set in onSurfaceChanged; they size the offscreen texture, the render viewport and
	 * screenshots.
	 */
	int surfaceWidth;
	int surfaceHeight;

    private Bitmap bitmap;
    IntBuffer pixelBuffer;

    /**
     * One-shot flag: while it is set, renderToTexture reads back a screenshot on the next frame
     * and clears it at once.
     */
    private boolean capturing = false;

	private LiveRoomManager liveVideoRoom;

    private boolean isCapturing() {
        return capturing;
    }

    private void setCapturing(boolean capture) {
        capturing = capture;
    }

	/**
	 * Texture coordinates with v inverted: the first two vertices sample v=1 and the last two v=0,
	 * so a rect using them draws its texture upside down.
	 */
	private static final float[] FLIPPED_TEX_COORDS = { 0.0f, 1.0f, 1.0f, 1.0f,
			0.0f, 0.0f, 1.0f, 0.0f };

    /**
     * Both arguments are kept for the renderer's lifetime: the handler receives the SurfaceTexture
     * once GL is ready, and the manager receives every drawn frame.
     */
    public CameraRenderer
            (SurfaceViewCameraCapture.CameraHandler cameraHandler, LiveRoomManager liveVideoRoom) {
        this.liveVideoRoom = liveVideoRoom;

        this.cameraHandler = cameraHandler;
        cameraTextureId = -1;
        recording = false;
        previewSizeChanged = false;
        // no preview size known yet
        previewHeight = -1;
        previewWidth = -1;
    }

    /**
     * Releases the SurfaceTexture, the draw rects and the offscreen texture and framebuffer.
     */
    public final void release() {
        if (surfaceTexture != null) {
            Log.d(TAG, "renderer pausing -- releasing SurfaceTexture");
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (cameraRect != null) {
            cameraRect.release(true);
            cameraRect = null;
        }
        if (screenRect != null) {
            screenRect.release(true);
            screenRect = null;
        }
        if (flipRect != null) {
            flipRect.release(true);
            flipRect = null;
        }

        // The texture is deleted only if GL handed out a positive id; nulling the arrays lets
        // onSurfaceChanged allocate fresh objects next time.
        if (textures != null && textures[0] > 0) {
            Log.d(TAG, "deleting program --fbo" + textures[0]);
            GLES20.glDeleteTextures(1, textures, 0);
            textures = null;
        }

        if (frameBuffers != null && frameBuffers[0] > 0) {
            Log.d(TAG, "deleting program --fbo" + frameBuffers[0]);
            GLES20.glDeleteFramebuffers(1, frameBuffers, 0);
            frameBuffers = null;
        }
        // Resetting to -1 makes onDrawFrame skip drawing until setPreviewSize runs again.
        previewHeight = -1;
        previewWidth = -1;
    }

    /**
     * Changes the recording state.
     */
    private void setRecording(boolean isRecording) {
        Log.d(TAG, "changeRecordingState: was " + recording + " now " + isRecording);
        recording = isRecording;
    }

    /**
     * Stores the camera preview size; the texture size is updated on the next frame.
     */
    public final void setPreviewSize(final int width, final int height) {
        Log.d(TAG, "setCameraPreviewSize: [" + width + " x " + height + "]");
        previewWidth = width;
        previewHeight = height;

        // The flag defers setTexSize to onDrawFrame, which runs on the GL thread where the program
        // is used.
        previewSizeChanged = true;
    }

    @Override
    public final void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        // create GLES initialized with the external texture and texture unit
        // initialize texture ID
        cameraRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        screenRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        // Must follow the creation of cameraRect: the new external texture id both backs the
        // SurfaceTexture and is what cameraRect samples.
        cameraTextureId = cameraRect.createTextureObject();
        // create surface rect
        flipRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        flipRect.setTexCoordsArray(FLIPPED_TEX_COORDS);
        // create SurfaceTexture
        surfaceTexture = new SurfaceTexture(cameraTextureId);
        // notify the SurfaceTexture instance to Camera instance[use Handler]
        cameraHandler.sendMessage(cameraHandler.obtainMessage
                (0, surfaceTexture));
        Logging.i(TAG, "sendMessage: MSG_SET_SURFACE_TEXTURE: " + surfaceTexture);

        // EGL14 is available from API 17, the level JELLY_BEAN_MR1 names; onSurfaceChanged reads
        // the context again without this check.
        if (eglContext == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.e(TAG, Thread.currentThread().getId() + "    ->init glcontext");
            eglContext = EGL14.eglGetCurrentContext();
        }
    }

    /**
     * Records the surface size and the current EGL context on every call, but builds the offscreen
     * texture and framebuffers only when none exist, so a later resize keeps the texture at its
     * first size.
     */
    @Override
    public final void onSurfaceChanged(final GL10 unused, final int width, final int height) {
        Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
        surfaceWidth = width;
        surfaceHeight = height;
        eglContext = EGL14.eglGetCurrentContext();

        if (frameBuffers == null) {
            textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // Null data reserves storage for a width×height RGBA texture without uploading pixels;
            // a 1080×1920 surface reserves 1080*1920*4 = 8,294,400 bytes.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            // Linear filtering and clamp-to-edge wrapping, with no mipmaps, keep a
            // non-power-of-two texture complete under GLES 2.0.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

            frameBuffers = new int[2];
            GLES20.glGenFramebuffers(2, frameBuffers, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[0], 0);
            // Unbinding both leaves the default framebuffer active, so the first screen draw is
            // not redirected offscreen.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        }
    }

    @Override
    public final void onDrawFrame(final GL10 unused) {
        // No SurfaceTexture exists before onSurfaceCreated or after release, so there is nothing
        // to latch.
        if (surfaceTexture == null) {
            return;
        }

        // update texture(came from camera)
        surfaceTexture.updateTexImage();
        // A preview size of -1 (from the constructor or release) or 0 skips both the draw and the
        // push for this frame.
        if (previewWidth > 0 && previewHeight > 0) {
            if (previewSizeChanged) {
                cameraRect.getProgram().setTexSize(previewWidth, previewHeight);
                previewSizeChanged = false;
            }
            surfaceTexture.getTransformMatrix(transformMatrix);
            int textureId = renderToTexture(cameraTextureId, transformMatrix);
            // draw the offscreen texture to the screen
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            // Height and width are passed swapped, so the fill treats a 1280×720 preview as 720
            // wide by 1280 high when scaling it to cover the surface.
            GLViewPort screenPort = GlUtil.calculateRenderViewPortAspectFill(previewHeight, previewWidth, surfaceWidth, surfaceHeight);
            GLES20.glViewport(screenPort.x, screenPort.y, screenPort.width, screenPort.height);
            screenRect.drawFrame(textureId, null);
            // The frame object only gathers the values passed to pushTextureFrame; its transform
            // is not set here.
            VideoFrame videoFrame = new VideoFrame();
            videoFrame.timeStamp = System.currentTimeMillis();
            // The preview dimensions are sent swapped, preview height as the stride and preview
            // width as the height, matching the swapped fill above.
            videoFrame.stride = previewHeight;
            videoFrame.height = previewWidth;
            videoFrame.format = 1;

            videoFrame.textureID = textureId;
            videoFrame.eglContext14 = eglContext;
            // The global orientation in degrees maps to a quarter-turn index 0–3; any value other
            // than 0, 90, 180 or 270 leaves rotation unset.
            int orientation = ChuangLiveEngineImpl.currentOrientation;
            if (orientation == 0) {
                videoFrame.rotation = 0;
            } else if (orientation == 90) {
                videoFrame.rotation = 1;
            } else if (orientation == 180) {
                videoFrame.rotation = 2;
            } else if (orientation == 270) {
                videoFrame.rotation = 3;
            }
            liveVideoRoom.pushTextureFrame(videoFrame.textureID, videoFrame.format, videoFrame.stride, videoFrame.height,
                    videoFrame.rotation, videoFrame.transform, videoFrame.timeStamp, ChuangPublishChannel.MAIN);
        } else {
            // skipping when incoming texture size isn't set yet
            Log.i(TAG, "Drawing before incoming texture size set; skipping");
        }
    }

    private void createFramebuffer(int width, int height) {
        if (frameBuffers == null) {
            textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

            frameBuffers = new int[2];
            GLES20.glGenFramebuffers(2, frameBuffers, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[0], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * Draws the camera texture into the offscreen framebuffer and returns its texture,
     * or -2 when no framebuffer exists yet.
     */
    private int renderToTexture(int textureId, float[] texMatrix) {
        if (frameBuffers == null) return -2;

        // Binding frameBuffers[0] redirects drawing into the offscreen texture until the unbind at
        // the end.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        GlUtil.checkGlError("glBindFramebuffer");

        // Premultiplied-alpha blending: the source colour is added at full weight over the
        // destination scaled by one minus source alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        int width = 9;
        int height = 16;
        GLViewPort vp = GlUtil.calculateRenderViewPortAspectFill(width, height, previewHeight, previewWidth);
        GLES20.glViewport(vp.x, vp.y, vp.width, vp.height);
        // The camera draw uses this surface-sized viewport, which matches the size the offscreen
        // texture was allocated with.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);


        cameraRect.drawFrame(textureId, texMatrix);

        GLES20.glViewport(100, 100, 100, 100);

        // read back the framebuffer and save it as a PNG screenshot
        if (capturing) {
            // glReadPixels has to run here on the GL thread while the offscreen framebuffer is
            // bound; a 1080×1920 surface needs 2,073,600 ints, one RGBA pixel each.
            pixelBuffer = IntBuffer.allocate(surfaceWidth * surfaceHeight);
            GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            // Cleared before the worker starts, so one request yields one screenshot; the worker
            // then shares pixelBuffer and screenIndex with the renderer.
            capturing = false;
            // PNG encoding and file writing run off the GL thread so they don't hold up the next
            // frame.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    Bitmap bitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
                    pixelBuffer.rewind();
                    bitmap.copyPixelsFromBuffer(pixelBuffer);
                    Log.d(TAG, (System.currentTimeMillis() - start) + "------------");
                    FileOutputStream out = null;
                    try {
                        File screenPath = new File("/sdcard/test/");
                        if (!screenPath.exists()) {
                            new File("/sdcard/test/").mkdirs();
                        }
                        out = new FileOutputStream("/sdcard/test/screen" + (screenIndex++) + ".png");
                    } catch (FileNotFoundException e) {
                    }
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    try {
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // Unbinding returns drawing to the on-screen framebuffer before onDrawFrame draws the
        // texture there.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(0);
        return textures[0];
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


}
