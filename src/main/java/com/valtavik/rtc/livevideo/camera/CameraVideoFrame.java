/*
 * A video frame subclass for camera output. Its constructor resets the inherited transform to the
 * 4x4 identity by writing into that array in place, so the array must already hold at least 16
 * floats. The ORIENTATION constants number rotations 0 to 3, with 4 for unknown. The setters are
 * private and write the inherited fields directly.
 */
package com.valtavik.rtc.livevideo.camera;

import android.opengl.EGLContext;
import android.opengl.Matrix;

import com.valtavik.rtc.livevideo.video.VideoFrame;

public final class CameraVideoFrame extends VideoFrame {
    public static int ORIENTATION_0 = 0;
    public static int ORIENTATION_90 = 1;
    public static int ORIENTATION_180 = 2;
    public static int ORIENTATION_270 = 3;
    public static int ORIENTATION_UNKNOWN = 4;

    private void setFormat(int format) {
        this.format = format;
    }

    private void setTimeStamp(long stamp) {
        this.timeStamp = stamp;
    }

    private void setStride(int stride) {
        this.stride = stride;
    }

    private void setHeight(int height) {
        this.height = height;
    }

    private void setEglContext(EGLContext context) {
        this.eglContext14 = context;
    }

    private void setTextureId(int textureID) {
        this.textureID = textureID;
    }

    private void setTransform(float[] mat) {
        this.transform = mat;
    }

    public CameraVideoFrame() {
        Matrix.setIdentityM(this.transform, 0);
    }
}
