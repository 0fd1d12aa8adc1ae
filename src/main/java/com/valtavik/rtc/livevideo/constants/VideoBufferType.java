/*
 * Int codes for how a video buffer is held: raw bytes in a ByteBuffer or an array, encoded data,
 * or an EGL texture or surface texture, with 0 for unknown.
 */
package com.valtavik.rtc.livevideo.constants;

/**
 * 视频buffer类型
 */
public class VideoBufferType {
    public static final int VIDEO_BUFFER_TYPE_UNKNOWN = 0;                  // 未知类型
    public static final int VIDEO_BUFFER_TYPE_RAW_DATA_BYTEBUFFER = 1;     // 原始数据(java ByteBuffer类型)
    public static final int VIDEO_BUFFER_TYPE_RAW_DATA_BYTEARRAY = 2;       // 原始数据(字节数组类型)
    public static final int VIDEO_BUFFER_TYPE_ENCODED_DATA = 3;             // 编码后数据
    public static final int VIDEO_BUFFER_TYPE_GL_TEXTURE = 4;               // EGL的纹理
    public static final int VIDEO_BUFFER_TYPE_SURFACE_TEXTURE = 5;          // EGL的surface纹理
}
