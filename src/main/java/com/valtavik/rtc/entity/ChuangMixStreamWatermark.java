package com.valtavik.rtc.entity;

/**
 * @description Mixed flow watermark
 */

public class ChuangMixStreamWatermark {
    /**
     * Watermark address
     */
    public String image;


    /**
     * Left edge of the watermark
     */
    public int left;

    /**
     * Top edge of the watermark
     */
    public int top;

    /**
     * Right edge of the watermark
     */
    public int right;

    /**
     * Bottom edge of the watermark
     */
    public int bottom;

}
