/*
 * One frame for rendering, as bytes or a GL texture, with a 4x4 transform initialized to identity
 * and rotation 0; ImageTexture fills the texture fields.
 */
package com.valtavik.rtc.livevideo.video;

import android.opengl.EGLContext;
import android.opengl.Matrix;

/**
 * 渲染buffer
 */
public class VideoFrame {
    public int height;
    public int stride;
    public byte[] buf;
    public int format;
    public EGLContext eglContext14 = null;
    public int textureID;
    public float[] transform = new float[16];
    public int rotation;
    public long timeStamp;

    public VideoFrame() {
        Matrix.setIdentityM(transform, 0);
        rotation = 0;
    }
}
