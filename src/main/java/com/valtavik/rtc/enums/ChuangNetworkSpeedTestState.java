/*
 * Reports whether a network speed test completed, did not complete, or was unavailable, as codes 1
 * to 3, with getNetworkSpeedTestState converting a received code back to a constant.
 */
package com.valtavik.rtc.enums;

/**
 * 网络速度测试状态
 */
public enum ChuangNetworkSpeedTestState {

    /**
     * 测试完成
     */
    COMPLETE(1),

    /**
     * 测试未完成
     */
    INCOMPLETE(2),

    /**
     * 测试不可用
     */
    UNAVAILABLE(3);

    private int value;

    ChuangNetworkSpeedTestState(int value) {
        this.value = value;
    }

    public final int value(){
        return value;
    }

    public static ChuangNetworkSpeedTestState getNetworkSpeedTestState(int value){
        try {
            if(COMPLETE.value == value)
                return COMPLETE;
            else if(INCOMPLETE.value == value)
                return INCOMPLETE;
            else if(UNAVAILABLE.value == value)
                return UNAVAILABLE;
            // Codes start at 1, so 0 is not a valid state and ends up here as null.
            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
