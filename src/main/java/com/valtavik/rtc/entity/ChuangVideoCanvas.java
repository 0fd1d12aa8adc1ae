package com.valtavik.rtc.entity;

import android.view.View;

import com.valtavik.rtc.enums.ChuangVideoMirrorMode;
import com.valtavik.rtc.enums.ChuangVideoRenderMode;

/**
 * @description 视频画布对象
 */
public class ChuangVideoCanvas {

    /**
     * 渲染视图
     */
    public View view;

    /**
     * 视频填充模式
     */
    public ChuangVideoRenderMode videoRenderMode;

    /**
     * 视频镜像模式
     */
    public ChuangVideoMirrorMode videoMirrorMode;
}
