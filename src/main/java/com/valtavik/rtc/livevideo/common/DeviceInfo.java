/*
 * Gathers device, memory, CPU, location, permission and identity details through Android system
 * services, Settings and the shell commands top and getprop. All methods are static; the only
 * shared state is the SDK level captured once at class load. Failures mostly come back as fallback
 * values (0, empty strings, numbered "unknown" markers) instead of exceptions. getDeviceUuid
 * combines the settings id, the MAC address from MacAddressProvider and the result of getDeviceIds
 * into one UUID. getDeviceIds uses sdkVersion to choose between per-slot and single telephony ids.
 */
package com.valtavik.rtc.livevideo.common;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.valtavik.rtc.livevideo.network.MacAddressProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备信息相关方法.
 */
public class DeviceInfo {
    private static final String tag = DeviceInfo.class.getSimpleName();
    /**
     * Read once at class load and used to choose between API-level code paths in hasPermission and
     * getDeviceIds.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    private static String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    private static Locale[] getAvailableLocales() {
        return Locale.getAvailableLocales();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Lowercases the joined brand and model, e.g. "ABC/X1" becomes "abc/x1"; getSimSerial also
     * returns this string.
     */
    public static String getBrandModel() {
        return (Build.BRAND + "/" + Build.MODEL).toLowerCase();
    }

    /**
     * Returns availMem as a human-readable size string from Formatter, or an empty string if the
     * lookup or query throws.
     */
    private static String getAvailableMemory(Context context) {
        try {
            ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            Logging.i(tag, "read available memory: " + memoryInfo.availMem);
            return Formatter.formatFileSize(context, memoryInfo.availMem);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * totalMem is in bytes; dividing by 1024 twice yields whole megabytes, e.g. 4294967296 gives
     * 4194304 and then 4096. Any exception returns 0.
     */
    public static int getTotalMemoryMb(Context context) {
        try {
            ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return (int) (memoryInfo.totalMem / 1024) / 1024;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * 根据进程名获取进程CPU使用率
     * @param name 进程名
     * @return 返回跟进程名匹配的进程的CPU使用率
     */
    public static int getProcessCpuUsage(String name) {
        // An empty or null name returns 0 without running top.
        if (TextUtils.isEmpty(name)) {
            return 0;
        }

        StringBuilder sb = new StringBuilder();
        try {
            // Runs a single top iteration and returns on the first output line that contains name
            // as a substring, even when that line cannot be parsed.
            Process process = Runtime.getRuntime().exec("top -n 1 ");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream()
            ));
            String str = null;
            while ((str = reader.readLine()) != null) {
                if (str.trim().contains(name)) {
                    // Splitting on single spaces leaves empty tokens for runs of spaces, so only
                    // non-empty trimmed tokens are kept as columns.
                    String tmp[] = str.split(" ");
                    List<String> rs = new ArrayList<>();
                    for (String s: tmp) {
                        if (!s.trim().isEmpty()) {
                            rs.add(s.trim());
                        }
                    }
                    int cpuUsage = 0;
                    // Needs at least ten columns; the ninth (index 8) is read as the CPU
                    // percentage, rounded up and divided by the core count, e.g. "25.3" on 4 cores
                    // gives 26.0 / 4 = 6.5, truncated to 6. A parse failure leaves 0.
                    if (rs.size() >= 10) {
                        try {
                            cpuUsage = (int) (Math.ceil(Double.valueOf(rs.get(8))) / Runtime.getRuntime().availableProcessors());
                        } catch (Exception e) {
                        }
                    }
                    return cpuUsage;
                }
            }
        } catch (IOException e) {
        }
        return 0;
    }

    /**
     * Finds the running process whose pid equals this process's pid and returns its name; no match
     * or any exception gives an empty string.
     */
    public static String getCurrentProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Looks up this process's memory info and returns dalvikPrivateDirty, which Android reports in
     * kilobytes; 0 if no entry matches or a call throws.
     */
    public static int getCurrentProcessDalvikMemory(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    Debug.MemoryInfo[] memoryInfo = activityManager
                            .getProcessMemoryInfo(new int[]{appProcess.pid});
                    return memoryInfo[0].dalvikPrivateDirty;
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Same top parsing as getProcessCpuUsage, but also fills memoryUsage from the tenth column
     * (index 9), rounded up. Both fields are set inside one try, so a parse error in the CPU
     * column leaves memory unset too. With no match or fewer than ten columns, the status is
     * returned as constructed.
     */
    public static SystemStatus getSystemStatus(String name) {
        SystemStatus status = new SystemStatus();
        if (TextUtils.isEmpty(name)) {
            return status;
        }

        try {
            Process process = Runtime.getRuntime().exec("top -n 1 ");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream()
            ));
            String str = null;
            while ((str = reader.readLine()) != null) {
                if (str.trim().contains(name)) {
                    String tmp[] = str.split(" ");
                    List<String> rs = new ArrayList<>();
                    for (String s: tmp) {
                        if (!s.trim().isEmpty()) {
                            rs.add(s.trim());
                        }
                    }
                    if (rs.size() >= 10) {
                        try {
                            status.cpuUsage = (int) (Math.ceil(Double.valueOf(rs.get(8))) / Runtime.getRuntime().availableProcessors());
                            status.memoryUsage = (int) Math.ceil(Double.valueOf(rs.get(9)));
                        } catch (Exception e) {}
                    }
                    return status;
                }
            }
        } catch (IOException e) {
            Logging.e(tag, "run top failed");
        }
        return status;
    }

    /**
     * Each early exit stores a distinct numbered "unknown" address, so the caller can tell which
     * step stopped it. The steps are: no context, no location permission, no LocationManager, no
     * enabled provider, no last known fix, and no Geocoder.
     */
    public static LocationInfo getLocationInfo(Context context) {
        LocationInfo locationInfo = new LocationInfo();

        if (context == null) {
            locationInfo.address = "unknown 0";
            return locationInfo;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            locationInfo.address = "unknown 1";
            return locationInfo;
        }

        LocationManager locationManager =
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            locationInfo.address = "unknown 2";
            return locationInfo;
        }

        String locateProvider = null;
        List<String> providers = locationManager.getProviders(true);
        // GPS is preferred over the network provider when both are enabled; only the cached last
        // known location is read, so no new fix is requested.
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locateProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locateProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            locationInfo.address = "unknown 3";
            return locationInfo;
        }

