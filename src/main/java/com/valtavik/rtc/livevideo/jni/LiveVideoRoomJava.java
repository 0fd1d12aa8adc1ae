package com.valtavik.rtc.livevideo.jni;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valtavik.rtc.enums.ChuangNetworkType;
import com.valtavik.rtc.livevideo.common.AppBackgroundListener;
import com.valtavik.rtc.livevideo.common.CrashReporter;
import com.valtavik.rtc.livevideo.common.DeviceInfo;
import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.receiver.AudioRouteReceiver;
import com.valtavik.rtc.livevideo.receiver.BatteryReceiver;
import com.valtavik.rtc.livevideo.receiver.NetworkReceiver;

/**
 * The Java side of the SDK's process-wide state: the Application it was handed, the broadcast
 * receivers for network, audio route and battery changes, the app foreground listener and the
 * crash reporter. initSDK sets them up once; unInitSDK takes them down.
 */
public class LiveVideoRoomJava {
    private static final String TAG = LiveVideoRoomJava.class.getSimpleName();

    private static Application context;
    private static NetworkReceiver networkReceiver;
    private static AudioRouteReceiver audioRouteReceiver;
    private static BatteryReceiver batteryReceiver;
    private static AppBackgroundListener appBackgroundListener;

    /**
     * A second call while initialised keeps what the first set up and returns true.
     */
    public static synchronized boolean initSDK(Application application) {
        if (application == null) {
            return false;
        }
        if (context != null) {
            return true;
        }
        context = application;

        networkReceiver = new NetworkReceiver();
        application.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        IntentFilter routeFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        routeFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        routeFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        audioRouteReceiver = new AudioRouteReceiver();
        application.registerReceiver(audioRouteReceiver, routeFilter);

        batteryReceiver = new BatteryReceiver();
        application.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        appBackgroundListener = new AppBackgroundListener(application);
        CrashReporter.install();
        Logging.i(TAG, "java sdk initialised");
        return true;
    }

    public static synchronized void unInitSDK() {
        if (context == null) {
            return;
        }
        context.unregisterReceiver(networkReceiver);
        context.unregisterReceiver(audioRouteReceiver);
        context.unregisterReceiver(batteryReceiver);
        appBackgroundListener.unregister();
        CrashReporter.uninstall();
        networkReceiver = null;
        audioRouteReceiver = null;
        batteryReceiver = null;
        appBackgroundListener = null;
        context = null;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The active network as a ChuangNetworkType code: 0 none, 1 Wi-Fi, 2 mobile, 3 ethernet,
     * 4 any other.
     */
    public static int getNetworkType() {
        Context ctx = context;
        if (ctx == null) {
            return ChuangNetworkType.NETWORK_NONE.value();
        }
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ChuangNetworkType.NETWORK_NONE.value();
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ChuangNetworkType.NETWORK_WIFI.value();
            case ConnectivityManager.TYPE_MOBILE:
                return ChuangNetworkType.NETWORK_MOBILE.value();
            case ConnectivityManager.TYPE_ETHERNET:
                return ChuangNetworkType.NETWORK_ETHERNET.value();
            default:
                return ChuangNetworkType.NETWORK_UNKNOWN.value();
        }
    }

    public static boolean hasMicPermission() {
        return context != null && DeviceInfo.hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }
}
