package com.valtavik.rtc.enums;

/**
 * 网络类型; codes are those of LiveVideoRoomJava.getNetworkType().
 */
public enum ChuangNetworkType {

    /**
     * 无网络
     */
    NETWORK_NONE(0),

    /**
     * WIFI
     */
    NETWORK_WIFI(1),

    /**
     * 移动网络
     */
    NETWORK_MOBILE(2),

    /**
     * 以太网
     */
    NETWORK_ETHERNET(3),

    /**
     * 未知网络
     */
    NETWORK_UNKNOWN(4);

    private int value;

    ChuangNetworkType(int value) {
        this.value = value;
    }

    public final int value(){
        return value;
    }

    /**
     * Any code outside 0 to 3 is NETWORK_UNKNOWN.
     */
    public static ChuangNetworkType getNetworkType(int value){
        for (ChuangNetworkType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return NETWORK_UNKNOWN;
    }
}
