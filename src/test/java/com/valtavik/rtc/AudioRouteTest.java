/*
 * Checks that route changes, requested by the app or caused by a headset plug broadcast, reach the
 * app as route events.
 */
package com.valtavik.rtc;

import android.content.Intent;

import org.junit.Test;

public class AudioRouteTest extends EngineTestBase {

    @Test
    public void routeChangesReachTheApp() {
        login("room1");
        engine.setAudioRenderRoute(true);
        engine.setAudioRenderRoute(false);
        events.await("route 1");
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Running the main looper delivers the broadcast to its receiver before the wait.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        events.await("route 2");
    }
}
