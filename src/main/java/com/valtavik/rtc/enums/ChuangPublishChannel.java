/*
 * Identifies the main and auxiliary publishing channels by codes 0 and 1, converting in both
 * directions with value() and getPublishChannel.
 */
package com.valtavik.rtc.enums;

/**
 * 推流通道
 */
public enum ChuangPublishChannel {

    /**
     * 主流
     */
    MAIN(0),

    /**
     * 辅流
     */
    AUX(1);

    private int value;

    ChuangPublishChannel(int value) {
        this.value = value;
    }

    public final int value(){
        return this.value;
    }

    /**
     * Unknown codes, e.g. 2, give null instead of an exception.
     */
    public static ChuangPublishChannel getPublishChannel(int value){
        try {
            if (MAIN.value == value)
                return MAIN;
            else if (AUX.value == value)
                return AUX;

            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
