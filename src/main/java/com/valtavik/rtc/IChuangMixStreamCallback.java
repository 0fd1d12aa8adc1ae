/*
 * One callback delivers a mix stream request's int result code.
 */
package com.valtavik.rtc;

public interface IChuangMixStreamCallback {
    public void mixStreamCallback(int mixResultCode);
}
