/*
 * Defines the integer result codes, with 0 for success and failures grouped by leading digits.
 * 10xxx covers engine setup, app credentials, arguments, role and call order, and 11xxx covers
 * user and room ids, token checks and login. 12xxx covers stream ids, relay addresses, publishing,
 * devices, capture, snapshots and encoders, 13xxx covers stream mixing, and 14xxx covers network
 * speed tests. Some codes mark events rather than failures, such as 11014, 12025 and 12026 for
 * reconnection.
 */
package com.valtavik.rtc.constants;

/**
 * Every member is a public static final int initialized with a literal, so Java inlines these
 * values into the code that uses them. Changing a value therefore takes effect only in callers
 * that are rebuilt. Because the codes are plain ints rather than an enum, nothing restricts a
 * parameter to these values, and callers compare results against them by value.
 */
public class ChuangLiveVideoError {

    /**
     * 成功 0
     */
    public static final int CHUANG_SUCCESS = 0;


    /**
     * 引擎未初始化 10001
     */
    public static final int CHUANG_ENGINE_NOT_INIT = 10001;

    /**
     * appid为空 10002
     */
    public static final int CHUANG_APPID_NULL = 10002;

    /**
     * App ID非法 10003
     */
    public static final int CHUANG_APPID_INVALID = 10003;

    /**
     * appkey为空 10004
     */
    public static final int CHUANG_APPKEY_NULL = 10004;

    /**
     * appkey非法 10005
     */
    public static final int CHUANG_APPKEY_INVALID = 10005;

    /**
     * 事件处理器为空 10006
     */
    public static final int CHUANG_EVENT_HANDLER_NULL = 10006;

    /**
     * Application为空 10007
     */
    public static final int CHUANG_APPLICATION_NULL = 10007;

    /**
     * 非法参数 10008
     */
    public static final int CHUANG_INVALID_PARAMETERS = 10008;

    /**
     * 角色权限错误 当前角色权限不支持此操作 10009
     */
    public static final int CHUANG_ROLE_PERMISSION_ERROR = 10009;

    /**
     * 当前操作与内部状态不符，请检查调用顺序 10010
     */
    public static final int CHUANG_INTERNAL_STATE_ERROR = 10010;




    /**
     * userid为空 11001
     */
    public static final int CHUANG_USERID_NULL = 11001;

    /**
     * userid过长 11002
     */
    public static final int CHUANG_USERID_TOO_LONG = 11002;

    /**
     * userid非法 11003
     */
    public static final int CHUANG_USERID_INVALID = 11003;

    /**
     * roomid为空 11004
     */
    public static final int CHUANG_ROOMID_NULL = 11004;

    /**
     * roomid过长 11005
     */
    public static final int CHUANG_ROOMID_TOO_LONG = 11005;

    /**
     * roomid非法 11006
     */
    public static final int CHUANG_ROOMID_INVALID = 11006;

    /**
     * token鉴权错误 11007
     */
    public static final int CHUANG_TOKEN_AUTH_ERROR = 11007;

    /**
     * token鉴权失败 11008
     */
    public static final int CHUANG_TOKEN_AUTH_FAILED = 11008;

    /**
     * 登录的AppID不存在或者与密钥不对应  11009
     */
    public static final int CHUANG_LOGIN_FAILED_APPID = 11009;

    /**
     * 网络问题，连接被禁止 11010
     */
    public static final int CHUANG_LOGIN_FAILED_BANNED = 11010;

    /**
     * 网络问题，连接失败 11011
     */
    public static final int CHUANG_LOGIN_FAILED = 11011;

    /**
     * 网络状态差引起离开房间   11012
     */
    public static final int CHUANG_ROOM_DISCONNECTED_BAD_NETWORK = 11012;

    /**
     * 指定参数失败，或未指定参数 11013
     */
    public static final int CHUANG_LOGIN_FAILED_PARAM_ERROR = 11013;

    /**
     * 房间重连   11014
     */
    public static final int CHUANG_ROOM_RECONNECTED = 11014;


    /**
     * streamid为空 12001
     */
    public static final int CHUANG_STREAMID_NULL = 12001;

    /**
     * streamid过长 12002
     */
    public static final int CHUANG_STREAMID_TOO_LONG = 12002;

    /**
     * streamid非法  12003
     */
    public static final int CHUANG_STREAMID_INVALID = 12003;

    /**
     * RTMP URL非法 12004
     */
    public static final int CHUANG_RTMP_ADDRESS_INVALID = 12004;

    /**
     * RTMP URL过长 12005
     */
    public static final int CHUANG_RTMP_ADDRESS_TOO_LONG = 12005;

    /**
     * 纯音频/视频包非法，音视频推流只能发布audio或video流 12006
     */
    public static final int CHUANG_PUBLISH_MESSAGE_NULL = 12006;

    /**
     * streamid已被占用 12007
     */
    public static final int CHUANG_STREAMID_EXIST = 12007;

    /**
     * 未登录房间，请先登录房间 12008
     */
    public static final int CHUANG_NOT_LOGIN = 12008;

    /**
     * 请在发布音视频之前调用该接口 12009
     */
    public static final int CHUANG_PUBLISH_MESSAGE_BEFORE_PUBLISH = 12009;

