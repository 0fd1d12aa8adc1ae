/*
 * Callbacks receive video frames in three forms: local and remote raw planes as a ByteBuffer array
 * with per-plane sizes, remote encoded buffers with a timestamp, and local textures with a
 * transform matrix. The remote callbacks carry a streamId.
 */
package com.valtavik.rtc;

import com.valtavik.rtc.entity.ChuangVideoEncodedFrameParam;
import com.valtavik.rtc.entity.ChuangVideoFrameParam;

import java.nio.ByteBuffer;

public interface IChuangCustomVideoRenderHandler {

    void onLocalVideoFrameRawData(ByteBuffer[] data, int[] videoSizes, ChuangVideoFrameParam videoInfo);

    void onRemoteVideoFrameRawData(String streamId, ByteBuffer[] data, int[] videoSizes, ChuangVideoFrameParam videoInfo);

    void onRemoteVideoFrameEncodedData(String streamId, ByteBuffer buffer, int size, ChuangVideoEncodedFrameParam videoInfo, long ts);

    void onLocalVideoFrameTextureData(int textureId, int w, int h, int textureType, int rotation, float[] transformMatrix, long timestamp);
}
