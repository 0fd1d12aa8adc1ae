package com.valtavik.rtc.livevideo.gles;

/**
 * An EGL pbuffer surface of a fixed size.
 */
public class OffscreenSurface extends EglSurfaceBase {
    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        eglSurface = eglCore.createOffscreenSurface(width, height);
    }
}
