/*
 * Holds the audio profile chosen for the engine.
 */
package com.valtavik.rtc.entity;

import com.valtavik.rtc.enums.ChuangAudioProfileId;

/**
 * @description Audio configuration information
 */

public class ChuangAudioConfig {
    public ChuangAudioProfileId profileId;
}
