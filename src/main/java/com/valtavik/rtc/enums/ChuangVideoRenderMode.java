/*
 * Picks how video is scaled into its view, aspect fill 0, aspect fit 1 or scale to fill 2, and
 * converts those codes back to constants.
 */
package com.valtavik.rtc.enums;

/**
 * 视频渲染模式
 */
public enum  ChuangVideoRenderMode {

    ASPECT_FILL(0),
    ASPECT_FIT(1),
    SCALE_TO_FILL(2);

    private int value;

    ChuangVideoRenderMode(int value) {
        this.value = value;
    }

    public final int value(){
        return this.value;
    }

    /**
     * Codes outside 0 to 2 return null, while e.g. 1 returns ASPECT_FIT.
     */
    public static ChuangVideoRenderMode getRenderMode(int value){
        try {
            if (ASPECT_FILL.value == value) {
                return ASPECT_FILL;
            } else if (ASPECT_FIT.value == value){
                return ASPECT_FIT;
            } else if (SCALE_TO_FILL.value == value){
                return SCALE_TO_FILL;
            }

            return null;
        } catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
