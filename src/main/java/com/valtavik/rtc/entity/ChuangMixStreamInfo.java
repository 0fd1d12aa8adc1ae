package com.valtavik.rtc.entity;

import android.graphics.Rect;

import com.valtavik.rtc.enums.ChuangStreamRotation;
import com.valtavik.rtc.enums.ChuangVideoRenderMode;

/**
 * @description Multi-stream mixing information
 */

public class ChuangMixStreamInfo {
    /**
     * Id of the stream to be mixed
     */
    public String streamId;
    /**
     * Render mode of the source stream
     */
    public ChuangVideoRenderMode renderMode = ChuangVideoRenderMode.SCALE_TO_FILL;

    /**
     * Rotation of the source stream
     */
    public ChuangStreamRotation rotation = ChuangStreamRotation.ROTATION_0;
    /**
     * Cropping rectangle in the source stream
     */
    public Rect srcRect;
    /**
     * Target rectangle in the mixed stream
     */
    public Rect dstRect;
    /**
     *  Z-order layer of the source stream in the mixed stream
     */
    public int zlevel;
    /**
     * Width corresponding to the rectangular frame
     */
    public int width;
    /**
     * The height corresponding to the rectangular frame
     */
    public int height;
}
