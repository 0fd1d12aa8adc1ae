/*
 * Shows the camera preview in a SurfaceView through EGL and hands frames to the live engine while
 * capturing is on. SurfaceHolder callbacks drive the lifecycle: surfaceCreated builds EGL and the
 * camera texture, opens the camera and posts MSG_SET_TEXTURE so preview starts from the handler,
 * and surfaceDestroyed releases the camera, then EGL. Each new frame posts MSG_DRAW_FRAME;
 * drawFrame draws it and, in texture mode, pushes the texture to LiveRoomManager. In buffer mode
 * onPreviewFrame instead sends the NV21 bytes to native rotation. onStart and onStop flip the
 * capturing flag, and drawFrame reads it under the shared lock.
 */
package com.valtavik.rtc.livevideo.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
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
import android.widget.Toast;

import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.enums.ChuangVideoPixelFormat;
import com.valtavik.rtc.livevideo.callback.ILiveVideoCustomVideoCaptureHandler;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.gles.EglCore;
import com.valtavik.rtc.livevideo.gles.FullFrameRect;
import com.valtavik.rtc.livevideo.gles.GLViewPort;
import com.valtavik.rtc.livevideo.gles.GlUtil;
import com.valtavik.rtc.livevideo.gles.OffscreenSurface;
import com.valtavik.rtc.livevideo.gles.Texture2dProgram;
import com.valtavik.rtc.livevideo.gles.WindowSurface;
import com.valtavik.rtc.livevideo.liveroom.LiveRoomManager;
import com.valtavik.rtc.ChuangLiveEngineImpl;
import com.valtavik.rtc.livevideo.video.ILiveVideoCustomVideoCaptureConsumer;
import com.valtavik.rtc.livevideo.video.VideoFrame;
import com.valtavik.rtc.livevideo.video.VideoTrafficControlInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's onStart and onStop calls only gate whether frames leave this class; preview and
 * on-screen drawing run whenever the surface exists.
 */
