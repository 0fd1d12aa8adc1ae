/*
 * Bundles one frame's pixel format, size, timestamp, rotation and stride with texture and EGL
 * context fields, all public and without logic.
 */
package com.valtavik.rtc.entity;

import android.opengl.EGLContext;

/**
 * @description 视频帧信息
 */

public class ChuangVideoFrame {

    /**
     * 像素格式
     */
    public int format;
    /**
     * 高度
     */
    public int height;
    /**
     * 时间戳
     */
    public long timeStamp;
    /**
     * 旋转角度
     */
    public int rotation;
    /**
     * 行跨度
     */
    public int stride;
    public int textureId;
    public EGLContext mEglContext;
    public float[] mTmpMatrix;
}
