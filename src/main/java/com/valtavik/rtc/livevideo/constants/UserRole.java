/*
 * Int codes for a user's role, numbered 1 to 3; no role here uses 0.
 */
package com.valtavik.rtc.livevideo.constants;

public class UserRole {

    /**
     * 推流主播
     */
    public static final int PUBLISHER = 1;

    /**
     * 观众
     */
    public static final int AUDIENCE = 2;

    /**
     * 互动主播
     */
    public static final int COMMUNICATOR = 3;

}
