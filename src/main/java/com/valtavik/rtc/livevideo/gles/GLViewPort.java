package com.valtavik.rtc.livevideo.gles;

/**
 * A GL viewport rectangle in window pixels, origin at the bottom-left.
 */
public class GLViewPort {
    public int x;
    public int y;
    public int width;
    public int height;

    public GLViewPort() {
    }

    public GLViewPort(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
