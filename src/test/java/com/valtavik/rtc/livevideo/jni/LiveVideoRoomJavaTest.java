/*
 * Tests the Java side of the SDK setup: receiver registration by initSDK and its undoing by
 * unInitSDK, the background listener's view of activity changes, and the network type read from
 * the active connection. The after-hook calls unInitSDK after every test, so each test starts
 * without registered receivers.
 */
package com.valtavik.rtc.livevideo.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valtavik.rtc.livevideo.common.AppBackgroundListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoRoomJavaTest {
    /**
     * The Robolectric application that initSDK registers its receivers on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unInit() {
        LiveVideoRoomJava.unInitSDK();
    }

    /**
     * Counts receivers registered on the shadow application whose filter includes the action, to
     * show that initSDK registers each receiver only once.
     */
    private int receiversFor(String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aRepeatedInitRegistersOnceAndUnInitUndoesIt() {
        assertTrue(LiveVideoRoomJava.initSDK(app));
        assertTrue(LiveVideoRoomJava.initSDK(app));
        // A second initSDK still returns true but adds no second receiver for connectivity,
        // headset plug or battery.
        assertEquals(1, receiversFor(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, receiversFor(Intent.ACTION_HEADSET_PLUG));
        assertEquals(1, receiversFor(Intent.ACTION_BATTERY_CHANGED));
        LiveVideoRoomJava.unInitSDK();
        // After unInitSDK the connectivity receiver count is back to 0.
        assertEquals(0, receiversFor(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void switchingBetweenTheAppsActivitiesKeepsItInTheForeground() throws Exception {
        LiveVideoRoomJNI.isLoggedIn(); // loads the engine, which the listener reports to
        LiveVideoRoomJava.initSDK(app);
        // The listener is a private static field, so it is read by reflection, and renaming the
        // field breaks this test.
        java.lang.reflect.Field field = LiveVideoRoomJava.class.getDeclaredField("appBackgroundListener");
        field.setAccessible(true);
        AppBackgroundListener listener = (AppBackgroundListener) field.get(null);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // The first activity pauses before the second starts and stops only afterwards, as when
        // one activity opens another. The app must stay in the foreground throughout and count as
        // background only once the second also stops.
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop();
        assertFalse(listener.isInBackground());
        first.destroy();
        assertFalse(listener.isInBackground());
        second.pause().stop();
        assertTrue(listener.isInBackground());
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        LiveVideoRoomJava.initSDK(app);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi maps to 1, mobile to 2, and no active network to 0.
        assertEquals(1, LiveVideoRoomJava.getNetworkType());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, LiveVideoRoomJava.getNetworkType());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, LiveVideoRoomJava.getNetworkType());
    }
}
