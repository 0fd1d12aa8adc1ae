/*
 * Holds the build identifier as a single string constant.
 */
package com.valtavik.rtc.util;

public class Version {
    public static final String BUILD_VERSION="202109031341";
}
