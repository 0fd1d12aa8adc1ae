/*
 * Shows a live Camera2 preview in a SurfaceView through OpenGL ES: camera frames land in a
 * SurfaceTexture bound to an external texture, and each new frame is drawn with a cropping
 * viewport onto a window surface. startPreview builds the GL objects once the view's surface is
 * valid (otherwise it waits for surfaceCreated), starts a background handler thread and opens the
 * camera. The device's onOpened callback then creates a capture session, and the session's
 * configured callback starts a repeating request that keeps frames arriving. A one-permit
 * semaphore orders opening against closing: openCamera takes it, and the device callbacks or
 * failure paths return it, so closeCamera waits out any pending open. stopPreview closes the
 * camera before stopping the thread.
 */
package com.valtavik.rtc.livevideo.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.gles.EglCore;
import com.valtavik.rtc.livevideo.gles.FullFrameRect;
import com.valtavik.rtc.livevideo.gles.Texture2dProgram;
import com.valtavik.rtc.livevideo.gles.WindowSurface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Listens for new SurfaceTexture frames to redraw and for SurfaceHolder lifecycle events to start
 * and stop the preview.
 */
public class Camera2Preview implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback {
    static final String TAG = Camera2Preview.class.getSimpleName();
    private Activity activity;
    private int previewWidth, previewHeight; // 希望摄像头预览尺寸
    private int viewWidth, viewHeight; // 希望渲染的view尺寸
    private int viewportWidth, viewportHeight, viewportX; // 进行view剪裁后的viewport尺寸和x坐标
    private boolean previewing = false; // 是否在预览状态

    private EglCore eglCore;
    private WindowSurface windowSurface;
    private FullFrameRect fullFrameRect;
    /**
     * True until the window surface, texture and SurfaceTexture exist for the current holder
     * surface; surfaceDestroyed sets it back so the next startPreview rebuilds them.
     */
    private boolean needsSurface = true;

    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    /**
     * 4x4 texture transform refilled from the SurfaceTexture on every frame and handed to the draw
     * call.
     */
    private final float[] transformMatrix = new float[16];

    private SurfaceView surfaceView;

    private CameraManager cameraManager;
    private final int FACING_BACK = 0;
    private final int FACING_FRONT = 1;
    /**
     * Index into CameraManager.getCameraIdList, toggled between 0 and 1 by switchCamera; it is not
     * a LENS_FACING value.
     */
    private int cameraFacing = 1; // default front
    private String cameraId;
    private CameraCharacteristics cameraCharacteristics;
    private Semaphore cameraLock = new Semaphore(1); // 防止app在关闭摄像头之前退出
    CameraDevice cameraDevice;
    CaptureRequest.Builder previewRequestBuilder;
    CameraCaptureSession captureSession;

    /**
     * Set when a switch starts and cleared in startPreviewRequest, so further switch requests are
     * ignored until the new camera's repeating request is running.
     */
    boolean switching;

