/*
 * Int codes for the view class used for rendering: SurfaceView is 0, TextureView is 1, and unknown
 * is -1.
 */
package com.valtavik.rtc.livevideo.constants;

// 视频渲染视图类型
public class VideoRenderViewType {
    public final static int SURFACE_VIEW = 0;
    public final static int TEXTURE_VIEW = 1;
    public final static int UNKNOWN = -1;
}
