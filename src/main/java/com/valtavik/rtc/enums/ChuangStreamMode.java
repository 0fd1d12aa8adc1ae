/*
 * Chooses which media a stream publishes, both, audio only or video only, coded 100, 101 and 102
 * instead of starting from zero.
 */
package com.valtavik.rtc.enums;

/**
 * 流模式
 */
public enum ChuangStreamMode {

    /**
     * 音视频均发布
     */
    NOMAL(100),

    /**
     * 仅发布音频
     */
    ONLY_AUDIO(101),

    /**
     * 仅发布视频
     */
    ONLY_VIDEO(102);

    private int value;

    ChuangStreamMode(int value) {
        this.value = value;
    }

    public final int value(){
        return this.value;
    }

    /**
     * Because the codes start at 100, 0 or 1 match nothing and return null, while e.g. 101 returns
     * ONLY_AUDIO.
     */
    public static ChuangStreamMode getStreamMode(int value){
        try {
            if (NOMAL.value == value)
                return NOMAL;
            else if (ONLY_AUDIO.value == value)
                return ONLY_AUDIO;
            else if (ONLY_VIDEO.value == value)
                return ONLY_VIDEO;

            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
