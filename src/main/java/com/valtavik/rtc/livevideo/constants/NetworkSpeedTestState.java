/*
 * Int codes, 1 to 3, for how a network speed test ended; only the complete code has STATE in its
 * name.
 */
package com.valtavik.rtc.livevideo.constants;

public class NetworkSpeedTestState {

    /**
     * 测速完成
     */
    public static final int NETWORK_SPEED_TEST_STATE_COMPLETE = 1;

    /**
     * 测速未完成
     */
    public static final int NETWORK_SPEED_TEST_INCOMPLETE = 2;

    /**
     * 测速不可用
     */
    public static final int NETWORK_SPEED_TEST_UNAVAILABLE = 3;

}
