/*
 * Contract for a video decoder: initDecoder prepares it from PendingFrameData, frames arrive
 * either as a buffer slice with metadata or as an EncodedFrame, and the remaining methods manage
 * its lifecycle.
 */
package com.valtavik.rtc.livevideo.video.codec;

import com.valtavik.rtc.livevideo.video.EncodedFrame;

import java.nio.ByteBuffer;

interface VideoDecoder {
    void start();

    void stopDecoder();

    boolean initDecoder(PendingFrameData frameData);

    void reset();

    void release();

    boolean decodeFrame(ByteBuffer frameBuffer, int offset, int length, boolean keyFrame, int frameType, long pts, int width, int height);

    int decodeFrameInternal(EncodedFrame frame);
}