        Location location = locationManager.getLastKnownLocation(locateProvider);
        if (location == null) {
            locationInfo.address = "unknown 4";
            return locationInfo;
        } else {
            // Coordinates are stored before geocoding, so later geocoder failures still return
            // latitude and longitude.
            locationInfo.latitude = location.getLatitude();
            locationInfo.longitude = location.getLongitude();
        }

        if (!Geocoder.isPresent()) {
            locationInfo.address = "unknown 5";
            return locationInfo;
        }

        // 根据经纬度反查地址
        Geocoder geocoder = new Geocoder(context);
        String address = "unknown";
        try {
            List<Address> result = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
            // Only the first result is used: locality plus feature name when present, otherwise
            // locality alone, then URL-encoded as UTF-8 (a space becomes "+"). A missing locality
            // gives "unknown 6" and an empty result gives "unknown 7".
            if (result != null && result.size() > 0) {
                Address geoAddress = result.get(0);
                if (!TextUtils.isEmpty(geoAddress.getLocality())) {
                    if (!TextUtils.isEmpty(geoAddress.getFeatureName())) {
                        address = geoAddress.getLocality() + " " + geoAddress.getFeatureName();
                    } else {
                        address = geoAddress.getLocality();
                    }
                    address = URLEncoder.encode(address, "utf-8");
                } else {
                    address = "unknown 6";
                }
            } else {
                address = "unknown 7";
            }
        } catch (IOException e) {
            // An I/O failure appends the exception text to the marker.
            address = "unknown 8" + "-" + e.toString();
        } finally {
            // This also runs if a non-I/O exception escapes, storing the plain "unknown" address
            // before the exception propagates.
            locationInfo.address = address;
        }

