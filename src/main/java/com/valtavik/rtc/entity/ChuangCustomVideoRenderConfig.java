package com.valtavik.rtc.entity;

import com.valtavik.rtc.enums.ChuangVideoBufferType;
import com.valtavik.rtc.enums.ChuangVideoPixelFormat;

/**
 * @description Custom video rendering configuration
 */

public class ChuangCustomVideoRenderConfig {
    /**
     * The frame type passed to the developer
     */
    public ChuangVideoBufferType videoBufferType;
    /**
     * Pixel format
     */
    public ChuangVideoPixelFormat format;
    /**
     * Whether the engine also renders internally
     */
    public boolean enableEngineRender;
}
