/*
 * Int codes, 0 to 2, for scaling video into a view, trading cropping against black borders and
 * stretching; the values match VideoRenderFillMode.
 */
package com.valtavik.rtc.livevideo.constants;

public class VideoFillMode {

    /**
     * 视频按原始比例填充视图。有可能有部分被截取，但界面不会有黑边。
     */
    public static final int SCALE_ASPECT_FILL = 0;

    /**
     * 视频按原始比例填充视图。界面不会被截取，但有可能会出现黑边
     */
    public static final int SCALE_ASPECT_FIT = 1;

    /**
     * 视频填充整个视图，无黑边。但有可能画面被拉伸
     */
    public static final int SCALE_TO_FILL = 2;

}
