package com.valtavik.rtc.enums;

/**
 * 网络速度测试类型
 */
public enum ChuangNetworkSpeedTestType {

    /**
     * 上行，Ie.从本地到云端的数据传输
     */
    UP_LINK,

    /**
     * 下行，Ie.从云端到本地的数据传输
     */
    DOWN_LINK
}
