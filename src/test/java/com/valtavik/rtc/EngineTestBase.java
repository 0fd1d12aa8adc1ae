/*
 * Base for the engine tests. Before each test it grants the audio and camera permissions, resets
 * the static app id and creates the engine with the shared Events handler. After each test it logs
 * out, releases the engine and drains the SDK's message thread. login and publish wrap the common
 * calls and wait for their success events, so later steps can count on a connected room or stream.
 * waitFor polls a condition for work done on SDK threads that raises no event.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.HandlerThread;

import com.valtavik.rtc.constants.RtcConstants;
import com.valtavik.rtc.entity.ChuangStreamConfig;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.enums.ChuangStreamMode;
import com.valtavik.rtc.enums.ChuangUserRole;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An engine per test, made as an app makes it, with the permissions an app would hold. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    protected Application app;
    /**
     * One recorder for the whole test. Its lines are not cleared between steps here, so each await
     * also sees earlier events.
     */
    protected final Events events = new Events();
    protected ChuangLiveEngine engine;

    @Before
    public void createEngine() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Static, so without this reset a value left by an earlier test in the same JVM would
        // still be set when the engine initialises.
        RtcConstants.rtcAppId = null;
        engine = ChuangLiveEngine.initEngine(app, "app1", "key1", events);
    }

    @After
    public void releaseEngine() {
        // A test may already have uninitialised the engine, so release only if one is left.
        if (ChuangLiveEngine.getEngine() != null) {
            ChuangLiveEngine.getEngine().logoutRoom();
            ChuangLiveEngine.uninitEngine();
        }
        // Robolectric drops what a background looper has not run when the test ends: let the SDK's
        // native message thread finish the logout first.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Found by the SDK thread's name; only this HandlerThread's looper is idled.
            if (thread instanceof HandlerThread && "LiveVideoRoomJNI".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    protected void login(String roomId) {
        assertEquals(0, engine.loginRoom(roomId, "user1", ChuangUserRole.ANCHOR));
        // Matches the first line starting this way, including one left from an earlier login in
        // the same test.
        events.await("room CONNECTED 0");
    }

    protected void publish(String streamId, ChuangPublishChannel channel) {
        ChuangStreamConfig config = new ChuangStreamConfig();
        config.streamId = streamId;
        config.streamMode = ChuangStreamMode.NOMAL;
        assertEquals(0, engine.startPublishStream(config, channel));
        // Waits for the success event, so the stream is connected when publish returns.
        events.await("publish " + streamId + " PUBLISH_CONNECTED 0");
    }

    /** Waits up to 10 s for a condition that the SDK's threads make true. */
    protected static void waitFor(BooleanSupplier condition) {
        // The condition is always checked at least once. It is rechecked every 10 ms, and fail
        // throws once more than 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }
}
