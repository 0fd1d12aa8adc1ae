/*
 * Describes the connection state of a played stream, connecting 0, connected 1 and disconnected 2,
 * with value() and getPlayState converting between constant and code.
 */
package com.valtavik.rtc.enums;

/**
 * 流播放状态
 */
public enum ChuangPlayState {

    /**
     * 拨流连接中
     */
    PLAY_CONNECTING(0),

    /**
     * 拨流已连接
     */
    PLAY_CONNECTED(1),

    /**
     * 拨流断开
     */
    PLAY_DISCONNECTED(2);

    private int value;

    ChuangPlayState(int value) {
        this.value = value;
    }

    public final int value(){
        return value;
    }

    /**
     * Returns null for codes outside 0 to 2; a switch on that null result would throw
     * NullPointerException, so test for null first.
     */
    public static ChuangPlayState getPlayState(int value){
        try {
            if(PLAY_CONNECTING.value == value){
                return PLAY_CONNECTING;
            }else if(PLAY_CONNECTED.value == value){
                return PLAY_CONNECTED;
            }else if(PLAY_DISCONNECTED.value == value){
                return PLAY_DISCONNECTED;
            }
            return null;
        }catch (Exception e){
            throw  new RuntimeException("The enumeration cannot be found");
        }
    }


}
