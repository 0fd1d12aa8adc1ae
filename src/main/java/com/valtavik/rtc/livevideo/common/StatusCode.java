/*
 * Five status constants, 1025 through 1029, each named after its own value.
 */
package com.valtavik.rtc.livevideo.common;

public final class StatusCode {
    public static final int STATUS_1025 = 1025;
    public static final int STATUS_1026 = 1026;
    public static final int STATUS_1027 = 1027;
    public static final int STATUS_1028 = 1028;
    public static final int STATUS_1029 = 1029;
}
