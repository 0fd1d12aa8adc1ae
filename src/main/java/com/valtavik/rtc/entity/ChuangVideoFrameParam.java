package com.valtavik.rtc.entity;

import com.valtavik.rtc.enums.ChuangStreamRotation;
import com.valtavik.rtc.enums.ChuangVideoPixelFormat;

/**
 * @description 视频帧参数
 */

public class ChuangVideoFrameParam {
    /**
     * 视频帧像素格式
     */
    public ChuangVideoPixelFormat videoPixelFormat;
    /**
     * 视频帧宽
     */
    public int width;
    /**
     * 视频帧高
     */
    public int height;
    /**
     * 视频帧旋转角度
     */
    public ChuangStreamRotation rotation;
}
