/*
 * Wraps a native image converter: the constructor creates a native handle for one
 * source/destination format pair, convert passes that handle with both buffers and sizes to native
 * code, and finalize frees it when the object is collected.
 */
package com.valtavik.rtc.livevideo.video;

import java.nio.ByteBuffer;

public class ImageConverter {
    public final static int FORMAT_1 = 1;
    public final static int FORMAT_11 = 11;

    private long nativeConverter;

    private ImageConverter(int srcFormat, int dstFormat) {
        nativeConverter = createImageConverterNative(srcFormat, dstFormat);
    }

    private int convert(ByteBuffer src, int srcWidth, int srcHeight, ByteBuffer dst, int dstWidth, int dstHeight) {
        return convertNative(nativeConverter, src, srcWidth, srcHeight, dst, dstWidth, dstHeight);
    }

    @Override
    protected void finalize() {
        // Runs only at garbage collection, so the native converter lives until then.
        deleteImageConverterNative(nativeConverter);
    }

    public native long createImageConverterNative(int srcFormat, int dstFormat);

    public native int convertNative(long convertHandle, ByteBuffer src, int srcWidth, int srcHeight,
                                    ByteBuffer dst, int dstWidth, int dstHeight);

    public native void deleteImageConverterNative(long convertHandle);
}
