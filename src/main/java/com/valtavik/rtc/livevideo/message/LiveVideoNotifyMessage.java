/*
 * Notify message carrying up to two integers; the four-argument constructor leaves streamID null
 * and intValue2 at 0, so senders set those fields directly.
 */
package com.valtavik.rtc.livevideo.message;

public class LiveVideoNotifyMessage extends LiveVideoMessage {
    public int intValue1;
    public int intValue2;

    public LiveVideoNotifyMessage(int application, int action, int type, int intValue1) {
        this.application = application;
        this.action = action;
        this.type = type;
        this.intValue1 = intValue1;
    }

    public LiveVideoNotifyMessage() {
    }
}
