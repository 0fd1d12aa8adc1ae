/*
 * Play-side stream config; StreamConfigManager updates its fill mode, flip mode and view in place.
 */
package com.valtavik.rtc.livevideo.config;

public class LiveVideoPlayConfig extends BaseStreamConfig {
    public String streamID;
    public String roomID;
    public Object view;
    public int flipMode;
    public int fillMode;
}
