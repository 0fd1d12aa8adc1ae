/*
 * Int codes naming the pixel layout of a video buffer: two OpenGL texture kinds, RGBA, and two YUV
 * 4:2:0 layouts, with 0 for unknown.
 */
package com.valtavik.rtc.livevideo.constants;

/**
 * 视频buffer格式
 */
public class VideoBufferFormat {
    /**
     * Use these with the VideoBufferType codes, which tell how a buffer is held rather than how
     * its pixels are laid out.
     */
    public static final int VIDEO_BUFFER_FORMAT_UNKNOWN = 0;        // 未知
    public static final int VIDEO_BUFFER_FORMAT_TEXTURE_2D = 1;     // OpenGL GL_TEXTURE_2D类型纹理
    public static final int VIDEO_BUFFER_FORMAT_TEXTURE_OES = 2;    // OpenGL GL_TEXTURE_EXTERNAL_OES类型纹理
    public static final int VIDEO_BUFFER_FORMAT_RGBA = 3;           // RGBA数据格式
    public static final int VIDEO_BUFFER_FORMAT_I420 = 4;           // YUV420P 格式(libyuv和webrtc中叫I420，ffmpeg中叫YUV420P)
    public static final int VIDEO_BUFFER_FORMAT_NV21 = 5;           // YUV420SP 格式（libyuv和webrtc中叫NV21，ffmpeg中叫NV21）
}
