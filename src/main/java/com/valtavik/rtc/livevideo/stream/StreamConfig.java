/*
 * Holds the parameters for pushing or pulling a stream: server address, IDs, pass code, RTMP
 * address, encoder settings and a render target. Each of the four private constructors fills one
 * subset of fields and tags it with a RenderMode value, so mode tells which fields were set;
 * untouched fields keep Java defaults (0, false or null).
 */
package com.valtavik.rtc.livevideo.stream;

import android.view.SurfaceView;

/**
 * 拉流/推流配置参数
 */
public final class StreamConfig {

    /**
     * Four mode tags; the constructors use MODE_2, MODE_3 and MODE_4, and every constructor
     * overwrites the MODE_1 field default.
     */
    public static final class RenderMode {
        public static final int MODE_1 = 1;
        public static final int MODE_2 = 2;
        public static final int MODE_3 = 3;
        public static final int MODE_4 = 4;

        /**
         * Returns a copy so a caller cannot change the shared MODES array.
         */
        public static int[] getModes() {
            return MODES.clone();
        }

        private static final int[] MODES = new int[]{MODE_1, MODE_2, MODE_3, MODE_4};
    }

    /**
     * 推流地址
     */
    public String ip;

    /**
     * Set only by the two constructors that also take a render view; the MODE_3 constructors leave
     * it 0.
     */
    public int rid;

    /**
     * 用户id
     */
    public int uid;

    /**
     * 推流码
     */
    public String encpass;


    /**
     * 每包的大小
     */
    public int packetSize;

    /**
     * RTMP地址
     */
    public String rtmpAddr;

    /**
     * 推流名称
     */
    public String streamName;

    /**
     * 视频宽度
     */
    public int videoWidth;

    /**
     * 视频高度
     */
    public int videoHeight;

    /**
     * 视频码率
     */
    public int videoBitrate;

    /**
     * 视频帧率
     */
    public int videoFps;

    /**
     * 是否异步解码
     */
    public boolean decoderAsync;

    /**
     * 渲染宽度
     */
    public int renderWidth;

    /**
     * 渲染高度
     */
    public int renderHeight;

    /**
     * 渲染视图
     */
    public SurfaceView renderView;
    /**
     * 保留参数1
     */
    public int reserved1;

    /**
     * 保留参数2
     */
    public int reserved2;

    /**
     * 渲染模式
     */
    public int mode = RenderMode.MODE_1;

    /**
     * Package-private flag written only by the MODE_2 constructor; every other constructor leaves
     * it false.
     */
    boolean left = false;

    /**
     * Push-style setup with an explicit server address and packet size; render fields stay unset
     * and mode becomes MODE_3.
     */
    private StreamConfig(String ip, int uid, String encpass, String rtmpAddr, String streamName, int videoWidth,
                         int videoHeight, int videoBitrate, int videoFps, int packetSize) {
        this.ip = ip;
        this.streamName = streamName;
        this.uid = uid;
        this.encpass = encpass;
        this.rtmpAddr = rtmpAddr;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoBitrate = videoBitrate;
        this.videoFps = videoFps;
        this.packetSize = packetSize;
        this.mode = RenderMode.MODE_3;
    }

    /**
     * Same MODE_3 setup as the constructor above, but with an empty ip and a fixed packet size of
     * 900 instead of caller-supplied values.
     */
    private StreamConfig(int uid, String encpass, String rtmpAddr, String streamName, int videoWidth, int videoHeight,
                         int videoBitrate, int videoFps) {
        this.ip = "";
        this.streamName = streamName;
        this.uid = uid;
        this.encpass = encpass;
        this.rtmpAddr = rtmpAddr;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoBitrate = videoBitrate;
        this.videoFps = videoFps;
        this.packetSize = 900;
        this.mode = RenderMode.MODE_3;
    }

    /**
     * Render-only setup: ip, IDs and pass code plus render size, view and decoder mode; encoder
     * fields stay 0 and mode becomes MODE_4.
     */
    private StreamConfig(String ip, int rid, int uid, String encpass, int renderWidth, int renderHeight, SurfaceView renderView, boolean asyncDecoder) {
        this.ip = ip;
        this.rid = rid;
        this.uid = uid;
        this.encpass = encpass;
        this.renderWidth = renderWidth;
        this.renderHeight = renderHeight;
        this.renderView = renderView;
        this.decoderAsync = asyncDecoder;
        this.mode = RenderMode.MODE_4;
    }

    /**
     * Combined setup that fills both the encoder and the render fields, plus left, and tags the
     * result MODE_2.
     */
    private StreamConfig(String ip, int rid, int uid, String encpass, int videoWidth, int videoHeight, int videoBitrate, int videoFps, int packetSize, int renderWidth, int renderHeight, SurfaceView renderView, boolean left, boolean asyncDecoder) {
        this.ip = ip;
        this.rid = rid;
        this.uid = uid;
        this.encpass = encpass;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoBitrate = videoBitrate;
        this.videoFps = videoFps;
        this.packetSize = packetSize;
        this.left = left;
        this.renderWidth = renderWidth;
        this.renderHeight = renderHeight;
        this.renderView = renderView;
        this.decoderAsync = asyncDecoder;
        this.mode = RenderMode.MODE_2;
    }
}
