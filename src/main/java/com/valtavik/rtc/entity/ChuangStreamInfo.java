/*
 * Carries a stream's id, user id, type, push mode, video size and removal reason as plain public
 * fields, with no logic.
 */
package com.valtavik.rtc.entity;

import com.valtavik.rtc.enums.ChuangStreamMode;
import com.valtavik.rtc.enums.ChuangStreamRemoveReason;
import com.valtavik.rtc.enums.ChuangStreamType;

/**
 * @description Stream information
 */

public class ChuangStreamInfo {
    /**
     * Stream Id
     */
    public String streamId;
    public String userId;
    /**
     * Stream type
     */
    public ChuangStreamType streamType;
    /**
     *  Push stream mode
     */
    public ChuangStreamMode streamMode;
    /**
     * Video width
     */
    public int width;
    /**
     * Video height
     */
    public int height;
    /**
     * Remove reason
     */
    public ChuangStreamRemoveReason removeReason;
}
