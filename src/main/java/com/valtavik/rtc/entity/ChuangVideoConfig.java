/*
 * Describes a video stream's capture and encode size, frame rate, bitrate and fill mode, filled
 * from a preset at construction. Every preset sets capture and encode to the same portrait size
 * with 15 fps, and the no-argument constructor uses the 360p preset. The fields stay public and
 * can be changed after construction, and clone returns a shallow copy.
 */
package com.valtavik.rtc.entity;

import com.valtavik.rtc.enums.ChuangVideoConfigPreset;
import com.valtavik.rtc.enums.ChuangVideoRenderMode;

/**
 * @description 视频流配置
 */
public class ChuangVideoConfig implements Cloneable {
    /**
     * Video capture width
     */
    public int captureWidth;

    /**
     * Video capture height
     */
    public int captureHeight;

    /**
     * Encoding video width
     */
    public int encodeWidth;

    /**
     * Encoding video height
     */
    public int encodeHeight;

    /**
     * Video frame rate
     */
    public int fps;

    /**
     *  Video code rate
     */
    public int bitrateKbps;

    /**
     * Video fill mode
     */
    public ChuangVideoRenderMode videoRenderMode = ChuangVideoRenderMode.ASPECT_FILL;

    public ChuangVideoConfig() {
        // Defaults come from the preset constructor, so the 360p values live in a single place.
        this(ChuangVideoConfigPreset.PRESET_360P);
    }

    public ChuangVideoConfig(ChuangVideoConfigPreset videoConfigPreset) {
        // A null preset throws NullPointerException, because switching on an enum reads its
        // ordinal. Any constant without its own case falls to the default branch, which matches
        // 360p.
        switch (videoConfigPreset) {
            case PRESET_180P:
                // Width is the short side, and every preset keeps 9:16, e.g. 180 x 320.
                captureWidth = 180;
                captureHeight = 320;
                encodeWidth = 180;
                encodeHeight = 320;
                bitrateKbps = 300;
                fps = 15;
                break;
            case PRESET_270P:
                captureWidth = 270;
                captureHeight = 480;
                encodeWidth = 270;
                encodeHeight = 480;
                bitrateKbps = 400;
                fps = 15;
                break;
            case PRESET_360P:
                captureWidth = 360;
                captureHeight = 640;
                encodeWidth = 360;
                encodeHeight = 640;
                bitrateKbps = 600;
                fps = 15;
                break;
            case PRESET_540P:
                captureWidth = 540;
                captureHeight = 960;
                encodeWidth = 540;
                encodeHeight = 960;
                bitrateKbps = 1200;
                fps = 15;
                break;
            case PRESET_720P:
                captureWidth = 720;
                captureHeight = 1280;
                encodeWidth = 720;
                encodeHeight = 1280;
                bitrateKbps = 1500;
                fps = 15;
                break;
            case PRESET_1080P:
                captureWidth = 1080;
                captureHeight = 1920;
                encodeWidth = 1080;
                encodeHeight = 1920;
                bitrateKbps = 3000;
                fps = 15;
                break;
            default:
                captureWidth = 360;
                captureHeight = 640;
                encodeWidth = 360;
                encodeHeight = 640;
                bitrateKbps = 600;
                fps = 15;
                break;
        }
    }

    @Override
    public Object clone() {
        try {
            // Because the class implements Cloneable, Object.clone copies each field. The enum
            // field shares the same constant, which is fine since enum values are single
            // instances.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
