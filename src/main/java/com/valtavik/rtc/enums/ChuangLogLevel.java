/*
 * Orders log severity from verbose to error as codes 0 through 4, with 255 meaning no output at
 * all; value() gives a level's code and getLogLevel maps a code back.
 */
package com.valtavik.rtc.enums;

/**
 * Log 输出的严重级别
 */
public enum ChuangLogLevel {

    /**
     * Verbose
     */
    LEVEL_VERBOSE(0),

    /**
     * Debug
     */
    LEVEL_DEBUG(1),


    /**
     * 一般信息
     */
    LEVEL_INFO(2),


    /**
     * Warning
     */
    LEVEL_WARN(3),


    /**
     * Error
     */
    LEVEL_ERROR(4),

    /**
     * None - 不输出任何 Log
     */
    LEVEL_NONE(255);


    private int value;

    ChuangLogLevel(int value) {
        this.value = value;
    }

    public final int value(){
        return value;
    }

    /**
     * Checks codes from lowest to highest; because all six codes are distinct, the order of the
     * checks does not change the result.
     */
    public static ChuangLogLevel getLogLevel(int value){
        try {
            if(LEVEL_VERBOSE.value == value){
                return LEVEL_VERBOSE;
            }else if(LEVEL_DEBUG.value == value){
                return LEVEL_DEBUG;
            }else if(LEVEL_INFO.value == value){
                return LEVEL_INFO;
            }else if(LEVEL_WARN.value == value){
                return LEVEL_WARN;
            }else if(LEVEL_ERROR.value == value){
                return LEVEL_ERROR;
            }else if(LEVEL_NONE.value == value){
                // Reached only for exactly 255; codes 5 to 254 and any negative code match no
                // branch and return null.
                return LEVEL_NONE;
            }
            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
