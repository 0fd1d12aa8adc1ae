package com.valtavik.rtc.entity;

import com.valtavik.rtc.enums.ChuangVideoBufferType;

/**
 * @description Custom video acquisition configuration
 */

public class ChuangCustomVideoCaptureConfig {
    /**
     *  Video frame type
     */
    public ChuangVideoBufferType chuangVideoBufferType;
}
