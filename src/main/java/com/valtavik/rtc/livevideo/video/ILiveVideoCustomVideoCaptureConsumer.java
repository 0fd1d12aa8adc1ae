package com.valtavik.rtc.livevideo.video;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;

/**
 * 加载自定义摄像头数据
 */
public interface ILiveVideoCustomVideoCaptureConsumer {

    /**
     * 发送裸流缓存帧
     *
     * @param buffer                   数据缓冲
     * @param bufferLen                数据长度
     * @param rotation                 旋转角度
     * @param width                    宽度
     * @param height                   高度
     * @param referenceTimeMillisecond 是设定裸数据的参考时间，不能为空
     * @return 发送数据是否成功
     * <p>0: 发送成功</p>
     * <p>非0: 发送失败</p>
     */
    int sendCustomVideoCaptureRawData(ByteBuffer buffer, int bufferLen, int rotation, int width, int height, long referenceTimeMillisecond);

    /**
     * 发送字节缓存帧
     *
     * @param buffer                   数据缓冲
     * @param bufferLen                数据长度
     * @param rotation                 旋转角度
     * @param width                    宽度
     * @param height                   高度
     * @param referenceTimeMillisecond 是设定裸数据的参考时间，不能为空
     * @return 发送数据是否成功
     * <p>0: 发送成功</p>
     * <p>非0: 发送失败</p>
     */
    int sendCustomVideoCaptureRawData(byte[] buffer, int bufferLen, int rotation, int width, int height,
                                      long referenceTimeMillisecond);

    /**
     * 发送纹理数据帧
     *
     * @param textureID                纹理ID
     * @param rotation                 旋转角度
     * @param width                    宽度
     * @param height                   高度
     * @param type                     纹理类型
     * @param transformMatrix          transformMatrix参数，用于对贴图矩阵进行旋转，裁剪等处理
     * @param referenceTimeMillisecond 是设定裸数据的参考时间，不能为空
     * @return 发送数据是否成功
     * <p>0: 发送成功</p>
     * <p>非0: 发送失败</p>
     */
    int sendCustomVideoCaptureTextureData(int textureID, int rotation, int width, int height, int type,
                                          float[] transformMatrix, long referenceTimeMillisecond);

    /**
     * 发送h264/h265编码数据帧
     *
     * @param buffer                   数据缓冲
     * @param buffersize               数据长度
     * @param videoEncodeFrameParam    编码帧参数
     * @param referenceTimeMillisecond 参考时间
     * @return 发送数据是否成功
     * <p>0: 发送成功</p>
     * <p>非0: 发送失败</p>
     */
    int sendCustomVideoCaptureEncodedData(ByteBuffer buffer, int buffersize, VideoEncodedFrameParam videoEncodeFrameParam, long referenceTimeMillisecond);

    /**
     * 获取自定义视频采集纹理
     *
     * @return 纹理对象
     */
    SurfaceTexture getCustomVideoCaptureSurfaceTexture();
}
