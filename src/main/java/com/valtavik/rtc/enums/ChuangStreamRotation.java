/*
 * Expresses clockwise stream rotation as a count of quarter turns from 0 to 3, converted both ways
 * by value() and getStreamRotation.
 */
package com.valtavik.rtc.enums;

/**
 * 流旋转角度
 */
public enum ChuangStreamRotation {

    /**
     * 不旋转
     */
    ROTATION_0(0),

    /**
     * 顺时针旋转90度
     */
    ROTATION_90(1),

    /**
     * 顺时针旋转180度
     */
    ROTATION_180(2),

    /**
     * 顺时针旋转270度
     */
    ROTATION_270(3);

    private int value;

    ChuangStreamRotation(int value) {
        this.value = value;
    }

    public final int value(){
        return this.value;
    }

    /**
     * The argument is a quarter-turn count, not degrees: degrees equal value times 90, so 2 gives
     * ROTATION_180 while 90 or 180 return null.
     */
    public static ChuangStreamRotation getStreamRotation(int value){
        try {
            if (ROTATION_0.value == value)
                return ROTATION_0;
            else if (ROTATION_90.value == value)
                return ROTATION_90;
            else if (ROTATION_180.value == value)
                return ROTATION_180;
            else if (ROTATION_270.value == value)
                return ROTATION_270;
            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