    /**
     * 视频或编码参数不合法 12010
     */
    public static final int CHUANG_VIDEO_CONFIG_ERROR = 12010;

    /**
     * 音频或编码参数不合法 12011
     */
    public static final int CHUANG_AUDIO_CONFIG_ERROR = 12011;

    /**
     * 未通过服务端推流鉴权 12012
     */
    public static final int CHUANG_PUBLISH_STREMID_AUTH_FAILED = 12012;

    /**
     * 网络问题，发布流状态差引起被踢出频道 12013
     */
    public static final int CHUANG_STREAM_DISCONNECTED_BAD_NETWORK = 12013;

    /**
     * 发布的RTMP流无法连接 12014
     */
    public static final int CHUANG_RTMP_TRANSFORM_CONNECT_FAILED = 12014;

    /**
     * 无麦克风权限 12015
     */
    public static final int CHUANG_NO_MIC_PERMISSION = 12015;

    /**
     * 无摄像头权限 12016
     */
    public static final int CHUANG_NO_CAMERA_PERMISSION = 12016;

    /**
     * 本地麦克风采集数据失败 12017
     */
    public static final int CHUANG_MIC_CAPTURE_DATA_FAILED = 12017;

    /**
     * 本地声卡采集数据超时 12018
     */
    public static final int CHUANG_SOUNDCARD_TIMEOUT = 12018;

    /**
     * 摄像头初始化失败 12019
     */
    public static final int CHUANG_CAMERA_INIT_FAILED = 12019;

    /**
     * MIC初始化失败 12020
     */
    public static final int CHUANG_MIC_INIT_FAILED = 12020;

    /**
     * Canvas为空 12021
     */
    public static final int CHUANG_CANVAS_NULL = 12021;

    /**
     * 自定义视频采集的参数不合法  12022
     */
    public static final int CHUANG_CUSTOM_VIDEO_CONFIG_ERROR = 12022;

    /**
     * 自定义视频采集帧推送调用失败 12023
     */
    public static final int CHUANG_CUSTOM_VIDEO_CAPTURE_CALLED_ERROR = 12023;

    /**
     * 推流服务器重连   12025
     */
    public static final int CHUANG_PUBLISH_STREAM_RECONNECTED = 12025;

    /**
     * 拉流重连   12026
     */
    public static final int CHUANG_PLAY_STREAM_RECONNECTED = 12026;

    /**
     * 未设置预览 12027
     */
    public static final int CHUANG_STARTPREVIEW_NOT_SETPREVIEW = 12027;

    /**
     * 截图失败 12028
     */
    public static final int CHUANG_SNAPSHOT_ERROR = 12028;

    /**
     * POST FAILD 12029
     */
    public static final int CHUANG_PUBLISH_SERVERQUEST_FAILD = 12029;

    /**
     * 权限错误 不是使用第三方引擎无法设置（与第三方视频引擎不同）12030
     */
    public static final int CHUANG_SET_CUSTOM_PARAMETER_PERMISSION_ERROR = 12030;

    /**
     * 硬件编码器不存在
     */
    public static final int CHUANG_HARDWARE_ENCODER_NOT_FOUND = 12031;

    /**
     * 硬件编码器创建失败
     */
    public static final int CHUANG_HARDWARE_ENCODER_CREATE_FAILED = 12032;

    /**
     * 硬件编码器配置失败
     */
    public static final int CHUANG_HARDWARE_ENCODER_CONFIGURE_FAILED = 12033;

    /**
     * 硬件编码器输入Surface不支持
     */
    public static final int CHUANG_HARDWARE_ENCODER_SURFACE_NOT_SUPPORTED = 12034;

    /**
     * 自定义视频采集初始化失败
     */
    public static final int CHUANG_CUSTOM_VIDEO_CAPTURE_START_FAILED = 12035;




    /**
     * 混流地址无效 13001
     */
    public static final int CHUANG_MIX_STREAM_ADDRESS_INVALID = 13001;

    /**
     * 混流流ID字符过长 13002
     */
    public static final int CHUANG_MIX_STREAMID_TOO_LONG = 13002;

    /**
     * 混流数超出最大值 13003
     */
    public static final int CHUANG_MIX_STREAM_TOO_MUCH = 13003;

    /**
     * 请在发布流之前调用该接口  13004
     */
    public static final int CHUANG_MIX_STREAM_BEFORE_PUBLISH = 13004;

    /**
     * 参数格式错误 13005
     */
    public static final int CHUANG_MIX_STREAM_CONFIG_ERROR = 13005;

    /**
     * 混流分辨率不支持 13006
     */
    public static final int CHUANG_MIX_STREAM_RESOLUTION_NO_SUPPORTED = 13006;

    /**
     * 混流参数不合法 13007
     */
    public static final int CHUANG_MIX_STREAM_PARAMETER_INVALID = 13007;



    /**
     * 请在登录房间之后调用网络测速接口 14001
     */
    public static final int CHUANG_SPEED_TEST_BEFORE_LOGIN = 14001;

    /**
     * 网络测速接口参数非法 14002
     */
    public static final int CHUANG_SPEED_TEST_PARAMETERS_INVALID = 14002;

    /**
     * 网速测速接口连接超时 14003
     */
    public static final int CHUANG_SPEED_TEST_CONNECT_TIMEOUT = 14003;

}
