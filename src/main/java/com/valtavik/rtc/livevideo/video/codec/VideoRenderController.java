/*
 * Wraps a VideoRenderThread for a SurfaceView or TextureView and forwards frames and settings to
 * it. The constructor starts the thread and blocks in waitForReady; for any other view type no
 * thread is created, every method does nothing and getSurface returns null. The render view and
 * release go through the thread's RenderHandler as messages, while frame, mode and size calls are
 * passed to thread methods directly; release queues a quit and joins the thread.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.valtavik.rtc.IChuangPlayerTakeSnapshotCallback;
import com.valtavik.rtc.livevideo.common.Logging;

import java.nio.ByteBuffer;

public class VideoRenderController {

    private static final String tag = VideoRenderController.class.getSimpleName();
    /**
     * Fill modes handed to the render thread; GlRenderThread switches on the same values and
     * treats unknown ones as aspect fill.
     */
    public final static int FILL_ASPECT_FILL = 0;
    public final static int FILL_ASPECT_FIT = 1;
    public final static int FILL_SCALE_TO_FILL = 2;
    /**
     * Null when the view type was rejected, or after release.
     */
    private VideoRenderThread renderThread;

    VideoRenderController(Object renderView, int fillMode, int flipMode, String peerId) {
        if (renderView instanceof SurfaceView || renderView instanceof TextureView) {
            this.renderThread = new VideoRenderThread(renderView, fillMode, flipMode, peerId);
            this.renderThread.start();
            this.renderThread.waitForReady();
        } else {
            Logging.e(tag, "unknown render view type");
        }
    }

    final void setViewSize(int width, int height) {
        if (this.renderThread != null) {
            this.renderThread.setSurfaceSize(width, height);
        }
    }

    final void setMute(boolean mute) {
        if (this.renderThread != null) {
            this.renderThread.setMuted(mute);
        }
    }

    /**
     * If the handler is null no quit is queued before the join. Clearing the field afterwards
     * turns later calls and a second release into no-ops.
     */
    final void release() {
        if (this.renderThread != null) {
            RenderHandler handler = this.renderThread.getHandler();
            if (handler != null) {
                handler.requestRelease();
            }
            try {
                this.renderThread.join();
            } catch (InterruptedException e) {
            }

            this.renderThread = null;
        }
    }

    final Surface getSurface() {
        if (this.renderThread == null) {
            Logging.e(tag, "work thread is not ready");
            return null;
        } else {
            return this.renderThread.getRenderSurface();
        }
    }

    /**
     * The new view is applied on the render thread, so this returns before it takes effect.
     */
    final void setRenderView(Object renderView) {
        if (this.renderThread != null) {
            RenderHandler handler = this.renderThread.getHandler();
            if (handler != null) {
                handler.requestRenderView(renderView);
            }

        }
    }

    private void drawBuffer(ByteBuffer buffer, int frameWidth, int frameHeight) {
        if (this.renderThread != null) {
            this.renderThread.onRgbFrame(buffer, frameWidth, frameHeight);
        }

    }

    /**
     * Like drawYuv, with rotation and chromaHeight added, handed to onYuvImage.
     */
    private void drawYuvCropped(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane, int yStride, int uStride, int vStride, int frameWidth, int frameHeight, int rotation, int chromaHeight) {
        if (this.renderThread != null) {
            this.renderThread.onYuvImage(yPlane, uPlane, vPlane, yStride, uStride, vStride, frameWidth, frameHeight, rotation, chromaHeight);

        }
    }

    /**
     * Buffers and strides go to onYuvPlanes as given, on the caller's thread.
     */
    final void drawYuv(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane, int yStride, int uStride, int vStride, int frameWidth, int frameHeight) {
        if (this.renderThread != null) {
            this.renderThread.onYuvPlanes(yPlane, uPlane, vPlane, yStride, uStride, vStride, frameWidth, frameHeight);
        }
    }

    final void setRotation(int rotation) {
        if (this.renderThread != null) {
            this.renderThread.postRotation(rotation);
        }

    }

    public final void setFillMode(int mode) {
        if (this.renderThread != null) {
            this.renderThread.setFillMode(mode);
        }

    }

    public final void setFlipMode(int mode) {
        if (this.renderThread != null) {
            this.renderThread.setFlipMode(mode);
        }

    }

    /**
     * Returns at once; the callback is handed to the render thread.
     */
    public final void takeSnapshot(IChuangPlayerTakeSnapshotCallback onTakeSnapshot) {
        if (this.renderThread != null) {
            this.renderThread.requestSnapshot(onTakeSnapshot);
        }

    }
}
