package com.valtavik.rtc.enums;

/**
 * 房间连接状态
 */
public enum ChuangRoomState {

    /**
     * 连接中
     */
    CONNECTING(0),

    /**
     * 已连接
     */
    CONNECTED(1),

    /**
     * 连接断开
     */
    DISCONNECTED(2);

    private int value;

    ChuangRoomState(int value) {
        this.value = value;
    }

    public final int value(){
        return value;
    }
}
