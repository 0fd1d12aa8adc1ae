/*
 * Static helpers for encoder output: a fixed placeholder frame, a start-code check on encoded
 * bytes and a builder for a blank RGBA frame.
 */
package com.valtavik.rtc.livevideo.video.codec;

import com.valtavik.rtc.livevideo.common.Logging;

/**
 * Data the encoders put out or push when they have no real frame.
 */
final class EncoderDataUtils {
    private static final String TAG = EncoderDataUtils.class.getSimpleName();

    /**
     * An H.264 access unit delimiter: the placeholder for a frame that the adapted frame rate
     * skips.
     */
    static final byte[] emptyFrameData = {0x00, 0x00, 0x00, 0x01, 0x09, (byte) 0xF0};

    private EncoderDataUtils() {
    }

    /**
     * True when the encoded data starts with an H.264 start code; the fault is logged otherwise.
     */
    static boolean checkEncodedData(byte[] data, int length) {
        // length > 4 makes sure data[3] exists when the three-byte form fails, and data.length >=
        // length rules out a length the array cannot hold. Example: 00 00 01 with length 3 fails
        // on length alone.
        boolean valid = length > 4 && data.length >= length && data[0] == 0 && data[1] == 0
                && (data[2] == 1 || (data[2] == 0 && data[3] == 1));
        if (!valid) {
            Logging.e(TAG, "encoded data of length " + length + " does not start with a start code");
        }
        return valid;
    }

    /**
     * A black opaque RGBA frame of stride x height pixels.
     */
    static byte[] createBlankFrame(int stride, int height) {
        // New bytes are zero, which gives black in R, G and B. The loop sets every fourth byte
        // from index 3, the alpha byte, to fully opaque.
        byte[] frame = new byte[stride * height * 4];
        for (int i = 3; i < frame.length; i += 4) {
            frame[i] = (byte) 0xFF;
        }
        return frame;
    }
}
