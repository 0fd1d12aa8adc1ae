package com.valtavik.rtc.livevideo.constants;

/**
 * These values and their meanings match VideoFillMode, so keep the two classes in step.
 */
public class VideoRenderFillMode {

    /**
     * 视频按原始比例填充视图。有可能有部分被截取，但界面不会有黑边。
     * Video fills the entire view while maintaining their aspect ratio. A portion of the video frame, however, may be cropped.
     */
    public static final int SCALE_ASPECT_FILL = 0;


    /**
     * 视频按原始比例填充视图。界面不会被截取，但有可能会出现黑边。
     * Video fits the view while maintaining their aspect ratio. The video maybe letter boxed.
     *
     */
    public static final int SCALE_ASPECT_FIT = 1;

    /**
     * 视频填充整个视图，无黑边。但有可能画面被拉伸
     * Video fills the entire view. The video may be stretched.
     */
    public static final int SCALE_TO_FILL = 2;

}