        return locationInfo;
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    /**
     * From API 23 the platform Context check is used; earlier versions go through ActivityCompat.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            if (sdkVersion >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Calls Context.checkSelfPermission directly, an API 23 method; it is reached only from the
     * API 23+ branch of getDeviceIds. Without READ_PHONE_STATE it returns "unknown 1", and an
     * empty id becomes "unknown 2".
     */
    private static String getDeviceIdForSlot(Context context, int slot) {
        TelephonyManager telephonyManager =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "unknown 1";
        }
        String id = telephonyManager.getDeviceId(slot);
        return TextUtils.isEmpty(id) ? "unknown 2" : id;
    }

    private static String getDeviceId(Context context) {
        TelephonyManager telephonyManager =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return "unknown 1";
        }
        String id = telephonyManager.getDeviceId();
        return TextUtils.isEmpty(id) ? "unknown 2" : id;
    }

    /**
     * On API 23+ it queries slots 0 and 1 and joins them with a comma, e.g. "unknown 1,unknown 1"
     * without permission; older versions return the single device id. Any exception from either
     * path yields "unknown 3".
     */
    public static String getDeviceIds(Context context) {
        try {
            String deviceIds = null;
            if (sdkVersion >= Build.VERSION_CODES.M) {
                int slotIndex = 0;
                int slotCount = 2;
                String ids[] = new String[slotCount];
                // The loop runs exactly twice, filling both array entries before they are joined.
                while (true) {
                    ids[slotIndex] = getDeviceIdForSlot(context, slotIndex);
                    slotIndex++;
                    if (slotIndex >= slotCount) break;
                }
                deviceIds =  ids[0] + "," + ids[1];
            } else {
                deviceIds = getDeviceId(context);
            }
            return deviceIds;
        } catch (Exception e) {
            return "unknown 3";
        }
    }

    /**
     * Without READ_PHONE_STATE this returns the lowercase brand/model string in place of a serial;
     * on any exception it returns the OS release string.
     */
    private static String getSimSerial(Context context) {
        try {
            if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return getBrandModel();
            }
            TelephonyManager telMgr =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simSN = telMgr.getSimSerialNumber();
            return simSN;
        } catch (Exception e) {
            Logging.e(tag, "get sim serial number failed: " + e.getMessage());
            return Build.VERSION.RELEASE;
        }
    }

    /**
     * Maps BatteryManager health constants to short labels; any value without its own case, such
     * as over-voltage, falls through to "unknown".
     */
    public static String describeBatteryHealth(int argInt) {
        switch (argInt) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                return "cold";

            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "dead";

            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "good";

            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "overheat";

            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
            default:
                return "unknown";
        }
    }

    /**
     * The default id is brand/model/release, replaced by ANDROID_ID if the settings read succeeds;
     * appending "" turns a null result into the string "null", so hashCode below does not fail on
     * it.
     */
    public static String getDeviceUuid(Context context) {
        String androidId = Build.BRAND + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE;
        try {
            androidId = Settings.Secure
                    .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "";
        } catch (Exception e) {
            Logging.e(tag, "get id failed: " + e.getMessage());
        }
        String macAddress = MacAddressProvider.getMacAddress(context);
        String deviceIds = getDeviceIds(context);
        String combineDeviceInfo = deviceIds + macAddress;
        // Each UUID half packs two 32-bit hashes: the first is shifted into the high word, and the
        // second is masked with 0xffffffffL so a negative hash does not sign-extend over the high
        // word. For example, a hash of -1 becomes 0x00000000ffffffff before the OR.
        UUID deviceUuid = new UUID((long) androidId.hashCode() << 32 | (macAddress.hashCode() & 0xffffffffL),
                (long) deviceIds.hashCode() << 32 | (combineDeviceInfo.hashCode() & 0xffffffffL));
        return deviceUuid.toString();
    }

    /**
     * Returns the first output line of getprop for the CPU ABI property, which is null if the
     * command prints nothing; "armeabi" is returned only when launching or reading throws.
     */
    private static String getCpuAbi() {
        try {
            Process process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
            BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            String abi = bufferedReader.readLine();
            return abi;
        } catch (Exception e) {
            return "armeabi";
        }
    }
}
