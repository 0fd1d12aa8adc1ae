/*
 * Opens an Android camera, streams its preview into a SurfaceTexture backed by an external OES
 * texture, and on each new frame draws that texture to the SurfaceView's window and to a
 * fixed-size offscreen surface. All work meets on PreviewHandler: onFrameAvailable posts a draw,
 * while initEgl and openCamera each post a restart that only takes effect once both the texture
 * and the camera exist. A FrameCallback gets the shared texture with each drawn frame in texture
 * mode, or, in byte mode, the preview bytes after the rotate step in onPreviewFrame. SurfaceHolder
 * callbacks build and tear down the EGL state, and touches set a camera focus area.
 */
package com.valtavik.rtc.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.valtavik.rtc.ChuangLiveEngineImpl;
import com.valtavik.rtc.entity.ChuangVideoFrame;
import com.valtavik.rtc.enums.ChuangVideoMirrorMode;
import com.valtavik.rtc.enums.ChuangVideoPixelFormat;
import com.valtavik.rtc.enums.ChuangVideoRenderMode;
import com.valtavik.rtc.livevideo.camera.SurfaceViewCameraCapture;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.gles.Drawable2d;
import com.valtavik.rtc.livevideo.gles.EglCore;
import com.valtavik.rtc.livevideo.gles.FullFrameRect;
import com.valtavik.rtc.livevideo.gles.GLViewPort;
import com.valtavik.rtc.livevideo.gles.GlUtil;
import com.valtavik.rtc.livevideo.gles.OffscreenSurface;
import com.valtavik.rtc.livevideo.gles.Texture2dProgram;
import com.valtavik.rtc.livevideo.gles.WindowSurface;
import com.valtavik.rtc.livevideo.video.VideoMediaEngine;
import com.valtavik.rtc.util.CameraParams;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview rendered onto a SurfaceView through an external OES texture.
 */
