package com.valtavik.rtc.livevideo.video;

/**
 * 自定义视频采集数据
 */
public interface ILiveVideoCustomVideoCaptureSource {

    /**
     * 初始化自定义采集
     *
     * @param consumer   数据接收
     * @param streamType 摄像头类型
     * @return true 初始化成功，false：初始化失败
     */
    boolean onInitialize(ILiveVideoCustomVideoCaptureConsumer consumer, int streamType);

    /**
     * 开启采集
     *
     * @param streamType 摄像头类型
     * @return true 采集启动成功，false：采集启动失败
     */
    boolean onStart(int streamType);

    /**
     * 停止采集
     *
     * @param streamType 摄像头类型
     */
    void onStop(int streamType);

    /**
     * 释放采集
     *
     * @param streamType 摄像头类型
     */
    void onDispose(int streamType);

    /**
     * 视频填充格式
     *
     * @return 视频填充格式（裸流或纹理）
     */
    int getVideoBufferType();

    /**
     * 视频编码流控策略回调
     *
     * @param info       流控信息
     * @param streamType 摄像头类型
     */
    void onEncodedDataTrafficControl(VideoTrafficControlInfo info, int streamType);

    /**
     * 请求关键帧回调
     *
     * @param streamType 摄像头类型
     */
    void onRequestKeyFrame(int streamType);
}
