package com.valtavik.rtc.livevideo.video;

import java.nio.ByteBuffer;

/**
 * 渲染视频流
 */
public interface ILiveVideoCustomVideoRender {
    /**
     * 渲染裸数据
     *
     * @param planes   各平面数据
     * @param strides  各平面步长
     * @param frame    帧参数
     * @param streamID 流ID
     */
    void onRenderRawDataByteBuffer(ByteBuffer[] planes, int[] strides, VideoFrameParam frame, String streamID);

    /**
     * 渲染编码数据
     *
     * @param data            编码数据
     * @param dataLen         数据长度
     * @param videoFrameParam 编码帧参数
     * @param timeStampMs     时间戳（毫秒）
     * @param streamID        流ID
     */
    void onRenderEncodedData(ByteBuffer data, int dataLen, VideoEncodedFrameParam videoFrameParam, long timeStampMs, String streamID);

}
