package com.valtavik.rtc.livevideo.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.valtavik.rtc.livevideo.video.VideoFrame;

/**
 * Owns a render thread and forwards frames to it.
 */
public final class RenderController {

    RenderControllerThread renderThread;

    /**
     * Construct a new RenderController on the specific Surface.
     * 
     * @param renderSurface
     *            Surface.
     */
    private RenderController(final Surface renderSurface) {
        renderThread = new RenderControllerThread(renderSurface);
        renderThread.start();
        // Blocks the constructor until the thread's handler exists, so renderFrame and release can
        // use it at once.
        renderThread.waitUntilReady();
    }

    /**
     * Construct a new RenderController on the specific SurfaceTexture.
     * 
     * @param surfaceTexture
     *            SurfaceTexture.
     */
    private RenderController(final SurfaceTexture surfaceTexture) {
        renderThread = new RenderControllerThread(surfaceTexture);
        renderThread.start();
        renderThread.waitUntilReady();
    }

    /**
     * Construct an off screen RenderController.
     */
    public RenderController() {
        renderThread = new RenderControllerThread();
        renderThread.start();
        renderThread.waitUntilReady();
    }

    /**
     * Set the render target resolution of this controller.
     * 
     * @param width
     *            SIze of the width.
     * @param height
     *            Size of the height.
     */
    private void resize(int width, int height) {
        renderThread.setDimensions(width, height);
    }

    /**
     * Release this controller.
     */
    public void release() {
        if (renderThread != null) {
            final RenderControllerHandler handler = renderThread.getHandler();
            handler.postQuit();
            try {
                // join waits for that release; an interrupt just stops the wait.
                renderThread.join();
            } catch (InterruptedException e) {
            }
            renderThread = null;
        }
    }

    /**
     * Render video frame with the previously specified video parameter.
     * 
     * @param videoFrame
     *            VideoFrame.
     */
    public void renderFrame(VideoFrame videoFrame) {
        // Only queues the frame; it is drawn later on the render thread.
        renderThread.postFrame(videoFrame);
    }
}
