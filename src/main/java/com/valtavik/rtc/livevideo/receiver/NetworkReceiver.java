/*
 * On each connectivity broadcast, tells the native layer whether an active network is connected,
 * then passes the current network type to the registered custom callback, if there is one.
 */
package com.valtavik.rtc.livevideo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.jni.CallbackRegistry;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJNI;
import com.valtavik.rtc.livevideo.jni.LiveVideoRoomJava;

public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkReceiver.class.getSimpleName();

    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast replayed at registration is ignored, so only changes after
        // registration reach the native layer.
        if (isInitialStickyBroadcast()) return;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network means there is no connectivity, and it counts as disconnected.
        boolean isNetworkConnected = networkInfo != null && networkInfo.isConnected();
        if (isNetworkConnected) {
            Logging.e(TAG, "on network connected");
            LiveVideoRoomJNI.noticeNetworkStateChange(true);
        } else {
            Logging.e(TAG, "on network disconnected");
            LiveVideoRoomJNI.noticeNetworkStateChange(false);
        }
        // The callback is optional, and the native notice above is sent whether or not it exists.
        if (CallbackRegistry.customCallback != null) {
            CallbackRegistry.customCallback.onNetworkTypeChanged(LiveVideoRoomJava.getNetworkType());
        }
    }
}
