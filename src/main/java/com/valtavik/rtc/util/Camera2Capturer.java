/*
 * Captures Camera2 frames and pushes them to ChuangLiveEngine as custom video capture. The
 * constructor hooks surfaceTextureListener onto the TextureView. When its surface appears, a
 * background HandlerThread starts, a 640x480 ImageReader is made and the camera is opened.
 * deviceCallback then creates a session over the preview and reader surfaces, and sessionCallback
 * starts a repeating request aimed at both. imageListener converts each reader image into the
 * shared direct outputBuffer, sets frameParam's pixel format and sends the buffer. When the
 * surface is destroyed, releaseCamera closes the device, reader and thread, and a new surface
 * repeats the sequence.
 */
package com.valtavik.rtc.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.widget.Toast;

import com.valtavik.rtc.ChuangLiveEngine;
import com.valtavik.rtc.IChuangCustomVideoCaptureHandler;
import com.valtavik.rtc.entity.ChuangTrafficControlInfo;
import com.valtavik.rtc.entity.ChuangVideoFrameParam;
import com.valtavik.rtc.enums.ChuangStreamRotation;
import com.valtavik.rtc.enums.ChuangVideoPixelFormat;
import com.valtavik.rtc.livevideo.video.codec.LibYUV;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens camera "1" once the preview TextureView's surface exists, then runs one repeating preview
 * request that feeds both the TextureView and a YUV_420_888 ImageReader. Each reader frame is
 * converted into outputBuffer in the format selected by renderMode and sent to the engine.
 * Instances come only from the private constructor.
 */
public final class Camera2Capturer implements IChuangCustomVideoCaptureHandler {

