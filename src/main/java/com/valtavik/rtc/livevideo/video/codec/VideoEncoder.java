/*
 * Contract for encoders: initCodec, start, push frames, rebuild at a new size with resetEncoder,
 * and release.
 */
package com.valtavik.rtc.livevideo.video.codec;

import com.valtavik.rtc.livevideo.video.VideoFrame;

interface VideoEncoder {
    void start();

    void release();

    boolean pushExternalVideoFrame(VideoFrame videoFrame);

    boolean initCodec();

    boolean resetEncoder(int width, int height);
}