public class  SurfaceViewCameraCapture implements SurfaceTexture.OnFrameAvailableListener ,Camera.PreviewCallback, 
SurfaceHolder.Callback, View.OnTouchListener, ILiveVideoCustomVideoCaptureHandler {

    private static final String TAG = SurfaceViewCameraCapture.class.getSimpleName();

    private SurfaceView surfaceView;
    /**
     * Set by onStart and cleared by onStop under lock; frames are forwarded only while it is true.
     */
    private boolean capturing = false;

    private Camera camera;
    private EglCore eglCore;
    private WindowSurface windowSurface;
    private OffscreenSurface offscreenSurface;
    private SurfaceTexture surfaceTexture;
    /**
     * External texture that receives camera frames through surfaceTexture; it is both drawn to the
     * window and pushed as the frame's texture.
     */
    private int textureId;
    private boolean useFrontCamera = true;
    private FullFrameRect fullFrameRect;
    /**
     * Refilled by getTransformMatrix on every draw; the pushed VideoFrame references this same
     * array rather than its own.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * Preview size read from the camera parameters in openCamera; drawFrame passes the two values
     * swapped, height first.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Direct buffer allocated in openCamera; onPreviewFrame copies each NV21 preview into it
     * before the native rotation.
     */
    private ByteBuffer frameBuffer;
    private boolean useTexture =false;
    /**
     * Pixel format code handed to the native rotation; NV21 matches the preview format that
     * openCamera sets in buffer mode.
     */
    private int pixelFormat =ChuangVideoPixelFormat.NV21.value();

    private ILiveVideoCustomVideoCaptureConsumer captureConsumer =null;
    /**
     * Made with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * running the constructor; preview start and every draw run on that thread.
     */
    private CameraHandler handler;

    Context context;
  
    /**
     * Nothing is opened here; camera and EGL wait for surfaceCreated. useTexture picks the frame
     * path: true pushes GL textures from drawFrame, false registers the preview callback in
     * openCamera.
     */
    private SurfaceViewCameraCapture(Context context, SurfaceView cameraView, boolean useTexture) {
        surfaceView = cameraView;
        this.context=context;
        surfaceView.setOnTouchListener(this);
        SurfaceHolder sh = surfaceView.getHolder();
        sh.addCallback(this);
        handler = new CameraHandler(this);
        this.useTexture=useTexture;
    }

    private void setStateListener(CameraStateListener callback) {
        stateListener = callback;
    }

    /**
     * Action 0 is ACTION_DOWN, so each touch asks for focus once. Every event is reported as
     * consumed, and no focus is requested while no camera is open.
     */
    public boolean onTouch(View v, MotionEvent event) {
        v.performClick();
        if (0 == event.getAction()) {
            if (null == camera) {
                return true;
            }
            focusAt(event,camera);
        }
        return true;
    }

    /**
     * Maps a view point into camera focus coordinates, -1000 to 1000 on each axis, and builds a
     * box of up to 200 units around it. x is divided by height and y by width because focusAt
     * passes the view's width as height. Example, 1080x1920 view, touch (270, 480): xx =
     * 270/1080*2000-1000 = -500, yy = -500, box (-600,-600) to (-400,-400).
     */
    private Rect computeFocusRect(float x, float y, int width, int height, float coefficient) {

        int xx = (int) (x / height * 2000 - 1000);
        int yy = (int) (y / width * 2000 - 1000);
        int left = clamp(xx - 100, -1000, 1000);
        int top = clamp(yy - 100, -1000, 1000);
        // right and bottom derive from the already clamped left and top. At -1000 the box keeps
        // its full 200 units, but a touch at x = 1080 gives left 900 and right clamped to 1000, a
        // box 100 wide.
        int right = clamp(left + 200, -1000, 1000);
        int bottom = clamp(top + 200, -1000, 1000);

        return new Rect(left, top, right, bottom);
    }

    private static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    //点击屏幕对焦
    private void focusAt(MotionEvent event, Camera camera) {
        // The touch is in view pixels: the view's height and width stand where the preview's
        // width and height are turned to the display.
        int width = surfaceView.getHeight();
        int height = surfaceView.getWidth();
        // Any exception from the camera calls below is caught and dropped, so a failed focus
        // request never escapes onTouch.
        try {
            //定义对焦的大小
            float coefficient = 1f;
            Rect focusRect = computeFocusRect(event.getX(), event.getY(), width, height, coefficient);
            //聚焦
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            //设置聚焦区域
            if (parameters.getMaxNumFocusAreas() > 0) {
                // Focus areas are set only when the device supports at least one; the weight of
                // 800 lies within Camera.Area's 1 to 1000 range.
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(focusRect, 800));
                parameters.setFocusAreas(focusAreas);
            }
            // The current mode is saved before switching to macro, and the callback restores it
            // when the focus pass ends, whether it succeeded or not.
            String focusMode = parameters.getFocusMode();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            camera.setParameters(parameters);
            // 对焦完成后恢复原来的对焦模式
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                final public void onAutoFocus(boolean success, Camera camera) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFocusMode(focusMode);
                    camera.setParameters(parameters);
                    // Only a successful pass shows the toast; a failed one just restores the mode.
                    if (success) {
                        Toast.makeText(context, "对焦区域对焦成功", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Reopens the camera with the chosen facing, but unlike switchCamera it posts no
     * MSG_SET_TEXTURE, so no preview texture is attached here.
     */
    private void setUseFrontCamera(boolean isFront) {
        this.useFrontCamera = isFront;
        releaseCamera();
        openCameraIfNeeded();
    }

    /**
     * Release must come before open, because openCamera throws while a camera is held. The posted
     * message then attaches the existing SurfaceTexture to the new camera and starts its preview.
     */
    private void switchCamera() {
        Logging.i(TAG,"on switchCamera");
        useFrontCamera = !useFrontCamera;
        releaseCamera();
        openCameraIfNeeded();
        handler.sendMessage(handler.obtainMessage(CameraHandler.MSG_SET_TEXTURE, surfaceTexture));

    }

    private boolean isFrontCamera() {
        return useFrontCamera;
    }

    /**
     * Skipping the open while a camera is held keeps openCamera's already-initialized exception
     * from firing when surfaceCreated runs again.
     */
    private void openCameraIfNeeded() {
        if(camera==null){
            openCamera(useFrontCamera);
        }
    }

    private void stopCamera() {
        releaseCamera();
    }

    /**
     * May be called on any thread; it only posts MSG_DRAW_FRAME, so latching and drawing happen on
     * the handler's thread.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        handler.sendEmptyMessage(CameraHandler.MSG_DRAW_FRAME);
    }

    /**
     * With no camera open, the listener is still set but preview is not started. An IOException
     * from attaching the texture is rethrown unchecked.
     */
    private void startPreview(SurfaceTexture st) {
        st.setOnFrameAvailableListener(this);
        try {
            if (camera != null) {
                camera.setPreviewTexture(st);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Opens the first camera whose facing matches. If none matches, Camera.open() tries the
     * default camera, and a null result from that throws.
     */
    private void openCamera(boolean isFront) {
        if (camera != null) {
            throw new RuntimeException("camera already initialized");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int facing = isFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                camera = Camera.open(i);
                break;
            }
        }
        if (camera == null) {
            Log.d(TAG, "No front-facing camera found; opening default");
            camera = Camera.open();
        }
        if (camera == null) {
            throw new RuntimeException("Unable to open camera");
        }
         Camera.Parameters parms = camera.getParameters();
        parms.setRecordingHint(true);
        // In buffer mode the preview is forced to NV21 and each preview arrives in onPreviewFrame.
        // In texture mode no preview callback is set, and frames arrive only through the
        // SurfaceTexture.
        if(useTexture==false){
            parms.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parms);
            Logging.e(TAG,"camera pixel format: "+ camera.getParameters().getPreviewFormat());
            camera.setPreviewCallback(this);
        }
        
       
        int[] range = new int[2];
         
        Camera.Size size =null;
        
        size = parms.getPreviewSize();
        // FPS ranges come in thousandths, so [15000, 30000] logs as "@[15.0 - 30.0] fps" and
        // [30000, 30000] as "@30.0fps".
        parms.getPreviewFpsRange(range);
        String previewFacts = size.width + "x" + size.height;
        if (range[0] == range[1]) {
            previewFacts += " @" + (range[0] / 1000.0) + "fps";
        } else {
            previewFacts += " @[" + (range[0] / 1000.0) + " - " + (range[1] / 1000.0) + "] fps";
        }

        Logging.i(TAG,"open camera with: " + previewFacts +", "+camera.getParameters().getPreviewSize().width+", "+camera.getParameters().getPreviewSize().height);

        this.previewWidth = size.width;
        this.previewHeight = size.height;
        // Four bytes per pixel, more than NV21's 1.5: 1280x720 gives 3,686,400 bytes for a
        // 1,382,400-byte NV21 preview.
        int bufSize = (previewWidth*previewHeight)<<2;
        frameBuffer = ByteBuffer.allocateDirect(bufSize);
        // Display rotation 0 turns the shown preview by 90 degrees and rotation 270 by 180; other
        // rotations keep the default. This does not reorder the bytes passed to onPreviewFrame.
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // 设置竖屏显示
        if (display.getRotation() == Surface.ROTATION_0) {
        	camera.setDisplayOrientation(90);
        } else if (display.getRotation() == Surface.ROTATION_270) {

        		camera.setDisplayOrientation(180);
        }
    }

    /**
     * Does nothing when no camera is open. The preview callback is cleared before release so no
     * frame arrives for a released camera, and nulling the field lets openCameraIfNeeded reopen
     * later.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            Log.d(TAG, "releaseCamera -- done");
        }
    }

    /**
     * The window surface is made current first because creating the texture and the program needs
     * a current GL context. The SurfaceTexture then wraps that texture and reports frames to this
     * object. The offscreen surface is 1080x1920 and uses the same EglCore.
     */
    private void initEgl(SurfaceHolder holder) {
        eglCore = new EglCore(null, 1);
        windowSurface = new WindowSurface(eglCore, holder.getSurface(), false);
        windowSurface.makeCurrent();

        fullFrameRect = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        textureId = fullFrameRect.createTextureObject();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);

        offscreenSurface = new OffscreenSurface(eglCore, 1080, 1920);
    }

    /**
     * Each resource is null-checked and then nulled, so repeat calls do nothing, and the EglCore
     * goes last, after everything made from it. drawFrame checks eglCore for null to skip draws
     * posted before this ran.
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

     long lastTimestamp=0;
     int targetFrameRate=20;
     private final Object lock = new Object();
    /**
     * Runs on the handler's thread once per available frame; it returns early after releaseEgl has
     * cleared eglCore.
     */
    final void drawFrame() {
        if (eglCore == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }

        // Latch the next frame from the camera.
        windowSurface.makeCurrent();
        // updateTexImage latches the newest camera frame into textureId and needs this context
        // current, hence the makeCurrent just before it.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transformMatrix);
        int viewWidth = surfaceView.getWidth();
        int viewHeight = surfaceView.getHeight();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
         // The viewport is computed with the preview's height and width swapped, and the same swap
         // is used for the pushed frame below.
         GLViewPort viewPort = GlUtil.calculateRenderViewPortAspectFill( previewHeight, previewWidth,viewWidth, viewHeight);

        GLES20.glViewport(viewPort.x,viewPort.y, viewPort.width,viewPort.height);
        fullFrameRect.drawFrame(textureId, transformMatrix);
        windowSurface.swapBuffers();
         // Because the lock ties this push to onStop, once onStop returns no push that saw
         // capturing as true is still running.
         synchronized (lock) {
            if (useTexture == true) {
                 // The engine's display orientation in degrees. Angles other than 0/90/180/270
                 // map to rotation 0.
                 int orientation = ChuangLiveEngineImpl.currentOrientation;
                 int angle = 0;
                 if (orientation == 0){
                    angle = 0;
                } else if (orientation == 90){
                    angle = 1;
                } else if (orientation == 180){
                    angle = 2;
                } else if (orientation == 270){
                    angle = 3;
                }
                VideoFrame videoFrame = new VideoFrame();
                videoFrame.textureID = textureId;
                videoFrame.format = 2;
                // Width and height go out swapped, with the preview height carried in stride.
                videoFrame.stride = previewHeight;
                videoFrame.height = previewWidth;
                videoFrame.rotation = angle;
                videoFrame.transform = transformMatrix;
                // SurfaceTexture timestamps are in nanoseconds, so dividing by 1000 twice gives
                // milliseconds: 33,000,000,000 ns becomes 33,000.
                videoFrame.timeStamp = surfaceTexture.getTimestamp() / 1000 / 1000;
                // The frame is built on every draw in texture mode but pushed only while
                // capturing, on the MAIN channel.
                if (capturing) {
                    LiveRoomManager.pushTextureFrame(videoFrame.textureID, videoFrame.format, videoFrame.stride, videoFrame.height,
                            videoFrame.rotation, videoFrame.transform, videoFrame.timeStamp, ChuangPublishChannel.MAIN);
                }
               
            }
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logging.i(TAG,"camera surface created");
        initEgl(holder);
        openCameraIfNeeded();
        handler.sendMessage(handler.obtainMessage(CameraHandler.MSG_SET_TEXTURE, surfaceTexture));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logging.format(TAG, "camera surface changed: [%d x %d]", width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logging.i(TAG,"camera surface destroyed");
        // The camera is released with the surface; surfaceCreated opens it again.
        releaseCamera();
        // EGL is released after the camera, so the camera has stopped feeding the SurfaceTexture
        // before it is released.
        releaseEgl();
       
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if (capturing && data != null) {
            frameBuffer.rewind();
            frameBuffer.put(data, 0, data.length);
            frameBuffer.rewind();
            int orientation = ChuangLiveEngineImpl.currentOrientation;
            int direction = 0;
            if (orientation == 90 || orientation == 270) {
                direction = 2;
            }
            this.rotateCameraCaptureData(frameBuffer, previewWidth, previewHeight, 3, direction, pixelFormat);
            if (capturing && this.stateListener != null) {
                long pts = surfaceTexture.getTimestamp();
            }
        }
    }

   
    public static native void rotateCameraCaptureData(ByteBuffer data, int width, int height, int mode, int direction, int pixelFormat);

    private CameraStateListener stateListener;

    public interface CameraStateListener {
        void onPreviewStart();
        void onPreviewStop();
    }

    /**
     * Always accepts by returning true, and the int argument is ignored; from here drawFrame and
     * onPreviewFrame forward frames.
     */
    @Override
    public boolean onStart(int streamId) {
       Logging.i(TAG, "onStart called");
       capturing=true;
       return true;
    }

    @Override
    public void onStop(int streamId) {
        Logging.i(TAG, "onStop called");
        // Clearing under lock waits for any push already inside drawFrame's synchronized block.
        synchronized (lock) {
            capturing=false;
        }
    }

    
    @Override
    public void onEncodedDataTrafficControl(VideoTrafficControlInfo info, int streamId) {
        
    }
    @Override
    public void onRequestKeyFrame(int streamId) {
    }

   
    /**
     * Holds the capture object weakly so queued messages do not keep it alive. Messages arriving
     * after it is collected are logged and dropped, and an unrecognized code throws.
     */
    static final class CameraHandler extends Handler {
        public static final int MSG_SET_TEXTURE = 0;
        public static final int MSG_DRAW_FRAME = 1;

        private WeakReference<SurfaceViewCameraCapture> captureRef;


        public CameraHandler(SurfaceViewCameraCapture handler) {
            captureRef = new WeakReference<>(handler);
        }

        @Override
        final public void handleMessage(Message msg) {
            SurfaceViewCameraCapture activity = captureRef.get();
            if (activity == null) {
                Log.d(TAG, "Got message for dead activity");
                return;
            }
            switch (msg.what) {
                // MSG_SET_TEXTURE carries in obj the SurfaceTexture to attach to the camera.
                case MSG_SET_TEXTURE: {
                    activity.startPreview((SurfaceTexture) msg.obj);
                    break;
                }
                case MSG_DRAW_FRAME: {

                    activity.drawFrame();
                    break;
                }
                default:
                    throw new RuntimeException("Unknown message " + msg.what);
            }
        }
    }

}
