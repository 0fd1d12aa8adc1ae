/*
 * Holds a static list of package names, empty at start, with a private check for whether a name is
 * in it.
 */
package com.valtavik.rtc.livevideo.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 包名过滤器
 */
public final class PackageFilter {
    // 包名列表
    private static List<String> packageNames = new ArrayList<>();

    private static boolean containsPackage(String packageName) {
        return packageNames.contains(packageName);
    }
}