public class CameraCapture implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback,
        SurfaceHolder.Callback, View.OnTouchListener
{
    private static final String TAG = CameraCapture.class.getSimpleName();

    private Context context;
    /**
     * The format value reported with every raw frame and given to the rotate step; nothing here
     * changes it.
     */
    private int pixelFormat = ChuangVideoPixelFormat.I420.value();
    /**
     * The preview size as oriented for output, set by each openCamera. In landscape it is swapped
     * from the camera's own preview size.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * A direct buffer of frameWidth * frameHeight * 4 bytes. It is allocated on each open, set to
     * null on release and filled by onPreviewFrame.
     */
    private ByteBuffer previewBuffer;
    /**
     * When true, drawFrame hands the listener the OES texture; when false, the camera is set to
     * NV21 and its byte arrays arrive in onPreviewFrame.
     */
    private boolean useTexture;

    private boolean firstAttempt = true;
    private boolean landscape = false;

    private ChuangVideoMirrorMode mirrorMode = ChuangVideoMirrorMode.MIRROR_AUTO;
    private ChuangVideoRenderMode renderMode = ChuangVideoRenderMode.ASPECT_FILL;
    /**
     * Gates only the window's swapBuffers. Drawing, the listener and the offscreen copy go on
     * while it is false.
     */
    private boolean displayEnabled = false;
    /**
     * When set, the preview is not drawn into the window, but the offscreen draw and the listener
     * still run.
     */
    private boolean audioOnly = false;
    /**
     * The last size reported by surfaceChanged. It is used only as the region a snapshot reads.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Set by takeSnapshot and cleared by the next drawFrame after it has read the pixels.
     */
    private boolean snapshotPending = false;
    private SnapshotCallback snapshotCallback;

    private Camera camera;
    private SurfaceView surfaceView;
    /**
     * Starts false, so the first camera opened does not trigger onCameraSwitched; only a reopen
     * after releaseCamera does.
     */
    private boolean cameraReleased = false;

    private EglCore eglCore;
    private WindowSurface windowSurface;
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private FullFrameRect fullFrameRect;
    /**
     * Refilled by getTransformMatrix on every frame. The same array is handed to the listener's
     * frame, so its contents change when the next frame is drawn.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * A fixed 1080x1920 pbuffer that every frame is also drawn into; snapshots read from it.
     */
    private OffscreenSurface offscreenSurface;

    private PreviewHandler handler;
    private FrameCallback frameListener;

    /**
     * The facing that openCamera looks for. switchCamera and toggleCamera change it before
     * reopening.
     */
    boolean useFrontCamera = true;
    /**
     * Cleared after the first texture frame reaches the listener, so notifyFirstVideoFrame runs
     * once after each start or restart.
     */
    private boolean firstFrame = true;

    /**
     * SurfaceTexture may call this on any thread, so the draw is posted to the handler's looper
     * thread instead of running here.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        handler.sendEmptyMessage(PreviewHandler.MSG_FRAME_AVAILABLE);
    }

    /**
     * The byte-mode path. The camera's array is copied into previewBuffer, passed through the
     * rotate step and handed to the listener.
     */
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) return;

        // The buffer is rewound before filling and again after, so the consumer reads from
        // position 0.
        previewBuffer.rewind();
        previewBuffer.put(data, 0, data.length);
        previewBuffer.rewind();

        int rotateDegree = 0;
        // videoRotation holds the codes 0..3 for 0, 90, 180 and 270 degrees. Only the sideways
        // codes 1 and 3 request rotateDegree 2; the others pass 0.
        int rotation = ChuangLiveEngineImpl.videoRotation;
        if (rotation == 1 || rotation == 3)
            rotateDegree = 2;

        SurfaceViewCameraCapture.rotateCameraCaptureData(previewBuffer, frameWidth, frameHeight, 3 , rotateDegree, pixelFormat);

        // 0..3 for 0, 90, 180 and 270 degrees
        int rotationIndex = 0;
        // The chain keeps the code as it is; any value outside 0..3 leaves rotationIndex at 0.
        if (rotation == 0) {
            rotationIndex = 0;
        } else if (rotation == 1) {
            rotationIndex = 1;
        } else if (rotation == 2) {
            rotationIndex = 2;
        } else if (rotation == 3) {
            rotationIndex = 3;
        }

        if (null != frameListener && null != surfaceTexture) {
            // frameHeight is passed as width and frameWidth as height. Raw frames are only
            // delivered while a SurfaceTexture exists.
            frameListener.onRawFrame(previewBuffer, frameHeight, frameWidth, pixelFormat, rotationIndex, surfaceTexture.getTimestamp());
        }
    }

    /**
     * Handler() binds to the calling thread's looper, so this must be built on a thread that has
     * one. The camera is not opened until start or openCameraIfNeeded is called.
     */
    public CameraCapture(Context context, final SurfaceView surfaceView, boolean useTexture) {
        this.surfaceView = surfaceView;
        this.context = context;

        // The view may already have a valid surface, in which case surfaceCreated may not fire
        // again; the posted call covers that case.
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                initEgl(surfaceView.getHolder());
            }
        });

        this.surfaceView.getHolder().addCallback(this);
        // The handler exists before the posted initEgl runs, because View.post never runs its task
        // at once, and initEgl sends a message to the handler.
        this.handler = new PreviewHandler(this);
        this.surfaceView.setOnTouchListener(this);
        this.useTexture = useTexture;
    }

    public void surfaceCreated(final SurfaceHolder holder) {
        initEgl(holder);
    }

    /**
     * Only records the size. The viewport is worked out again from the view's own size on every
     * frame.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * The camera keeps running. drawFrame skips frames until the restart that the next initEgl
     * queues points the camera at the new texture.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseEgl();
    }

    private void bindWindowSurface(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        eglCore.makeNothingCurrent();
        windowSurface.release();
        windowSurface = new WindowSurface(eglCore, surfaceView.getHolder().getSurface(), false);
        windowSurface.makeCurrent();
    }

    private void requestSurfaceSwitch(SurfaceView surfaceView) {
        // Switching to the view already shown does nothing.
        if (surfaceView.equals(this.surfaceView)) return;
        handler.sendMessage(handler.obtainMessage(PreviewHandler.MSG_SWITCH_SURFACE, surfaceView));
    }

    /**
     * Moves the preview to another SurfaceView, releasing and recreating the whole EGL state.
     */
    private void switchSurfaceView(SurfaceView newSurfaceView) {
        // The old holder's callback is removed first so its surfaceDestroyed cannot tear down the
        // EGL state created for the new view.
        surfaceView.getHolder().removeCallback(this);
        // The preview is stopped before releaseEgl frees the SurfaceTexture it is rendering into.
        camera.stopPreview();
        releaseEgl();

        // The new holder's callback is added before initEgl, so later surfaceCreated and
        // surfaceDestroyed calls for it are handled. If the surface is not valid yet, initEgl
        // returns and surfaceCreated builds the state later.
        surfaceView = newSurfaceView;
        surfaceView.getHolder().addCallback(this);
        initEgl(surfaceView.getHolder());

        try {
            // initEgl made a new SurfaceTexture, so the camera has to be pointed at it again
            // before the preview restarts.
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
        } catch (Exception e) {
            // On failure the camera is reopened and a start is queued with whatever texture exists
            // at that moment, as in startPreview.
            firstAttempt = false;
            releaseCamera();
            openCameraIfNeeded();
            handler.sendMessage(handler.obtainMessage(PreviewHandler.MSG_START_PREVIEW, surfaceTexture));
            e.printStackTrace();
        }
    }

    private static void clearDepthBuffer() {
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
    }

    public final void setFrameCallback(FrameCallback listener) {
        frameListener = listener;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        view.performClick();
        // Only a press starts focusing. Moves and releases are ignored, and so is every touch
        // while no camera is open.
        if (MotionEvent.ACTION_DOWN == motionEvent.getAction() && camera != null) {
            try {
                // The touch is in view pixels: the view's height and width stand where the
                // camera's width and height are turned to the display.
                Rect focusRect = computeFocusRect(motionEvent.getX(), motionEvent.getY(), view.getHeight(), view.getWidth(), 1);

                // getParameters returns a copy, so the focus area takes effect only through the
                // setParameters call below.
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<>();
                    // Focus-area weights range from 1 to 1000.
                    focusAreas.add(new Camera.Area(focusRect, 800));
                    parameters.setFocusAreas(focusAreas);
                    camera.setParameters(parameters);
                }

                // autoFocus runs even when the device offers no focus areas; any exception, here
                // or above, ends the handling silently.
                camera.autoFocus(new ContinuousFocusCallback(this));
            }
            catch (Exception ignore) {
            }
        }
        // Returning false leaves the touch event unconsumed.
        return false;
    }

    /**
     * Maps a touch point to a 200x200 focus area in the camera's -1000..1000 coordinate space.
     */
    private Rect computeFocusRect(float surfaceViewX, float surfaceViewY, int previewWidth, int previewHeight,
                                  float coefficient)
    {
        // Example: previewHeight 720 and x 360 give centerX 0, so the area spans -100..100. Points
        // near an edge are cut to the -1000..1000 bounds.
        int centerX  = (int) ((surfaceViewX / previewHeight) * 2000 - 1000);
        int centerY  = (int) ((surfaceViewY / previewWidth ) * 2000 - 1000);
        int left     = clamp(centerX - 100, -1000, 1000);
        int top      = clamp(centerY - 100, -1000, 1000);
        // right and bottom are built from the clamped left and top, so the area is not symmetric
        // at the edges. Example: centerX 1000 gives left 900 and right 1000, 100 wide, while
        // centerX -1000 gives -1000 to -800, still 200 wide.
        int right    = clamp(left      +  200, -1000, 1000);
        int bottom   = clamp(top       +  200, -1000, 1000);
        return new Rect(left, top, right, bottom);
    }

    /**
     * The bounds are fixed at -1000..1000 regardless of min and max.
     */
    private static int clamp(int value, int min, int max) {
        if (value > 1000) {
            return 1000;
        } else if (value < -1000) {
            return -1000;
        } else {
            return value;
        }
    }

    private void focusAt(MotionEvent event, Camera camera) {
        int previewWidth  = frameWidth;
        int previewHeight = frameHeight;
        try {
            Rect focusRect = computeFocusRect(event.getX(), event.getY(), previewWidth, previewHeight, 1);

            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(focusRect, 800));
                parameters.setFocusAreas(focusAreas);
            }
            camera.autoFocus(new ContinuousFocusCallback(this));
        }
        catch (Exception ignore) { }
    }

    private void focusMacroAt(MotionEvent event) {
        if (camera == null) return;
        int previewWidth  = frameWidth;
        int previewHeight = frameHeight;
        try {
            Rect focusRect = computeFocusRect(event.getX(), event.getY(), previewWidth, previewHeight, 1);

            camera.cancelAutoFocus();

            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(focusRect, 800));
                parameters.setFocusAreas(focusAreas);
            }
            // The previous focus mode is restored once the macro autofocus completes.
            final String previousFocusMode = parameters.getFocusMode();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            camera.setParameters(parameters);

            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    Camera.Parameters parameters = cam.getParameters();
                    parameters.setFocusMode(previousFocusMode);
                    cam.setParameters(parameters);
                }
            });
        }
        catch (Exception ignore) {}
    }

    /**
     * Takes effect in the viewport of the next drawFrame.
     */
    public final void setRenderMode(ChuangVideoRenderMode mode) {
        renderMode = mode;
    }

    public final void setPreviewing(boolean enable) {
        displayEnabled = enable;
    }

    public final void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    /**
     * The other camera is opened at once. The restart that openCamera queues and the start queued
     * below both point it at the existing texture, and both do nothing while there is none.
     */
    public final void switchCamera(boolean isFrontCamera) {
        useFrontCamera = isFrontCamera;
        releaseCamera();
        openCameraIfNeeded();

        // Resetting firstFrame makes notifyFirstVideoFrame fire again for the new camera. Preview
        // start is queued on the handler.
        firstFrame = true;
        handler.sendMessage(handler.obtainMessage(PreviewHandler.MSG_START_PREVIEW, surfaceTexture));
    }

    private void toggleCamera() {
        useFrontCamera = !useFrontCamera;
        releaseCamera();
        openCameraIfNeeded();
    }

    /**
     * Opens the camera only; the preview starts through the queued restart once EGL also exists.
     */
    public final void start() {
        openCameraIfNeeded();
    }

    /**
     * Stops the camera, releases the EGL state and stops listening to the view's surface.
     */
    public final void release() {
        // The camera is released before the EGL state, so its preview is stopped before the
        // SurfaceTexture it feeds goes away.
        releaseCamera();
        releaseEgl();
        surfaceView.getHolder().removeCallback(this);
    }

    /**
     * Always asks for 720x1280. CameraParams.applyPreviewSize picks the actual size, which
     * openCamera reads back.
     */
    public final void openCameraIfNeeded() {
        if(null == camera) {
            openCamera(720, 1280, useFrontCamera);
        }
    }

    public final boolean isFrontCamera() {
        return useFrontCamera;
    }

    public final void stopCamera() {
        releaseCamera();
    }

    private void startPreview(SurfaceTexture surfaceTexture) {
        // No texture before the surface exists; the restart that initEgl queues starts it then.
        if (surfaceTexture == null) return;
        surfaceTexture.setOnFrameAvailableListener(this);
        try {
            // setPreviewTexture can throw IOException and startPreview a RuntimeException; both
            // lead to the retry below.
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();

            // An initial autofocus runs only for the back camera; its callback then switches to
            // continuous-picture.
            if (!useFrontCamera) {
                camera.autoFocus(new ContinuousFocusResetCallback(this));
            }
        } catch (Exception e) {
            // Clearing firstAttempt before reopening makes openCamera skip reapplying parameters
            // in texture mode. The retry is queued, and the failure only logged.
            firstAttempt = false;
            releaseCamera();
            openCameraIfNeeded();
            handler.sendMessage(handler.obtainMessage(PreviewHandler.MSG_START_PREVIEW, this.surfaceTexture));
            Logging.e(TAG, "start preview failed: " + e);
        }
    }

    /**
     * Read by each draw, but it swaps frameWidth and frameHeight only at the next openCamera.
     */
    public final void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    private void restartPreview() {
        // This is a no-op until both the EGL texture and the camera exist.
        if (null == surfaceTexture) return;
        if (null == camera) return;

        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();

            // firstFrame is reset only after a successful start, so the first-frame report follows
            // every restart.
            firstFrame = true;
        } catch (Exception e) {
            firstAttempt = false;
            releaseCamera();
            openCameraIfNeeded();
            handler.sendMessage(handler.obtainMessage(PreviewHandler.MSG_START_PREVIEW, surfaceTexture));
            e.printStackTrace();
        }
    }

    private void openCamera(int desiredWidth, int desiredHeight, boolean useFrontCamera) {
        // Callers go through openCameraIfNeeded, which only calls this when no camera is open.
        if (camera != null) {
            throw new RuntimeException("camera already initialized");
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int facing = useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int numCameras = Camera.getNumberOfCameras();
        // Takes the first camera with the wanted facing; getCameraInfo fills the same CameraInfo
        // on each pass.
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                // Camera.open throws a RuntimeException when the camera cannot be opened, for
                // example when it is in use, and that exception leaves this method.
                camera = Camera.open(i);
                break;
            }
        }

        // Camera.open() returns the first back-facing camera, or null if there is none.
        if (camera == null) {
            Log.d(TAG, "No front-facing camera found; opening default");
            camera = Camera.open();    // opens first back-facing camera
        }
        if (camera == null) {
            throw new RuntimeException("Unable to open camera");
        }

        Camera.Parameters parameters = camera.getParameters();

        // applyPreviewSize changes only the local parameters; nothing reaches the camera until
        // setParameters.
        CameraParams.applyPreviewSize(parameters, desiredWidth, desiredHeight);
        // The recording hint asks the camera for settings suited to recording video.
        parameters.setRecordingHint(true);

        // Without a texture, frames arrive through onPreviewFrame instead of the OES texture.
        if(!useTexture){
            parameters.setPreviewFormat(ImageFormat.NV21);
            // In byte mode the parameters are applied here whatever firstAttempt is, and applied
            // again below on a first attempt.
            camera.setParameters(parameters);
            Logging.e(TAG, "camera pixel format: " + camera.getParameters().getPreviewFormat());
            camera.setPreviewCallback(this);
        }

        // In texture mode, the preview size and recording hint are applied only on the first
        // attempt; retries after a start failure keep the camera's defaults.
        if (firstAttempt) {
            camera.setParameters(parameters);

            Log.e(TAG, "choosePreviewSize: ");

        }

        // The camera reports frame rates scaled by 1000, so a range of 30000 prints as 30.0 fps.
        int[] fpsRange = new int[2];
        Camera.Size previewSize = parameters.getPreviewSize();
        parameters.getPreviewFpsRange(fpsRange);
        String previewFacts = previewSize.width + "x" + previewSize.height;
        if (fpsRange[0] == fpsRange[1]) {
            previewFacts += " @" + fpsRange[0] / 1000.0 + "fps";
        } else {
            previewFacts += " @[" + fpsRange[0] / 1000.0 +
                    " - " + fpsRange[1] / 1000.0 + "] fps";
        }

        // In landscape, width and height are swapped relative to the camera's preview size.
        if (landscape) {
            frameWidth  = previewSize.height;
            frameHeight = previewSize.width;
        }else{
            frameWidth  = previewSize.width;
            frameHeight = previewSize.height;
        }

        // Four bytes per pixel: 1280x720 gives 3,686,400 bytes. A callback array longer than this
        // overflows the put in onPreviewFrame.
        previewBuffer = ByteBuffer.allocateDirect(frameWidth * frameHeight << 2);

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // ROTATION_90 and ROTATION_180 leave the display orientation unchanged.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                camera.setDisplayOrientation(90);
                break;
            case Surface.ROTATION_270:
                camera.setDisplayOrientation(180);
                break;
        }

        handler.sendMessage(handler.obtainMessage(PreviewHandler.MSG_RESTART_PREVIEW));
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            // The preview callback is cleared before release so no frame arrives for a released
            // camera. cameraReleased makes drawFrame notify onCameraSwitched again.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            // The buffer goes with the camera, because the next openCamera allocates one for the
            // new size.
            previewBuffer = null;
            cameraReleased = true;
            Logging.d(TAG, "releaseCamera -- done");
        }
    }

    /**
     * Creates the EGL context, the window surface, the OES texture and the offscreen surface
     * for the given holder, once.
     */
    final void initEgl(SurfaceHolder holder) {
        // This runs at most once per EGL lifetime. The posted call and surfaceCreated may both
        // reach here, and the second call does nothing.
        if (eglCore != null) return;

        // An invalid surface leaves EGL uninitialised, and a later surfaceCreated calls this
        // again.
        if(!holder.getSurface().isValid()) {
            Logging.e(TAG, "holder surface no isValid" );
            return;
        }

        // flag 1: recordable EGL config
        eglCore = new EglCore(null, 1);
        // The window surface is made current before the program and texture are created, because
        // GL objects belong to the context that is current.
        windowSurface = new WindowSurface(eglCore, holder.getSurface(), false);
        windowSurface.makeCurrent();
        fullFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        // The external texture that the camera writes into through the SurfaceTexture built on it.
        textureId = fullFrameRect.createTextureObject();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        // The offscreen target is a fixed 1080x1920, independent of the view and preview sizes.
        offscreenSurface = new OffscreenSurface(eglCore, 1080, 1920);
        handler.sendEmptyMessage(PreviewHandler.MSG_RESTART_PREVIEW);

    }

    /**
     * Dependents are released before the EglCore that owns their context.
     */
    private void releaseEgl() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (offscreenSurface != null) {
            offscreenSurface.release();
            offscreenSurface = null;
        }
        if (fullFrameRect != null) {
            fullFrameRect.release(false);
            fullFrameRect = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    final void drawFrame() {
        // eglCore is null between surfaceDestroyed and the next initEgl; frames arriving then are
        // dropped.
        if (eglCore == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }

        // The target size comes from the view on every frame, so layout changes apply without
        // surfaceChanged.
        int targetWidth = surfaceView.getWidth();
        int targetHeight = surfaceView.getHeight();

        // The viewport is set once per frame before either draw, and nothing later in drawFrame
        // changes it.
        applyViewport(targetWidth, targetHeight);
        // updateTexImage needs a current context, so the window surface is made current before it.
        windowSurface.makeCurrent();

        // updateTexImage latches the newest camera image into textureId, and getTransformMatrix
        // then gives the matrix for sampling that image.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transformMatrix);

        if (!audioOnly) {
            // With audioOnly set, nothing is drawn into the window on this frame, but the
            // offscreen draw below still runs.
            fullFrameRect.drawFrame(textureId, transformMatrix);
        }

        // The window is drawn every frame but only shown when display is enabled.
        if(displayEnabled) {
            windowSurface.swapBuffers();
        }

        // The mirror coordinates are set after the window draw. The window therefore uses the
        // previous frame's coordinates, while the offscreen draw below uses these.
        applyMirrorTexCoords();

        if (useTexture && frameListener != null) {
            // This is the first frame after releaseCamera. Nothing is current while the listener
            // is told, and the flag ensures it is told once per reopen.
            if (cameraReleased) {
                eglCore.makeNothingCurrent();
                frameListener.onCameraSwitched(useFrontCamera);
                cameraReleased = false;
            }

            ChuangVideoFrame frame = new ChuangVideoFrame();
            // The frame carries the EGL context current on this thread, along with the OES texture
            // id and its matrix.
            frame.mEglContext = EGL14.eglGetCurrentContext();
            // frame.height carries frameWidth and stride carries frameHeight.
            frame.height = frameWidth;
            frame.stride = frameHeight;
            frame.textureId = textureId;
            frame.format = 2;
            frame.mTmpMatrix = transformMatrix;
            // The timestamp, in nanoseconds, of the image latched above.
            frame.timeStamp = surfaceTexture.getTimestamp();
            frameListener.onTextureFrame(frame);

            if(firstFrame){
                firstFrame = false;
                VideoMediaEngine.notifyFirstVideoFrame();
            }
        }

        // This clear uses the colour set on the previous call.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        //Draw offscreen
        offscreenSurface.makeCurrent();
        fullFrameRect.drawFrame(textureId, transformMatrix);
        // The pbuffer is drawn and swapped on every frame, whatever displayEnabled is.
        offscreenSurface.swapBuffers();

        // The snapshot reads from the offscreen surface, which is current at this point.
        if (snapshotPending) {
            captureBitmap(0, 0, surfaceWidth, surfaceHeight);
            snapshotPending = false;
        }
    }

    private void applyMirrorTexCoords() {
        Drawable2d drawable2d = fullFrameRect.getDrawable2d();
        // The coordinates are stored in the Drawable2d that fullFrameRect shares, so they stay in
        // force for every later draw until they are changed.
        switch (mirrorMode) {
            case MIRROR_AUTO:
            case MIRROR_ENABLE:
                // MIRROR_AUTO behaves like MIRROR_ENABLE. MIRROR_DISABLE still flips for the back
                // camera.
                drawable2d.setTexCoordsArray(FLIPPED_TEX_COORDS);
                break;
            case MIRROR_DISABLE:
                if (useFrontCamera) {
                    drawable2d.setTexCoordsArray(NORMAL_TEX_COORDS);
                }
                else{
                    drawable2d.setTexCoordsArray(FLIPPED_TEX_COORDS);
                }
                break;
        }
    }

    /**
     * Sets the GL viewport according to the render mode.
     */
    private void applyViewport(int targetWidth, int targetHeight) {
        switch (renderMode) {
            case ASPECT_FILL:
                // In landscape the calculation uses the target turned sideways, and the result is
                // turned back by swapping x with y and width with height.
                if(landscape){
                    GLViewPort viewPort = GlUtil.calculateRenderViewPort(frameWidth, frameHeight, targetHeight, targetWidth);
                    GLES20.glViewport(viewPort.y, viewPort.x, viewPort.height,viewPort.width);
                }else{
                    GLViewPort viewPort = GlUtil.calculateRenderViewPort(frameHeight, frameWidth, targetWidth, targetHeight);
                    GLES20.glViewport(viewPort.x, viewPort.y, viewPort.width,viewPort.height);
                }
                break;
            case SCALE_TO_FILL:
                if(landscape){
                    // Only x and y come from a viewport of the frame against itself; the full
                    // target size stretches the image over the view.
                    GLViewPort vp = GlUtil.calculateRenderViewPort(frameHeight, frameWidth, frameHeight, frameWidth);
                    GLES20.glViewport(vp.x, vp.y, targetWidth, targetHeight);
                }else{
                    GLViewPort vp = GlUtil.calculateRenderViewPort(frameWidth, frameHeight, frameWidth, frameHeight);
                    GLES20.glViewport(vp.x, vp.y, targetWidth, targetHeight);
                }
                break;
            case ASPECT_FIT:
                // Example: a 1280x720 frame on a 1080x1920 view gives viewHeight 1080 * 1280/720 =
                // 1920 and y 0. On a 1920x1080 view it gives viewWidth 1080 / 1.78 = 607 and x 960
                // - 303 = 657.
                GLViewPort frameViewport = GlUtil.calculateRenderViewPort(frameWidth, frameHeight, frameWidth, frameHeight);

                // A portrait target fits the width and centres the image vertically; otherwise the
                // height is fitted and the image centred horizontally. The offset goes negative
                // when the fitted side is longer than the target, which crops both ends equally.
                if (targetWidth < targetHeight) {
                    int viewWidth = targetWidth;
                    int viewHeight = (int) (viewWidth * ((float) frameWidth / frameHeight));

                    int y = targetHeight / 2 - viewHeight / 2;
                    GLES20.glViewport(frameViewport.x, y, viewWidth, viewHeight);
                } else {
                    int viewHeight = targetHeight;
                    int viewWidth = (int) (viewHeight / ((float) frameWidth / frameHeight));

                    int x = targetWidth / 2 - viewWidth / 2;
                    GLES20.glViewport(x, frameViewport.y, viewWidth, viewHeight);
                }

                break;
        }
    }

    /**
     * Reads the bottom-left width x height region of the current surface into a bitmap,
     * flipping it vertically and swapping the red and blue channels.
     *
     * @return the bitmap, or null if reading the pixels failed
     */
    private static Bitmap captureBitmap(int x, int y, int width, int height) {
        // Two int arrays of width * height are allocated. A width or height of 0 reads nothing,
        // and createBitmap rejects a size of 0.
        int[] frameBuffer = new int[width * height];
        int[] framePixels = new int[width * height];
        IntBuffer intBuffer = IntBuffer.wrap(frameBuffer);
        intBuffer.position(0);
        try {
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
            int sourceOffset, flippedOffset;
            for (int i = 0; i < height; i++) {
                sourceOffset = i * width;
                // GL rows start at the bottom-left, so row i is written to row height-1-i to put
                // the image upright.
                flippedOffset = (height - i - 1) * width;
                for (int j = 0; j < width; j++) {
                    int texturePixel = frameBuffer[sourceOffset + j];
                    // GL_RGBA bytes read into ints on a little-endian device come out as A,B,G,R
                    // from high to low. Swapping bits 0-7 with bits 16-23 yields ARGB: red
                    // 0xFF0000FF becomes 0xFFFF0000.
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    framePixels[flippedOffset + j] = pixel;
                }
            }
        } catch (GLException e) {
            return null;
        }

        return Bitmap.createBitmap(framePixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Requests a snapshot of the next drawn frame.
     */
    private void takeSnapshot(SnapshotCallback callback) {
        snapshotCallback = callback;
        snapshotPending = true;
    }

    public final void setMirrorMode(ChuangVideoMirrorMode mirrorMode) {
        this.mirrorMode = mirrorMode;
    }

    /**
     * The two coordinate arrays differ only in the horizontal u value.
     */
    private static final float NORMAL_TEX_COORDS[] = {
            1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, 1.0f, 0.0f, 1.0f
    };

    private static final float FLIPPED_TEX_COORDS[] = {
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 1.0f, 1.0f
    };



    /**
     * The handler is built in the constructor, so it runs on the constructing thread's looper. It
     * holds its owner weakly so queued messages do not keep the preview alive.
     */
    private final class PreviewHandler extends Handler
    {
        /**
         * The payload is a SurfaceTexture for MSG_START_PREVIEW and a SurfaceView for
         * MSG_SWITCH_SURFACE; the other two messages carry nothing.
         */
        public static final int MSG_START_PREVIEW = 0;
        public static final int MSG_FRAME_AVAILABLE = 1;
        public static final int MSG_SWITCH_SURFACE = 2;
        public static final int MSG_RESTART_PREVIEW = 3;

        private WeakReference<CameraCapture> owner;

        public PreviewHandler(CameraCapture owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages still queued after the CameraCapture has been collected are dropped.
            CameraCapture instance = owner.get();
            if (instance == null) {
                Log.d(TAG, "Got message for dead activity");
                return;
            }

            switch (msg.what) {
                case MSG_START_PREVIEW:
                    instance.startPreview((SurfaceTexture) msg.obj);
                    break;
                case MSG_FRAME_AVAILABLE:
                    instance.drawFrame();
                    break;
                case MSG_SWITCH_SURFACE:
                    instance.switchSurfaceView((SurfaceView) msg.obj);
                    break;
                // Both initEgl and openCamera queue this message, so whichever of the two finishes
                // second is the one that actually starts the preview.
                case MSG_RESTART_PREVIEW:
                    instance.restartPreview();
                    break;
                default:
                    // Any message outside the four constants is rejected.
                    throw new RuntimeException("Unknown message " + msg.what);
            }
        }
    }

    public interface SnapshotCallback
    {
        void onSnapshot();
    }

    /**
     * onTextureFrame and onCameraSwitched are called from drawFrame on the handler's thread, and
     * onRawFrame is called from onPreviewFrame.
     */
    public interface FrameCallback
    {
        /**
         * Gets the facing that is now open, and is called while no EGL context is current.
         */
        void onCameraSwitched(boolean isFrontCamera);
        /**
         * The frame's matrix array is shared and overwritten by the next drawn frame.
         */
        void onTextureFrame(ChuangVideoFrame frame);
        /**
         * rotation is the 0..3 index for 0, 90, 180 and 270 degrees.
         */
        void onRawFrame(ByteBuffer buffer, int width, int height, int pixelFormat, int rotation, long timestamp);
    }
}
