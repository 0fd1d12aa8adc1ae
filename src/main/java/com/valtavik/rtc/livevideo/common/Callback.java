package com.valtavik.rtc.livevideo.common;

/**
 * 回调接口
 */
public interface Callback
{
    /**
     * 执行回调
     */
    void execute();
}
