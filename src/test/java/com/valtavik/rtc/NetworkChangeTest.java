/*
 * Checks that a connectivity broadcast sent through the application reaches the engine and is
 * recorded in events as a network type. Each step sets the shadowed active network, broadcasts,
 * then drains the main looper so the receiver runs before the test waits on the event.
 */
package com.valtavik.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkChangeTest extends EngineTestBase {

    @Test
    public void aConnectivityBroadcastReachesTheApp() {
        login("room1");
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        events.await("network NETWORK_WIFI");
        // A null active network is the no-network case, which is recorded as NETWORK_NONE.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        events.await("network NETWORK_NONE");
    }
}
