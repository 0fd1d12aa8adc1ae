/*
 * Gives why a stream was removed, normal end 0, bad network 1 or removal by the server 2, and maps
 * received codes back to these reasons via getRemoveReason.
 */
package com.valtavik.rtc.enums;

/**
 * 流删除原因
 */
public enum ChuangStreamRemoveReason {

    /**
     * 用户发布完成
     */
    NORMAL(0),

    /**
     * 网络原因
     */
    BAD_NETWORK(1),

    /**
     * 后台删除
     */
    BANNED_BY_SERVER(2);

    private int value;

    ChuangStreamRemoveReason(int value) {
        this.value = value;
    }

    public final int value(){
        return this.value;
    }

    /**
     * Any code above 2 or below 0 yields null, so an unrecognised reason needs its own handling.
     */
    public static ChuangStreamRemoveReason getRemoveReason(int value){
        try {
            if (NORMAL.value == value)
                return NORMAL;
            else if (BAD_NETWORK.value == value)
                return BAD_NETWORK;
            else if (BANNED_BY_SERVER.value == value)
                return BANNED_BY_SERVER;
            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
