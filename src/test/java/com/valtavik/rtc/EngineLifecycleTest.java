/*
 * Checks engine creation and teardown through the static ChuangLiveEngine entry points, and which
 * argument errors initSDK reports. The base class has already created an engine, so each test
 * starts with one in place.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.valtavik.rtc.enums.ChuangLogLevel;

import org.junit.Test;

public class EngineLifecycleTest extends EngineTestBase {

    @Test
    public void initGetVersionAndUninit() {
        assertNotNull(engine);
        assertSame(engine, ChuangLiveEngine.getEngine());
        // A second initEngine while one exists returns the same engine, even with other ids.
        assertSame(engine, ChuangLiveEngine.initEngine(app, "other", "other", events));
        assertEquals("ChuangRtc-1.0.0-202109031341", ChuangLiveEngine.getSDKVersion());
        ChuangLiveEngine.uninitEngine();
        assertNull(ChuangLiveEngine.getEngine());
    }

    @Test
    public void badInputIsRefusedWithItsCode() {
        ChuangLiveEngine.uninitEngine();
        // Uninit first, so initEngine makes a fresh implementation whose initSDK can be called
        // directly.
        ChuangLiveEngineImpl impl = (ChuangLiveEngineImpl) ChuangLiveEngine.initEngine(app, "app1", "key1", events);
        assertEquals(10002, impl.initSDK(app, "", "key1", events));
        // An app id containing a space is refused with its own code.
        assertEquals(10003, impl.initSDK(app, "app 1", "key1", events));
        assertEquals(10004, impl.initSDK(app, "app1", "", events));
        assertEquals(10007, impl.initSDK(null, "app1", "key1", events));
        ChuangLiveEngine.uninitEngine();
        // With a bad app id, initEngine returns null and leaves no engine behind.
        assertNull(ChuangLiveEngine.initEngine(app, "", "key1", events));
        assertNull(ChuangLiveEngine.getEngine());
        assertNotNull(ChuangLiveEngine.initEngine(app, "app1", "key1", events));
    }
}