    // 背景线程，用于处理摄像头消息
    private HandlerThread backgroundThread;
    /**
     * Device, session and capture callbacks are delivered on this handler; it is null between
     * stopBackgroundThread and the next startBackgroundThread.
     */
    Handler backgroundHandler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Camera2Preview(Activity activity, SurfaceView surfaceView) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        eglCore = new EglCore(null, 1);
    }

    private void startPreview() {
        if (this.surfaceView == null) return;
        SurfaceHolder holder = surfaceView.getHolder();
        // Holder surface missing or invalid: register as callback so surfaceCreated retries
        // through tryStartPreview.
        if (holder.getSurface() == null) {
            holder.addCallback(this);
            return;
        }
        if (!holder.getSurface().isValid()) {
            holder.addCallback(this);
            return;
        }

        // Old GL objects are released first so a recreated holder surface gets a fresh window
        // surface and external texture.
        if (needsSurface) {
            needsSurface = false;

            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            if (fullFrameRect != null) {
                fullFrameRect.release(true);
                fullFrameRect = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
            }
            if (surface != null) {
                surface.release();
            }

            viewWidth = surfaceView.getWidth();
            viewHeight = surfaceView.getHeight();
            windowSurface = new WindowSurface(eglCore, holder.getSurface(), false);
            // The context must be current while the texture object is created, and is released
            // again afterwards so onFrameAvailable can make it current.
            windowSurface.makeCurrent();
            fullFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            textureId = fullFrameRect.createTextureObject();
            // The camera writes into this SurfaceTexture, which feeds textureId; surface wraps it
            // as the capture target used in createPreviewSession.
            surfaceTexture = new SurfaceTexture(textureId);
            Logging.i(TAG , "init surfaceTexture: " + surfaceTexture);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
            eglCore.makeNothingCurrent();
        }

        // The handler thread must exist before openCamera, which passes backgroundHandler for
        // device callbacks.
        startBackgroundThread();
        openCamera();
        previewing = true;
    }

    // 设置预览尺寸，会触发预览
    private void setVideoSize(int videoWidth, int videoHeight) {
        // Stopping then starting makes createPreviewSession pick up the new size; if preview was
        // not running, only the start happens.
        previewWidth = videoWidth;
        previewHeight = videoHeight;
        stopPreview();
        tryStartPreview();
    }

    /**
     * Fits the preview aspect to the full view height and centers it horizontally: view 1200x1920,
     * preview 720x1280 gives width 1920*720/1280 = 1080 and x = (1200-1080)/2 = 60. A wider
     * preview gives a negative x, cropping both sides. previewHeight must be non-zero.
     */
    private void updateViewport() {
        viewportHeight = viewHeight;
        viewportWidth = viewportHeight * previewWidth / previewHeight;
        viewportX = (viewWidth - viewportWidth) / 2;
    }

    private void tryStartPreview() {
        if (!previewing) {
            startPreview();
        }
    }

    /**
     * The camera is closed before the thread stops because closeCamera waits for a permit that a
     * pending open releases from a callback on that thread.
     */
    private void stopPreview() {
        if (previewing) {
            closeCamera();
            stopBackgroundThread();
            previewing = false;
        }
    }

    /**
     * Keeps the thread and GL objects; only the device is replaced, and its onOpened builds a new
     * session.
     */
    private void switchCamera() {
        if (!switching) {
            switching = true;
            closeCamera();
            cameraFacing = (cameraFacing == FACING_BACK) ? FACING_FRONT : FACING_BACK;
            openCamera();
        }
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets already queued messages run before the looper exits, and join waits for
        // that.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
        }
    }

    private void openCamera() {
        //获取摄像头管理
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The permit stays taken until onOpened, onDisconnected, onError or a failure path
            // below releases it; failing to get it within 2500 ms throws.
            if(!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // 设备没有所选朝向的摄像头时，退回到第一个摄像头
            String[] cameraIds = cameraManager.getCameraIdList();
            cameraId = cameraFacing < cameraIds.length ? cameraIds[cameraFacing] : "";
            if (cameraId.isEmpty()) {
                cameraId = cameraManager.getCameraIdList()[FACING_BACK];
            }

            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // TODO: Consider calling
                //    ActivityCompat#requestPermissions
                // here to request the missing permissions, and then overriding
                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                          int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for ActivityCompat#requestPermissions for more details.
                Logging.e(TAG, "camera permission denied");
                cameraLock.release();
                return;
            }
            // Device callbacks run on the background thread, so a closeCamera waiting for the lock
            // on the calling thread does not hold them back.
            cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
            // Characteristics are read right after requesting the open; createPreviewSession uses
            // them for fps ranges and output sizes.
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

        } catch (CameraAccessException e) {
            // no stateCallback will release the lock for a refused open
            cameraLock.release();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        }
    }

    private void closeCamera() {
        try {
            // Blocking acquire with no timeout: during an open it waits until the callback
            // releases the permit, so the device is never closed while onOpened is still creating
            // the session. The session is closed before the device.
            cameraLock.acquire();
            closeCaptureSession();

            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            cameraLock.release();
        }
    }

    // set预览相关参数，然后createCaptureSession
    private void createPreviewSession() {
        // Runs from onOpened on the background thread while the open permit is still held.
        if (cameraDevice == null) {
            return;
        }

        try {
            // 如果有上一个session，关闭它
            closeCaptureSession();

            // 创建预览请求builder
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            //关闭自动对焦，固定焦距
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 0);
            // With autofocus off, a focus distance of 0 in Camera2 diopter units means focus at
            // infinity.
            previewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
            previewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, 0);
            Range[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // An empty range list, or a first range whose upper bound is 1000 or more (ranges in
            // fps*1000), gives 30*1000=30000 for both bounds. Otherwise both bounds are 30.
            int fpsMultiplier = fpsRanges.length == 0 ? 1000 : (Integer)fpsRanges[0].getUpper() < 1000 ? 1 : 1000;
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range((Integer) 30 * fpsMultiplier, (Integer) 30 * fpsMultiplier));

            // The requested size acts as both the minimum size and the aspect ratio; see
            // chooseOptimalSize.
            List<Size> supportedSizes = getSupportedSizes(cameraCharacteristics);
            Size requiredSize = new Size(previewWidth, previewHeight);
            Size previewSize = chooseOptimalSize(
                    supportedSizes, previewWidth, previewHeight, requiredSize);
            Logging.i(TAG, "camera support sizes: " + supportedSizes);
            Logging.i(TAG, "require video size: " + previewWidth + "*" + previewHeight);
            Logging.i(TAG, "render view size: " + viewWidth + "*" + viewHeight);
            Logging.i(TAG, "choose previewSize: " + previewSize);

            // Cross-multiplied aspect test against the view: preview 1280x720 in a 1080x1920 view
            // gives 1280*1920 = 2457600 vs 720*1080 = 777600, not equal, so the buffer is set to
            // 720x1280 to match the portrait view.
            if (previewSize.getWidth() * surfaceView.getHeight() == previewSize.getHeight() * surfaceView.getWidth()) {
                // 设camera大的一维为宽，就是说横屏下camera大的那一维是横的，竖屏下camera大的那一维是竖的
                Logging.i(TAG, "set 0");
                surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            } else {
                Logging.i(TAG, "set 1");
                surfaceTexture.setDefaultBufferSize(previewSize.getHeight(), previewSize.getWidth());
            }
            // The viewport uses the requested previewWidth/previewHeight, not the chosen camera
            // size, with the latest view size.
            updateViewport();

            List<Surface> surfaces = new ArrayList<>();
            if (surface != null) {
                previewRequestBuilder.addTarget(surface);
                surfaces.add(surface);
            }

            // PreviewSessionCallback stores the session and calls startPreviewRequest once
            // configuration succeeds.
            cameraDevice.createCaptureSession(surfaces, new PreviewSessionCallback(this), backgroundHandler);
        } catch (CameraAccessException e) {
        }
    }

    // session创建成功后调用
    void startPreviewRequest() {
        if (cameraDevice == null) {
            return;
        }

        try {
            setAutoControlMode(previewRequestBuilder);

            // Finally, we start displaying the camera preview.
            HandlerThread thread = new HandlerThread("CameraPreview");
            thread.start();
            // The repeating request streams frames into surface, each one triggering
            // onFrameAvailable; clearing switching here ends a camera switch.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            switching = false;
        } catch(CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private static void setAutoControlMode(CaptureRequest.Builder requestBuilder) {
        //设置预览模式
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    }

    private void closeCaptureSession() {
        // The null check lets this run both before building a new session and during closeCamera
        // when no session exists.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    private EGLContext getEglContext() {
        return eglCore.getContext();
    }

    /**
     * Each outcome returns the permit taken in openCamera; onOpened returns it only after the
     * session request is issued.
     */
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        // 摄像头打开时返回的实例
        @Override
        public final void onOpened(CameraDevice cameraDevice) {
            Camera2Preview.this.cameraDevice = cameraDevice;
            // 开始创建预览session
            createPreviewSession();
            cameraLock.release();
        }

        // 关闭cameraDevice
        @Override
        public final void onDisconnected(CameraDevice cameraDevice) {
            // Clearing the field makes later createPreviewSession and startPreviewRequest calls
            // return early.
            cameraLock.release();
            cameraDevice.close();
            Camera2Preview.this.cameraDevice = null;
        }

        // 出错时返回错误码和实例
        @Override
        public final void onError(CameraDevice cameraDevice, int error) {
            cameraLock.release();
            cameraDevice.close();
            Camera2Preview.this.cameraDevice = null;
        }
    };

    /**
     * Receives results for the repeating request on backgroundHandler; both handlers do nothing.
     */
    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public final void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    /**
     * Below API 22 on LEGACY hardware, keeps only sizes matching the sensor active array's aspect:
     * with a 4000x3000 array, 1600x1200 passes (4000*1200 = 3000*1600) while 1920x1080 is dropped.
     */
    private static List<Size> getSupportedSizes(CameraCharacteristics cameraCharacteristics) {
        StreamConfigurationMap scalerMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int supportInfo = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        Size[] sizes = scalerMap.getOutputSizes(SurfaceTexture.class);
        List<Size> supportsAll = toSizeList(sizes);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1
                && supportInfo == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            Rect activeRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            List<Size> filtered = new ArrayList<>();
            for (Size size : supportsAll) {
                if (activeRect.width() * size.getHeight() == activeRect.height() * size.getWidth()) {
                    filtered.add(size);
                }
            }
            return filtered;
        }

        return supportsAll;
    }

    /**
     * Builds a mutable list of new Size objects with the same dimensions.
     */
    private static List<Size> toSizeList(Size[] cameraSizes) {
        List<Size> list =  new ArrayList<>();
        for (Size size : cameraSizes) {
            list.add(new Size(size.getWidth(), size.getHeight()));
        }
        return list;
    }

    private static int chooseFpsMultiplier(Range<Integer>[] fpsRanges) {
        if (fpsRanges.length == 0) {
            return 1000;
        }

        if (fpsRanges[0].getUpper() < 1000) {
            return 1000;
        }

        return 1;
    }

    /**
     * First keeps sizes with the requested aspect (integer-divided) at least width by height and
     * returns the smallest by area; for 1280x720, 1920x1080 matches since 1920*720/1280 = 1080.
     * Failing that, any size with at least width*height pixels, smallest first; otherwise the
     * first choice.
     */
    private static Size chooseOptimalSize(List<Size> choices, int width, int height, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<Size>();

        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getHeight() == option.getWidth() * h / w && option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeComparator());
        }

        List<Size> notEnough = new ArrayList<Size>();
        for(Size option : choices) {
            if (option.getHeight() * option.getWidth() >= width * height) {
                notEnough.add(option);
            }
        }

        if (notEnough.size() > 0) {
            return Collections.min(notEnough, new SizeComparator());
        }

        Log.e(TAG, "Couldn't find any suitable preview size");
        return choices.get(0);
    }

    /**
     * Orders sizes by pixel area; products are taken as long so large sizes cannot overflow int,
     * and signum reduces the difference to -1, 0 or 1.
     */
    static final class SizeComparator implements Comparator<Size> {
        private static int compareAreas(Size lhs, Size rhs) {
            return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
        }

        @Override
        public final int compare(Size size1, Size size2) {
            return Long.signum((long)size1.getWidth() * size1.getHeight() - (long)size2.getWidth() * size2.getHeight());
        }
    }

    // 当surfaceTexture有实际数据时，转录到DEFAULT FBO中
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The context must be current before updateTexImage, which latches the newest camera frame
        // into textureId.
        windowSurface.makeCurrent();
        surfaceTexture.updateTexImage();
        // 获取摄像头数据的变换矩阵
        surfaceTexture.getTransformMatrix(transformMatrix);

        // 根据view和预览比例计算cut后画面，根据viewport和纹理顶点的映射关系can cut frame
        GLES20.glViewport(viewportX, 0, viewportWidth, viewportHeight);
        fullFrameRect.drawFrame(textureId, transformMatrix);

        windowSurface.swapBuffers();
        // Releasing the context after the swap lets startPreview make it current again when it
        // rebuilds GL objects.
        eglCore.makeNothingCurrent();
    }

    /**
     * The holder surface is now valid, so startPreview passes its checks and builds GL objects if
     * needsSurface is set.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Surface surface = surfaceHolder.getSurface();

        Logging.i(TAG, "on surfaceCreated, surface: " + surface);
        tryStartPreview();
    }

    /**
     * Only recorded; the new size takes effect at the next updateViewport, when a session is
     * created.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Logging.i(TAG, "on surfaceChanged " + width + " * " + height);
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * The flag is set first so the next start rebuilds GL objects for a new surface; stopPreview
     * then closes the camera and thread.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logging.i(TAG, "on surfaceDestroyed");
        needsSurface = true;
        stopPreview();
    }
}
