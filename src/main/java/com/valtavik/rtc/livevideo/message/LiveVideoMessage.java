package com.valtavik.rtc.livevideo.message;

/**
 * application picks the dispatcher handler, action is compared with ACTION_TYPE_CALLBACK, and type picks the
 * method.
 */
public class LiveVideoMessage {
    public int action;
    public int type;
    public String streamID;
    public int application;
}
