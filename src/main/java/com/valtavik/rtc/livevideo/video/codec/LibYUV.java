/*
 * Declares JNI conversions between planar I420, semi-planar NV12 and NV21, and packed
 * four-byte-per-pixel RGBA-family layouts. Only the signatures live in Java, so the native library
 * implementing them has to be loaded before the first call, or the JVM throws
 * UnsatisfiedLinkError. Each method returns the native int result unchanged. In I420 each chroma
 * plane is half the width and height of luma, e.g. 640x480 needs 307200 bytes of Y and 76800 each
 * of U and V.
 */
package com.valtavik.rtc.livevideo.video.codec;

import java.nio.ByteBuffer;

/**
 * Native color space conversion routines.
 */
public class LibYUV {
    /**
     * Copies three source planes into three destination planes; source strides are given per
     * plane, while the destination gives only the luma row stride yDestStride.
     */
    public static native int fillYUVBufferFromImageI420(ByteBuffer yBufSrc, ByteBuffer uBufSrc,
                                                        ByteBuffer vBufSrc, ByteBuffer yBufDest, ByteBuffer uBufDest, ByteBuffer vBufDest,
                                                        int yPixelStride, int uStride, int vStride, int yDestStride, int width, int height);

    public static native int fillYUVBufferFromImageBuffer2(ByteBuffer yBufSrc, ByteBuffer uBufSrc,
                                                      ByteBuffer vBufSrc, ByteBuffer yBufDest, ByteBuffer uBufDest, ByteBuffer vBufDest,
                                                      int yPixelStride, int uStride, int vStride, int yDestStride, int width, int height);

    /**
     * NV21 stores chroma as one interleaved VU plane, so there are two destinations, and separate
     * U and V pixel strides let sources with a chroma pixel stride of 1 (planar) or 2
     * (interleaved) be read.
     */
    public static native int fillNV21BufferFromImageI420(ByteBuffer yBufSrc, ByteBuffer uBufSrc,
                                                         ByteBuffer vBufSrc, ByteBuffer yBufDest, ByteBuffer vuBufDest, int yPixelStride,
                                                         int uPixelStride, int vPixelStride, int width, int height, int yBufDestStride);


    /**
     * Writes packed four-byte pixels; rgbaBufDestStride is the destination row length in bytes, at
     * least 2560 for width 640.
     */
    public static native int fillRGBABufferFromImageI420(ByteBuffer yBufSrc, ByteBuffer uBufSrc,
                                                            ByteBuffer vBufSrc, ByteBuffer rgbaBufDest,
                                                            int yPixelStride, int uPixelStride, int vPixelStride, int width, int height, int rgbaBufDestStride);

    public static native int fillABGRBufferFromImageI420(ByteBuffer yBufSrc, ByteBuffer uBufSrc,
                                                            ByteBuffer vBufSrc, ByteBuffer rgbaBufDest,
                                                            int yPixelStride, int uPixelStride, int vPixelStride, int width, int height, int rgbaBufDestStride);

    /**
     * NV12 holds U then V interleaved in srcUV; srcPixelStrideUV gives the byte step between
     * chroma samples, typically 2.
     */
    public static native int fillABGRBufferFromImageNV12(ByteBuffer srcY, ByteBuffer srcUV,
                                                         ByteBuffer dstABGR,
                                                         int width, int height,
                                                         int srcStride, int srcStrideUV,
                                                         int srcPixelStrideUV,
                                                         int dstStride);

    public static native int fillBGRABufferFromImageI420(ByteBuffer yBufSrc, ByteBuffer uBufSrc,
                                                            ByteBuffer vBufSrc, ByteBuffer rgbaBufDest,
                                                            int yPixelStride, int uPixelStride, int vPixelStride, int width, int height, int rgbaBufDestStride);

    /**
     * Reverse direction, packed BGRA into I420; a single dstUEStride parameter serves the chroma
     * destinations.
     */
    public static native int fillBGRABufferToImageI420(ByteBuffer srcRgba,
                                                       ByteBuffer dstYBuf,
                                                       ByteBuffer dstUBuf,
                                                       ByteBuffer dstVBuf,
                                                       int width,
                                                       int height,
                                                       int srcStride,
                                                       int dstYStride,
                                                       int dstUEStride);

    /**
     * NV21 source chroma is interleaved V then U; only the luma destination stride is passed.
     */
    public static native int fillNV21BufferToImageI420(ByteBuffer srcYBuf,
                                                       ByteBuffer srUVBuf,
                                                       ByteBuffer dstYBuf,
                                                       ByteBuffer dstUBuf,
                                                       ByteBuffer dstVBuf,
                                                       int width,
                                                       int height,
                                                       int srcStrideY,
                                                       int srcStrideUV,
                                                       int dstStrideY);

    /**
     * Same signature as the NV21 variant; the only difference in input is the chroma order, U then
     * V, in the interleaved plane.
     */
    public static native int fillNV12BufferToImageI420(ByteBuffer srcYBuf,
                                                       ByteBuffer srUVBuf,
                                                       ByteBuffer dstYBuf,
                                                       ByteBuffer dstUBuf,
                                                       ByteBuffer dstVBuf,
                                                       int width,
                                                       int height,
                                                       int srcStrideY,
                                                       int srcStrideUV,
                                                       int dstStrideY);
}
