/*
 * Owns one GlRenderThread and gives the package a blocking start and stop around it. Each
 * constructor starts the thread and waits until its handler exists, so later calls can queue work
 * at once. release queues a quit and joins, after which the object must not be used.
 */
package com.valtavik.rtc.livevideo.video.codec;

import android.util.Size;
import android.view.Surface;

import com.valtavik.rtc.livevideo.video.VideoFrame;

import java.nio.ByteBuffer;

public class VideoEncoderGl {

    private static final String tag = VideoEncoderGl.class.getSimpleName();
    /**
     * Null after release; every method but release uses it without a null check.
     */
    private GlRenderThread glRenderer;

    private VideoEncoderGl(Surface targetSurface) {
        this.glRenderer = new GlRenderThread(targetSurface);
        this.glRenderer.start();
        this.glRenderer.waitStarted();
    }

    private VideoEncoderGl(Surface targetSurface, DrawErrorCallback errorCallback) {
        this.glRenderer = new GlRenderThread(targetSurface, errorCallback);
        this.glRenderer.start();
        this.glRenderer.waitStarted();
    }

    VideoEncoderGl(Surface targetSurface, int videoFillMode, DrawErrorCallback errorCallback) {
        this.glRenderer = new GlRenderThread(targetSurface, videoFillMode, errorCallback);
        this.glRenderer.start();
        this.glRenderer.waitStarted();
    }

    final void setViewSize(int width, int height) {
        this.glRenderer.setViewSize(width, height);
    }

    final void release() {
        if (this.glRenderer != null) {
            DrawHandler handler = this.glRenderer.getHandler();
            // The join returns only after run() has left the loop and released EGL on its own
            // thread.
            handler.requestQuit();

            try {
                // Interrupts are ignored; the reference is still cleared, so a second release does
                // nothing.
                this.glRenderer.join();
            } catch (InterruptedException e) {
            }

            this.glRenderer = null;
        }
    }

    /**
     * Queued behind frames submitted earlier from the same thread, so it presents the latest of
     * them.
     */
    final void draw() {
        this.glRenderer.requestDraw();
    }

    final void enableReadback(boolean enabled) {
        this.glRenderer.setReadbackEnabled(true);
    }

    final void submitFrame(VideoFrame videoFrame) {
        this.glRenderer.submitFrame(videoFrame);
    }

    final Size readFrame(ByteBuffer buf) {
        return this.glRenderer.readFrame(buf);
    }

    final void setMute(boolean mute) {
        this.glRenderer.setMute(mute);
    }

    final void setFlipMode(int flipMode) {
        this.glRenderer.setFlipMode(flipMode);
    }
}
