package com.valtavik.rtc.enums;

/**
 * 视频配置预设
 */
public enum ChuangVideoConfigPreset {
    PRESET_180P,
    PRESET_270P,
    PRESET_360P,
    PRESET_540P,
    PRESET_720P,
    PRESET_1080P
}
