package com.valtavik.rtc.livevideo.liveroom.mixstream;

/**
 * Image null by default. isValid treats null or empty as no watermark.
 */
public class LiveVideoStreamMixWatermark {
    //水印图地址
    public String image;
    //水印距离左边
    public int left;
    //距离上方
    public int top;
    //距离右边
    public int right;
    //距离下方
    public int bottom;
}
