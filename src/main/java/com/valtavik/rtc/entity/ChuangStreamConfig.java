package com.valtavik.rtc.entity;

import com.valtavik.rtc.enums.ChuangStreamMode;

/**
 * @description Stream type information
 */

public class ChuangStreamConfig {
    /**
     *  Stream name
     */
    public String streamId;
    /**
     *  Push stream address
     */
    public String rtmpAddress;
    /**
     * Push stream mode
     */
    public ChuangStreamMode streamMode;
}
