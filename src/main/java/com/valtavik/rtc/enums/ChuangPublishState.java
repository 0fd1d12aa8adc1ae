/*
 * Tracks the state of an outgoing published stream, connecting 0, connected 1 and disconnected 2,
 * with getPublishState turning a code into its constant.
 */
package com.valtavik.rtc.enums;

/**
 * 推流状态
 */
public enum ChuangPublishState {

    /**
     * 开始连接
     */
    PUBLISH_CONNECTING(0),

    /**
     * 已连接
     */
    PUBLISH_CONNECTED(1),

    /**
     * 断开
     */
    PUIBLISH_DISCONNECTED(2);

    private int value;

    ChuangPublishState(int value){
        this.value = value;
    }

    public final int value(){
        return value;
    }

    /**
     * Code 2 returns the constant spelled PUIBLISH_DISCONNECTED, so name-based lookups such as
     * valueOf must use that exact spelling; codes outside 0 to 2 return null.
     */
    public static ChuangPublishState getPublishState(int value){
        try{
            if(PUBLISH_CONNECTING.value == value){
                return PUBLISH_CONNECTING;
            }else if(PUBLISH_CONNECTED.value == value){
                return PUBLISH_CONNECTED;
            }else if(PUIBLISH_DISCONNECTED.value == value){
                return PUIBLISH_DISCONNECTED;
            }
            return null;
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
