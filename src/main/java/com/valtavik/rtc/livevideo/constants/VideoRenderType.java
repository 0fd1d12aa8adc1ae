package com.valtavik.rtc.livevideo.constants;

/**
 * These are not bit flags: BOTH is 2, while INTERNAL | EXTERNAL is 0 | 1 = 1.
 */
public class VideoRenderType {

    /**
     * 视频帧仅使用SDK内部渲染
     * render video stream use internal
     */
    public static final int VIDEO_RENDER_TYPE_INTERNAL_ONLY = 0;

    /**
     * 视频帧仅通过回调给上层
     * render video stream use external
     */
    public static final int VIDEO_RENDER_TYPE_EXTERNAL_ONLY = 1;

    /**
     * 视频帧即通过回调给上层，也使用SDK内部渲染
     * render video stream use both internal and external
     */
    public static final int VIDEO_RENDER_TYPE_BOTH_INTERNAL_EXTERNAL = 2;

}
