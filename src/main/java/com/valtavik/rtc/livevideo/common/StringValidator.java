package com.valtavik.rtc.livevideo.common;

import java.util.regex.Pattern;

/**
 * 字符串合法性检测方法.
 */
public final class StringValidator {
    /**
     * matches needs the whole string to match: one or more letters, digits, underscores or
     * hyphens; an empty string fails.
     */
    public static boolean isValidName(String s) {
        String regexStr = "^[0-9a-zA-Z_\\-]+";
        return Pattern.matches(regexStr, s);
    }

    /**
     * Besides the scheme, only letters, digits and _-.:/ are allowed, so a query such as "?k=v"
     * fails.
     */
    public static boolean isValidRtmpUrl(String url) {
        if (!url.startsWith("rtmp://")) {
            return false;
        }
        String regexStr = "^[0-9a-zA-Z_\\-.:/]+";
        return Pattern.matches(regexStr, url);
    }
}
