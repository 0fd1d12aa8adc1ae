/*
 * Plain holder for CPU and memory usage, stored in package-private int fields.
 */
package com.valtavik.rtc.livevideo.common;

public class SystemStatus {
    int cpuUsage;
    int memoryUsage;
}
