/*
 * A SurfaceView that hands out its own SurfaceHolder, whose Surface is built over a
 * SurfaceTexture, so code asking the view's holder for a Surface gets a non-null object. The
 * holder only stores callbacks and reports a fixed 720x1280 frame. Its sizing, format and canvas
 * calls do nothing.
 */
package com.valtavik.rtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's display: a SurfaceView whose holder has a valid Surface, which
 * Robolectric's own SurfaceView holder does not give.
 */
public class DisplaySurfaceView extends SurfaceView {
    /**
     * One holder per view, so every getHolder call returns the same Surface and callback list.
     */
    private final Holder holder = new Holder();

    public DisplaySurfaceView(Context context) {
        super(context);
    }

    @Override
    public SurfaceHolder getHolder() {
        return holder;
    }

    private static final class Holder implements SurfaceHolder {
        /**
         * Made once with the holder and never released in this class.
         */
        private final Surface surface = new Surface(new SurfaceTexture(0));
        /**
         * Callbacks are stored and removed but never called from this class, so no surfaceCreated
         * or surfaceChanged reaches listeners through it.
         */
        private final List<Callback> callbacks = new ArrayList<>();

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            // No canvas is offered, so software drawing through this holder gets null.
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            // A fixed portrait frame, whatever the view's layout size.
            return new Rect(0, 0, 720, 1280);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
