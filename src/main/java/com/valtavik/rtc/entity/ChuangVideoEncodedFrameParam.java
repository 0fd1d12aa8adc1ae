package com.valtavik.rtc.entity;

import com.valtavik.rtc.enums.ChuangStreamRotation;

/**
 * @description Video encoding frame parameters
 */

public class ChuangVideoEncodedFrameParam {
    /**
     * 视频帧旋转角度
     */
    public ChuangStreamRotation rotation = ChuangStreamRotation.ROTATION_0;
    /**
     * 视频帧宽
     */
    public int width;
    /**
     * 视频帧高
     */
    public int height;
    /**
     * 是否为关键帧
     */
    public boolean isKeyframe;
}
