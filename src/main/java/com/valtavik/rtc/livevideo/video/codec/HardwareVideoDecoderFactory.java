/*
 * Always builds the synchronous decoder, passing every argument, renderConfig included, straight
 * to HardwareVideoDecoderSync, so callers only see the base type.
 */
package com.valtavik.rtc.livevideo.video.codec;

import com.valtavik.rtc.livevideo.config.LiveVideoRenderConfig;

public class HardwareVideoDecoderFactory {

    private static final String TAG = HardwareVideoDecoderFactory.class.getSimpleName();

    public static BaseHardwareVideoDecoderImpl createHardwareVideoDecoder(Object renderView, int fillMode, int renderMode, String streamID, int fps, LiveVideoRenderConfig renderConfig) {
        return new HardwareVideoDecoderSync(renderView, fillMode, renderMode, streamID, fps, renderConfig);
    }
}
