/*
 * Distinguishes RTC streams, code 0, from MIX streams, code 1, and maps those codes back through
 * getStreamType.
 */
package com.valtavik.rtc.enums;

public enum ChuangStreamType {
    RTC(0),
    MIX(1);


    private int value;

    ChuangStreamType(int value) {
        this.value = value;
    }

    public final int value(){
        return this.value;
    }

    /**
     * Any other code, such as 2 or -1, returns null.
     */
    public static ChuangStreamType getStreamType(int value){
        try {
            if (RTC.value == value)
                return RTC;
            else if (MIX.value == value)
                return MIX;

            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
