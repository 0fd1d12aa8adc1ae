package com.valtavik.rtc.livevideo.constants;

/**
 * 错误码
 */
public class LiveVideoError {

    // 错误范围 10001 - 19999 Live Video基本错误

    /**
     * 引擎没有初始化
     */
    public static final int CHUANG_ENGINE_NOT_INIT = 10001;

    /**
     * appId为null
     */
    public static final int CHUANG_APPID_NULL = 10002;

    /**
     * appId无效
     */
    public static final int CHUANG_APPID_INVALID = 10003;

    /**
     * appKey为null
     */
    public static final int CHUANG_APPKEY_NULL = 10004;

    /**
     * appKey无效
     */
    public static final int CHUANG_APPKEY_INVALID = 10005;

    /**
     * eventHandler为null
     */
    public static final int CHUANG_EVENT_HANDLER_NULL = 10006;

    /**
     * application为null
     */
    public static final int CHUANG_APPLICATION_NULL = 10007;

    /**
     * 无效的参数
     */
    public static final int CHUANG_INVALID_PARAMETERS = 10008;

    /**
     * 角色权限错误
     */
    public static final int CHUANG_ROLE_PERMISSION_ERROR = 10009;


    // 错误范围 11001 - 11999 Live Video login错误

    /**
     * 用户ID为null
     */
    public static final int CHUANG_USERID_NULL = 11001;

    /**
     * 用户ID过长
     */
    public static final int CHUANG_USERID_TOO_LONG = 11002;

    /**
     * 用户ID无效
     */
    public static final int CHUANG_USERID_INVALID = 11003;

    /**
     * 房间ID为null
     */
    public static final int CHUANG_ROOMID_NULL = 11004;

    /**
     * 房间ID过长
     */
    public static final int CHUANG_ROOMID_TOO_LONG = 11005;

    /**
     * 房间ID无效
     */
    public static final int CHUANG_ROOMID_INVALID = 11006;

    /**
     * token鉴权错误
     */
    public static final int CHUANG_TOKEN_AUTH_ERROR = 11007;

    /**
     * token鉴权失败
     */
    public static final int CHUANG_TOKEN_AUTH_FAILED = 11008;

    /**
     * 登陆失败，appId错误
     */
    public static final int CHUANG_LOGIN_FAILED_APPID = 11009;

    /**
     * 登陆失败，该账号被封禁
     */
    public static final int CHUANG_LOGIN_FAILED_BANNED = 11010;

    /**
     * 登陆失败，登陆房间失败
     */
    public static final int CHUANG_LOGIN_FAILED = 11011;

    /**
     * 因为网络不佳，该房间被断开
     */
    public static final int CHUANG_ROOM_DISCONNECTED_BAD_NETWORK = 11012;

    /**
     * 登陆失败，参数错误
     */
    public static final int CHUANG_LOGIN_FAILED_PARAM_ERROR = 11013;

    // 错误范围 12001 - 12999 Live Video Publish和流相关错误

    /**
     * 流ID为null
     */
    public static final int CHUANG_STREAMID_NULL = 12001;

    /**
     * 流ID过长
     */
    public static final int CHUANG_STREAMID_TOO_LONG = 12002;

    /**
     * 流ID无效
     */
    public static final int CHUANG_STREAMID_INVALID = 12003;

    /**
     * rtmp推流地址无效
     */
    public static final int CHUANG_RTMP_ADDRESS_INVALID = 12004;

    /**
     * rtmp推流地址过长
     */
    public static final int CHUANG_RTMP_ADDRESS_TOO_LONG = 12005;

    /**
     * 发布的流消息为null
     */
    public static final int CHUANG_PUBLISH_MESSAGE_NULL = 12006;

    /**
     * 流ID已经存在
     */
    public static final int CHUANG_STREAMID_EXIST = 12007;

    /**
     * 没有登陆
     */
    public static final int CHUANG_NOT_LOGIN = 12008;

    /**
     * 发送消息之前没有发布任何流
     */
    public static final int CHUANG_PUBLISH_MESSAGE_BEFORE_PUBLISH = 12009;

    /**
     * 视频配置有误
     */
    public static final int CHUANG_VIDEO_CONFIG_ERROR = 12010;

    /**
     * 音频配置有误
     */
    public static final int CHUANG_AUDIO_CONFIG_ERROR = 12011;

    /**
     * 推流鉴权失败
     */
    public static final int CHUANG_PUBLISH_STREMID_AUTH_FAILED = 12012;

    /**
     * 因为网络不佳，该流被断开
     */
    public static final int CHUANG_STREAM_DISCONNECTED_BAD_NETWORK = 12013;

    /**
     * rtmp中转连接失败
     */
    public static final int CHUANG_RTMP_TRANSFORM_CONNECT_FAILED = 12014;

    /**
     * 没有麦克风权限
     */
    public static final int CHUANG_NO_MIC_PERMISSION = 12015;

    /**
     * 没有相机权限
     */
    public static final int CHUANG_NO_CAMERA_PERMISSION = 12016;

    /**
     * 采集不到音频数据
     */
    public static final int CHUANG_MIC_CAPTURE_DATA_FAILED = 12017;

    /**
     * 声卡超时
     */
    public static final int CHUANG_SOUNDCARD_TIMEOUT = 12018;

    /**
     * 摄像头启动失败
     */
    public static final int CHUANG_CAMERA_INIT_FAILED = 12019;

    /**
     * 麦克风启动失败
     */
    public static final int CHUANG_MIC_INIT_FAILED = 12020;

    /**
     * canvas为null
     */
    public static final int CHUANG_CANVAS_NULL = 12021;

    /**
     * 自定义采集视频配置有问题
     */
    public static final int CHUANG_CUSTOM_VIDEO_CONFIG_ERROR = 12022;

    /**
     * 自定义采集模式下调用的API有问题
     */
    public static final int CHUANG_CUSTOM_VIDEO_CAPTURE_CALLED_ERROR = 12023;

    /**
     * 推流通道错误
     */
    public static final int CHUANG_PUBLISH_CHANNEL_ERROR = 12024;

    // 错误范围 13001 - 13999 Live Video mixStream混流错误

    /**
     * 混流的推流地址有问题
     */
    public static final int CHUANG_MIX_STREAM_ADDRESS_INVALID = 13001;

    /**
     * 混流的流ID过长
     */
    public static final int CHUANG_MIX_STREAMID_TOO_LONG = 13002;

    /**
     * 混流的流数量过多
     */
    public static final int CHUANG_MIX_STREAM_TOO_MUCH = 13003;

    /**
     * 在发布流之前调用混流
     */
    public static final int CHUANG_MIX_STREAM_BEFORE_PUBLISH = 13004;

    /**
     * 混流配置有误
     */
    public static final int CHUANG_MIX_STREAM_CONFIG_ERROR = 13005;

    /**
     * 混流分辨率不支持
     */
    public static final int CHUANG_MIX_STREAM_RESOLUTION_NO_SUPPORTED = 13006;

    /**
     * 混流接口参数有误
     */
    public static final int CHUANG_MIX_STREAM_PARAMETER_INVALID = 13007;

    // 错误范围 14001 - 14999 Live Video Network SpeedTest 错误

    /**
     * 调用测速接口之前没有登录
     */
    public static final int CHUANG_SPEED_TEST_BEFORE_LOGIN = 14001;

    /**
     * 测速接口参数有误
     */
    public static final int CHUANG_SPEED_TEST_PARAMETERS_INVALID = 14002;

    /**
     * 测速连接测速服务器超时
     */
    public static final int CHUANG_SPEED_TEST_CONNECT_TIMEOUT = 14003;

}
