/*
 * Maps the app's portrait and landscape orientation to integer codes 0 and 1 and back, with
 * value() giving a constant's code and getAppOrientation reversing it.
 */
package com.valtavik.rtc.enums;

/**
 * App 方向
 */
public enum ChuangAppOrientation {

    /**
     * 纵向
     */
    PROTRAIT(0),

    /**
     * 横向
     */
    LANDSCAPE(1);

    private int value;

    ChuangAppOrientation(int value) {
        this.value = value;
    }

    public final int value(){
        return value;
    }

    /**
     * Any code other than 0 or 1 yields null, not an exception, so check the result before using
     * it.
     */
    public static ChuangAppOrientation getAppOrientation(int value){
        try {
            if(PROTRAIT.value == value){
                return PROTRAIT;
            } else if(LANDSCAPE.value == value){
                return LANDSCAPE;
            }
            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
