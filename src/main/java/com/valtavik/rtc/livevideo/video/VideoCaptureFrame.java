/*
 * One captured frame, described either by a byte buffer or, when useTexture is set, by a GL
 * context, texture ID and 4x4 transform that starts as identity.
 */
package com.valtavik.rtc.livevideo.video;

import android.opengl.EGLContext;
import android.opengl.Matrix;

import java.nio.ByteBuffer;

/**
 * 视频采集 buffer
 */
public class VideoCaptureFrame {
    public int format;
    public int width;
    public int height;
    public int dataLength;
    public ByteBuffer dataBuffer;
    public int rotation;
    public boolean useTexture = false;
    public EGLContext eglContext = null;
    public int textureID;
    public float[] matrix = new float[16];
    public long referenceTimeMillisecond;

    public VideoCaptureFrame() {
        Matrix.setIdentityM(matrix, 0);
    }
}
