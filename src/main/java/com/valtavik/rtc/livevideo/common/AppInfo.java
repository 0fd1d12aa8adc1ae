/*
 * Reads the app's label, version name, version code and package name from PackageManager, plus the
 * SDK level and the internal and external files paths. Each lookup catches any exception and
 * returns a fallback instead: an empty string, null or 0, depending on the method. The package
 * lookups are static synchronized, so they run one at a time on the class lock.
 */
package com.valtavik.rtc.livevideo.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.URLEncoder;

public final class AppInfo {

    public static synchronized String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            int id = pi.applicationInfo.labelRes;
            // labelRes is 0 when the label is not a string resource, so getString throws and the
            // method returns "". Otherwise the label is URL-encoded as UTF-8; for example "My App"
            // becomes "My+App".
            String packageNameString = context.getResources().getString(id);
            return URLEncoder.encode(packageNameString, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static synchronized String getAppVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    private static synchronized int getAppVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static synchronized String getPackageName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.packageName;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getFilesDirPath(Application app) {
        String path = "";
        try {
            // Any exception, such as getFilesDir returning null, gives "".
            path = app.getFilesDir().getPath();
        } catch (Exception e) {
            return "";
        }

        return path;
    }

    private static String getExternalFilesDirPath(Application app) {
        String path = "";
        try {
            // getExternalFilesDir returns null when shared storage is unavailable, so getPath
            // throws and the method returns "".
            path = app.getExternalFilesDir("").getPath();
        } catch (Exception e) {
            return "";
        }

        return path;
    }

}