    private Context context;
    private Activity activity;
    private TextureView previewView;
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;
    /**
     * Camera, reader and (below API 28) session callbacks run on this thread. A new one is started
     * each time the surface becomes available, and releaseCamera quits and joins it.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private Surface previewSurface;
    private CaptureRequest.Builder requestBuilder;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    // 预览Size
    private Size previewSize;
    /**
     * Direct buffer handed to the engine. It is allocated once, sized by the first frame converted
     * (for 640x480, 1228800 bytes in BGRA or 460800 in I420/NV21), and then refilled in place. Its
     * capacity is also the length sent, so every later frame must have the same byte size.
     */
    private ByteBuffer outputBuffer;
    /**
     * Shared description sent with every buffer: size and rotation are set when the surface
     * appears, and imageListener rewrites the pixel format for each frame.
     */
    private ChuangVideoFrameParam frameParam;
    private CameraCharacteristics characteristics;
    private final CaptureCallback callback;
    /**
     * Selects the conversion in imageListener: BGRA goes through LibYUV, while I420 and NV21 go
     * through convertImage.
     */
    private ChuangVideoPixelFormat renderMode = ChuangVideoPixelFormat.BGRA;


    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
            backgroundThread = new HandlerThread("camera2");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // The camera id is fixed, not taken from the list CameraManager reports.
            String cameraId = "1";
            try {
                characteristics = cameraManager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = characteristics
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                map.getOutputSizes(SurfaceHolder.class);
                // Preview and reader size is fixed at 640x480, whatever width and height the
                // TextureView reports; frameParam copies it so the engine gets the same
                // dimensions.
                previewSize = new Size(640, 480);
                frameParam.width = previewSize.getWidth();
                frameParam.height = previewSize.getHeight();
                frameParam.rotation = ChuangStreamRotation.ROTATION_0;
                frameParam.videoPixelFormat = ChuangVideoPixelFormat.I420;
                // maxImages is 1 and imageListener uses acquireLatestImage, so a frame must be
                // closed before the reader can hand out the next one.
                imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 1);
                imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
                // Without the camera permission only a toast is shown. The background thread keeps
                // running, and no frames arrive until the surface is recreated.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    cameraManager.openCamera(cameraId, deviceCallback, backgroundHandler);
                } else {
                    Toast.makeText(context, "缺少相机权限", Toast.LENGTH_SHORT).show();
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        // Picks a size for a view of width x height by matching the view's width against each
        // size's height. Among those, the size whose width is nearest to height wins, with the
        // first in array order winning a tie. isDown records whether that size is larger, so
        // height plus or minus minus rebuilds its width. Example: width 480, height 700, sizes
        // 640x480 and 720x480 give distances 60 and 20; 720 is larger, so previewSize becomes
        // 720x480. With no candidate, minus stays 9999 and the width becomes height - 9999.
        private void chooseClosestSize(int width, int height, Size[] sizes) {
            List<Size> supportSize = new ArrayList<Size>();
            for (Size size : sizes) {
                if (size.getHeight() == width) {
                    supportSize.add(size);
                }
            }
            int minus = 9999;
            int isDown = 0;
            for (int i = 0; i < supportSize.size(); i++) {
                if (Math.abs(height - supportSize.get(i).getWidth()) < minus) {
                    minus = Math.abs(height - supportSize.get(i).getWidth());
                    if ((height - supportSize.get(i).getWidth()) < 0) {
                        isDown = 1;
                    } else {
                        isDown = 0;
                    }
                }
            }
            if (isDown == 1) {
                previewSize = new Size(height + minus, width);
            } else {
                previewSize = new Size(height - minus, width);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The camera goes with the surface, and onSurfaceTextureAvailable opens it again.
            // Returning true lets the TextureView release the SurfaceTexture.
            releaseCamera();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
    private CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {

        // The session is saved first because buildPreviewRequest reaches the device through it.
        // The repeating request targets both surfaces, so every preview frame also arrives at
        // imageListener. No capture callback is given, so capture results are not observed.
        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            try {
                captureSession.setRepeatingRequest(buildPreviewRequest().build(), null, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
        }
    };
    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(final CameraDevice camera) {
            try {
                requestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW); //创建预览请求构建器,必须使用在已开启的相机
                SurfaceTexture texture = previewView.getSurfaceTexture();
                // 设置预览大小
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                // The Surface is built only after the texture's buffer size is set, so the preview
                // stream is configured at previewSize, the same size as the reader.
                previewSurface = new Surface(texture);
                requestBuilder.addTarget(previewSurface); //将 Surface 作为预览数据的目标
                // 创建相机捕获会话
                // [可选参数] OutputConfiguration对于每个将使用的输出Surface，都应将其包装在中OutputConfiguration
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    // From API 28 the session callbacks run on the main thread's executor, and
                    // below it on backgroundHandler, so the thread onConfigured runs on depends on
                    // the API level. Both the preview and the reader surfaces must be in the
                    // session, since a request may only target configured surfaces.
                    camera.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, Arrays.asList(new OutputConfiguration(previewSurface), new OutputConfiguration(imageReader.getSurface())), context.getMainExecutor(), sessionCallback));
                } else {
                    camera.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), sessionCallback,
                            backgroundHandler);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // The error is only reported with a toast.
            Toast.makeText(context, "摄像头开启失败", Toast.LENGTH_SHORT).show();
        }
    };
    // 用来保存图片的Buffer
    private byte[] frameBytes = null;
    /**
     * Runs on the background thread. After conversion, outputBuffer is cleared. This resets its
     * position to 0 without erasing data, so the engine reads from the start and the next frame's
     * put fits again.
     */
    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // 没有数据的时候无需执行
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            if (renderMode == ChuangVideoPixelFormat.BGRA) {
                frameParam.videoPixelFormat = ChuangVideoPixelFormat.BGRA;
                fillAbgrFrame(image);
            } else {
                try {
                    // convertImage returns a new array for each frame; frameBytes only keeps the
                    // latest one.
                    frameBytes = convertImage(image, renderMode);
                    if (outputBuffer == null) {
                        outputBuffer = ByteBuffer.allocateDirect(frameBytes.length);
                    }
                    //复制图像数据到内存空间
                    outputBuffer.put(frameBytes);
                    if (renderMode == ChuangVideoPixelFormat.NV21) {
                        frameParam.videoPixelFormat = ChuangVideoPixelFormat.NV21;
                    }
                    if (renderMode == ChuangVideoPixelFormat.I420) {
                        frameParam.videoPixelFormat = ChuangVideoPixelFormat.I420;
                    }
                } catch (IllegalStateException e) {
                    Log.e("----", "Buffer:" + e.getMessage());
                    return;
                }
                image.close();
                outputBuffer.clear();
            }
            // the converted frame goes to the engine as custom capture
            ChuangLiveEngine engine = ChuangLiveEngine.getEngine();
            if (engine != null) {
                // The length is the buffer's capacity, which equals the frame byte size because
                // the buffer was sized by the first frame. The timestamp is wall-clock
                // milliseconds, not the image's own timestamp.
                engine.sendCustomVideoCaptureRawData(outputBuffer, outputBuffer.capacity(), frameParam, System.currentTimeMillis());
            }
        }
    };

    /**
     * context must be an Activity, or the cast fails. frameParam is created before the listener is
     * attached because onSurfaceTextureAvailable writes into it.
     */
    private Camera2Capturer(Context context, TextureView previewView, CaptureCallback callback) {
        this.previewView = previewView;
        this.context = context;
        this.activity = (Activity) context;
        this.callback = callback;
        this.frameParam = new ChuangVideoFrameParam();
        attachTextureListener();
    }

    boolean enabled = true;

    /**
     * Builds an I420 frame in frameBytes from the reader's latest image, then copies it into
     * outputBuffer. The Y plane is read as width*height contiguous bytes, so rows are taken to
     * have no padding. For U and V, every pixelStride-th byte is copied. Absolute get(i) leaves
     * the position alone, so remaining() covers the whole plane. Example 640x480: Y fills 307200
     * bytes of a 460800-byte array, and U starts at offset 307200.
     */
    private void readI420Frame(final ImageReader reader) {
        // 没有数据的时候无需执行
        final Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        final int width = previewSize.getWidth();
        final int height = previewSize.getHeight();
        if (frameBytes == null) {
            frameBytes = new byte[width * height * 3 / 2];
        }
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int offset = 0;
        int len = width * height;
        buffer.get(frameBytes, offset, len);
        offset += len;
        ByteBuffer uBuffer = planes[1].getBuffer();

        int uvPixelStride = planes[1].getPixelStride();

        for (int i = 0; i < uBuffer.remaining(); i += uvPixelStride) {
            frameBytes[offset++] = uBuffer.get(i);
        }
        ByteBuffer vBuffer = planes[2].getBuffer();
        uvPixelStride = planes[2].getPixelStride();
        for (int i = 0; i < vBuffer.remaining(); i += uvPixelStride) {
            frameBytes[offset++] = vBuffer.get(i);
        }
        if (outputBuffer == null) {
            outputBuffer = ByteBuffer.allocateDirect(frameBytes.length);
        }
        //复制图像数据到内存空间
        outputBuffer.put(frameBytes);

        image.close();
        outputBuffer.clear();
    }

    private void attachTextureListener() {
        previewView.setSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * Builds a fresh preview request on the session's device, aimed at both the reader and the
     * preview surface, with continuous autofocus and auto-flash exposure. On CameraAccessException
     * or NullPointerException it shows a toast and returns whatever builder it had reached. That
     * builder is null if the device could not create one.
     */
    private CaptureRequest.Builder buildPreviewRequest() {
        CaptureRequest.Builder builder = null;
        try {
            builder = captureSession.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(imageReader.getSurface());
            builder.addTarget(previewSurface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(captureSession.getDevice().getId());// 获取相机特性对象
            Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // Takes whichever range the device lists last, so the choice depends on that order and
            // not on comparing the ranges.
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, ranges[ranges.length - 1]); // 控制相机最大最小帧率
        } catch (CameraAccessException e) {
            Toast.makeText(activity, "请求相机权限被拒绝", Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            Toast.makeText(activity, "打开相机失败", Toast.LENGTH_SHORT).show();
        }
        return builder;
    }

    /**
     * Returns true without further work, since capture starts from the TextureView surface and not
     * from this call.
     */
    @Override
    public boolean onStart(int channelId) {
        return true;
    }

    @Override
    public void onStop(int channelId) {

    }

    @Override
    public void onEncodedDataTrafficControl(ChuangTrafficControlInfo chuangTrafficControlInfo
            , int channelId) {

    }

    @Override
    public void onRequestKeyFrame(int channelId) {
    }

    /**
     * The device is closed first so no more frames are produced, then the reader, then the thread.
     * quitSafely lets messages already queued run, and join blocks the caller until the thread
     * ends. outputBuffer and frameParam are kept for the next open.
     */
    private void releaseCamera() {
        if (captureSession != null) {
            captureSession.getDevice().close();
            captureSession = null;
        }
        if (imageReader != null) {
            imageReader.close();
        }
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            backgroundThread = null;
            backgroundHandler = null;
        }
        previewSurface = null;
        requestBuilder = null;
    }

    /**
     * Output is 4 bytes per pixel: 640x480 gives 640*480<<2 = 1228800 bytes. The luma and chroma
     * row strides are the planes' own.
     */
    private void fillAbgrFrame(final Image image) {
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer yBuffer = planes[0].getBuffer();
        final ByteBuffer uBuffer = planes[1].getBuffer();
        final ByteBuffer vBuffer = planes[2].getBuffer();
        // Width, height and offsets come from the crop rectangle, so only the cropped area is
        // converted, starting at left/top.
        Rect cropRect = image.getCropRect();
        final int width = cropRect.width();
        final int height = cropRect.height();
        final int left = cropRect.left;
        final int top = cropRect.top;
        if (outputBuffer == null) {
            // Allocated from the first image's crop size; later images must have the same crop
            // size to fit.
            outputBuffer = ByteBuffer.allocateDirect(width * height << 2);
        }
        LibYUV.fillABGRBufferFromImageI420(outputBuffer, yBuffer, uBuffer, vBuffer, width, height,
                planes[0].getRowStride(), planes[1].getRowStride(), left, top);
        outputBuffer.capacity();
        // The image is closed only after LibYUV has read the planes, because closing releases the
        // plane buffers.
        image.close();
        // 重置缓冲区位置
        outputBuffer.clear();
    }

    /**
     * Copies the three YUV_420_888 planes into one array, honouring each plane's row stride, pixel
     * stride and the crop. I420 puts Y first, then all of U, then all of V. NV21 puts Y first,
     * then V and U interleaved byte by byte. Any other renderMode keeps plane 0's offset and
     * stride, so U and V follow Y contiguously in the same layout as I420.
     */
    private static byte[] convertImage(Image image, ChuangVideoPixelFormat renderMode) {
        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        // YUV_420_888 has 12 bits per pixel, so 640x480 gives 460800 bytes: 307200 for Y and 76800
        // for each chroma plane.
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(format) / 8];
        // One plane-0 row is enough for a strided chroma row: with pixelStride 2 and width 640, a
        // chroma row needs (320-1)*2+1 = 639 bytes.
        byte[] rowData = new byte[planes[0].getRowStride()];

        int channelOffset = 0;
        int outputStride = 1;

        int planesLength = planes.length;
        for (int i = 0; i < planesLength; i++) {
            switch (i) {
                case 0:
                    channelOffset = 0;
                    outputStride = 1;
                    break;
                case 1:
                    if (renderMode == ChuangVideoPixelFormat.I420) {
                        channelOffset = width * height;
                        outputStride = 1;
                    } else if (renderMode == ChuangVideoPixelFormat.NV21) {
                        // NV21 interleaves V then U: V goes at w*h, w*h+2, ... and U at w*h+1,
                        // w*h+3, .... For 640x480, V starts at 307200 and U at 307201.
                        channelOffset = width * height + 1;
                        outputStride = 2;
                    }
                    break;
                case 2:
                    if (renderMode == ChuangVideoPixelFormat.I420) {
                        // The I420 V plane starts after Y and U: for 640x480 that is 307200*1.25 =
                        // 384000.
                        channelOffset = (int) (width * height * 1.25);
                        outputStride = 1;
                    } else if (renderMode == ChuangVideoPixelFormat.NV21) {
                        channelOffset = width * height;
                        outputStride = 2;
                    }
                    break;
                default:
                    break;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();

            // 确定宽，高因子。系数为1或2
            int shift = (i == 0) ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;

            // Moves to the crop origin; chroma coordinates are halved, like the plane size.
            buffer.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));

            for (int row = 0; row < h; row++) {
                int length;

                // 判断 像素 位是什么格式
                if (pixelStride == 1 && outputStride == 1) {
                    // 按宽度复制
                    length = w;
                    buffer.get(data, channelOffset, length);
                    channelOffset += length;
                } else {
                    // 按步长复制
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);

                    for (int col = 0; col < w; col++) {
                        data[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }

                // Skips the row padding to reach the next row. This is not done after the last
                // row, since the buffer may end there and moving the position past the limit
                // throws.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }
        return data;
    }


    /**
     * Listener supplied to the constructor and kept in the callback field; onCameraReady takes no
     * arguments.
     */
    public interface CaptureCallback {
        void onCameraReady();
    }

}
