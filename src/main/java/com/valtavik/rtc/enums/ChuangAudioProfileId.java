/*
 * Numbers five audio profiles from 0 through 4 so they can travel as plain integers; value() reads
 * a constant's code and getAudioProfileId turns a code back into its constant.
 */
package com.valtavik.rtc.enums;

public enum ChuangAudioProfileId {

    /**
     * 默认，音质低音量大
     */
    DEFAULT(0),

    /**
     * 通信模式，音质低音量小
     */
    COMMUNICATE_STANDARD(1),

    /**
     * 通信模式，音质高音量小
     */
    COMMUNICATE_HIGH_QUALITY(2),

    MUSIC_HIGH_QUALITY(3),

    MUSIC_STANDARD(4);

    /**
     * Set only by the constructor, so each constant keeps the code it was declared with.
     */
    private int value;

    ChuangAudioProfileId(int value) {
        this.value = value;
    }

    public final int value(){
        return this.value;
    }

    /**
     * Returns null for any code no constant carries.
     */
    public static ChuangAudioProfileId getAudioProfileId(int value){
        // Codes are compared in declaration order, and since all five are distinct at most one
        // branch matches; e.g. 3 returns MUSIC_HIGH_QUALITY, while 5 falls through every branch.
        try {
            if (DEFAULT.value == value)
                return DEFAULT;
            else if (COMMUNICATE_STANDARD.value == value)
                return COMMUNICATE_STANDARD;
            else if (COMMUNICATE_HIGH_QUALITY.value == value)
                return COMMUNICATE_HIGH_QUALITY;
            else if (MUSIC_HIGH_QUALITY.value == value)
                return MUSIC_HIGH_QUALITY;
            else if (MUSIC_STANDARD.value == value){
                return MUSIC_STANDARD;
            }
            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
