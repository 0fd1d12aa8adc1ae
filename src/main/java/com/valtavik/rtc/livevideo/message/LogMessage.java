/*
 * Pairs a log text with an integer count, msgCount.
 */
package com.valtavik.rtc.livevideo.message;

public class LogMessage {
    public int msgCount;
    public String msg;
}
