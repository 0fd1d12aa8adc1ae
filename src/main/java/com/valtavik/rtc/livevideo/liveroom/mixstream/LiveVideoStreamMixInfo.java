/*
 * Holds one input stream's place in a mix: ID, size, layer order, crop and target rectangles (both
 * start empty), fill mode and rotation.
 */
package com.valtavik.rtc.livevideo.liveroom.mixstream;

import android.graphics.Rect;

public class LiveVideoStreamMixInfo {
    //StreamID： String类型，流ID
    public String streamID;
    //宽高
    public int width;
    public int height;
    //图层的顺序
    public int zlevel = 0;
    //输入流的画面剪裁参数
    public Rect srcRect = new Rect();
    //输入流的画面在最终合成画面上的位置
    public Rect dstRect = new Rect();
    //输入流画面绘制模式
    public int fillMode = 0;

    public int rotation = 0;
}
