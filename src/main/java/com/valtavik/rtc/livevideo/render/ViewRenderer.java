/*
 * Attaches a RenderThread to a SurfaceView or TextureView and ties the thread's lifetime to the
 * view's surface. The thread starts when the surface exists, either at construction or from the
 * created callback, and it is stopped and joined when the surface is destroyed. Size callbacks
 * forward the view size and updateSize forwards the video size, while deliverBytes and
 * deliverBuffer hand pixels to the thread and post a draw. Starting and stopping happen under
 * lock, and the deliver methods read the thread field once so that a concurrent release cannot
 * clear it mid-call.
 */
package com.valtavik.rtc.livevideo.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.valtavik.rtc.livevideo.common.Logging;

import java.nio.ByteBuffer;

public class ViewRenderer implements SurfaceHolder.Callback,
        TextureView.SurfaceTextureListener {
    private static final String TAG = ViewRenderer.class.getSimpleName();
    /**
     * The view passed in; it stays null for an unsupported type and is cleared by release.
     */
    private Object renderView;
    private SurfaceView surfaceView;
    private TextureView textureView;
    /**
     * Null while no surface exists; it is written only under lock.
     */
    private RenderThread renderThread = null;
    private final Object lock = new Object();
    private RenderCallback callback = null;
    private int fillMode;

    public interface RenderCallback {
        void onRendererReady();
        void onRendererReleased();
    }

    private ViewRenderer(Object view, int fillMode) {
        this(view, fillMode, null);
    }

    /**
     * An unsupported view is logged and leaves no view, listener or thread. When the surface
     * already exists, the thread starts at once and is given the current view size. The listener
     * is registered in both cases, to follow later surface changes.
     */
    private ViewRenderer(Object view, int fillMode, RenderCallback callback) {
        if (view instanceof SurfaceView || view instanceof TextureView) {
            this.renderView = view;
            this.fillMode = fillMode;
            this.callback = null;
        } else {
            Logging.e(TAG, "unknown render view type");
            return;
        }
        if (renderView instanceof SurfaceView) {
            Logging.i(TAG, "create view render on surface view");
            surfaceView = (SurfaceView) view;
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            // A callback added after the surface was created does not receive surfaceCreated, so
            // an existing surface has to be handled here.
            if (surfaceHolder.getSurface().isValid()) {
                Logging.i(TAG, "surface view ready");
                startRenderThread();
                renderThread.requestViewSize(surfaceView.getWidth(),
                        surfaceView.getHeight());
            }
            surfaceHolder.addCallback(this);
        } else if (renderView instanceof TextureView) {
            Logging.i(TAG, "create view render on texture view");
            textureView = (TextureView) view;
            if (textureView.getSurfaceTexture() != null) {
                startRenderThread();
                renderThread.requestViewSize(textureView.getWidth(),
                        textureView.getHeight());

            }
            textureView.setSurfaceTextureListener(this);
        }
    }

    /**
     * Returns the Surface feeding the thread's OES texture. It is null before the thread starts,
     * and also until initGl has run on that thread.
     */
    private Surface getSurface() {
        if (renderThread == null) {
            Logging.e(TAG, "surface is not ready");
            return null;
        }
        return renderThread.getSurface();
    }

    /**
     * Posts quit and joins, so GL resources are released before this returns, unless the join is
     * interrupted. The field is cleared in either case.
     */
    private void releaseRenderThread() {
        synchronized (lock) {
            if (renderThread != null) {
                RenderHandler handler = renderThread.getHandler();
                if (handler != null) {
                    handler.postQuit();
                    try {
                        renderThread.join();
                    } catch (InterruptedException ex) {
                        Logging.e(TAG, "thread join has been interrupted");
                    }
                }
                renderThread = null;
            }
        }
    }

    /**
     * Stops the thread before detaching the listeners.
     */
    private synchronized void release() {
        releaseRenderThread();
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
            surfaceView = null;
        }
        renderView = null;
    }

    /**
     * Ignored while there is no thread, and a thread started later does not receive this size
     * unless it is sent again.
     */
    private void updateSize(int width, int height) {
        if (renderThread != null) {
            renderThread.requestVideoSize(width, height);
        }
    }

    /**
     * awaitReady ensures the handler exists before postInit. A second call finds the thread
     * already set and only logs.
     */
    private synchronized void startRenderThread() {
        synchronized (lock) {
            if (renderThread == null) {
                renderThread = new RenderThread(renderView, fillMode);
                renderThread.setName("AndroidViewRender");
                renderThread.start();
                renderThread.awaitReady();
                RenderHandler handler = renderThread.getHandler();
                if (handler != null) {
                    // MSG_INIT is queued ahead of every size or draw message sent afterwards, so
                    // GL objects exist before those messages use them.
                    handler.postInit();
                }
                Logging.i(TAG, "on initRenderThread done");
            } else {
                Logging.i(TAG, "init render called when already init");
            }
        }
    }

    /**
     * Copies on the caller's thread into the render thread's buffer, then posts a draw. updateSize
     * must have sized that buffer first, to at least width*height*4 bytes.
     */
    private void deliverBytes(byte[] imgBuffer, int width, int height) {
        if (imgBuffer == null || width <= 0 || height <= 0) {
            return;
        }
        // just copy buffer; read once, as a release on another thread can clear the field
        RenderThread renderThread = this.renderThread;
        if (renderThread == null) return;
        renderThread.copyBytes(imgBuffer, width, height);
        RenderHandler handler = renderThread.getHandler();
        if (null != handler) {
            long currentTime = System.nanoTime();
            handler.postDraw();
        }
    }

    /**
     * The render thread draws straight from imgBuffer with no copy, so its contents are read when
     * the draw runs. The size drawn comes from updateSize, not from width and height, which are
     * only checked for being positive.
     */
    private void deliverBuffer(ByteBuffer imgBuffer, int width, int height) {
        if (imgBuffer == null || width <= 0 || height <= 0) {
            return;
        }
        // switch native buffer pointer to render thread; read once, as a release on another
        // thread can clear the field
        RenderThread renderThread = this.renderThread;
        if (renderThread == null) return;
        renderThread.setBuffer(imgBuffer);
        RenderHandler handler = renderThread.getHandler();
        if (null != handler) {
            long currentTime = System.nanoTime();
            handler.postDraw();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the constructor has already started the thread, this call only logs.
        startRenderThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        // A size that arrives before the thread exists is dropped, and the constructor and later
        // callbacks supply it again.
        if (renderThread != null) {
            renderThread.requestViewSize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Joins before returning, so GL is released before the surface goes away.
        releaseRenderThread();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                          int width, int height) {
        startRenderThread();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                            int width, int height) {
        if (renderThread != null) {
            renderThread.requestViewSize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseRenderThread();
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Frames are drawn from the render thread, so nothing needs to happen per update.
        return;
    }
}
