/*
 * Tests room login and logout: connect-state reports, the error codes for malformed user and room
 * ids, a token init with no token server, and teardown of streams on logout. A last test plays a
 * stream again after a second login. The tests share an engine and event log from the base class,
 * and the token test replaces that engine by releasing it and initialising a new one.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valtavik.rtc.entity.ChuangStreamConfig;
import com.valtavik.rtc.entity.ChuangVideoCanvas;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.enums.ChuangRoomState;
import com.valtavik.rtc.enums.ChuangStreamMode;
import com.valtavik.rtc.enums.ChuangUserRole;

import android.view.SurfaceView;

import org.junit.Test;

public class RoomTest extends MediaTestBase {

    @Test
    public void loginConnectsAndListsPublishedStreams() {
        // Before any login the engine reports DISCONNECTED.
        assertEquals(ChuangRoomState.DISCONNECTED, engine.getRoomConnectState());
        login("room1");
        // The connecting state is recorded with code 0 before the engine reads as CONNECTED.
        events.await("room CONNECTING 0");
        assertEquals(ChuangRoomState.CONNECTED, engine.getRoomConnectState());
        publish("s1", ChuangPublishChannel.MAIN);
        events.await("streams ADD s1");
    }

    @Test
    public void badIdsAreRefused() {
        // A 257-character string, used below as both an over-long user id and an over-long room
        // id.
        String longId = new String(new char[257]).replace('\0', 'a');
        // User ids give 11001 when empty, 11003 with a space and 11002 when too long, and room ids
        // give 11004, 11006 and 11005 for the same cases. A null role gives 10008.
        assertEquals(11001, engine.loginRoom("room1", "", ChuangUserRole.ANCHOR));
        assertEquals(11003, engine.loginRoom("room1", "user 1", ChuangUserRole.ANCHOR));
        assertEquals(11002, engine.loginRoom("room1", longId, ChuangUserRole.ANCHOR));
        assertEquals(11004, engine.loginRoom("", "user1", ChuangUserRole.ANCHOR));
        assertEquals(11006, engine.loginRoom("room 1", "user1", ChuangUserRole.ANCHOR));
        assertEquals(11005, engine.loginRoom(longId, "user1", ChuangUserRole.ANCHOR));
        assertEquals(10008, engine.loginRoom("room1", "user1", null));
        // No refused login may record any room event.
        assertFalse(events.has("room"));
    }

    @Test
    public void tokenSchemeWithoutTokenServerEndsDisconnected() {
        // a plain engine before this one leaves its app id behind
        ChuangLiveEngine.uninitEngine();
        // With this 80-character key the login call returns 0, but the room ends DISCONNECTED with
        // 1100 and is never CONNECTED.
        String token = new String(new char[80]).replace('\0', 't');
        engine = ChuangLiveEngine.initEngine(app, "app-1", token, events);
        assertEquals(0, engine.loginRoom("room1", "user1", ChuangUserRole.ANCHOR));
        events.await("room DISCONNECTED 1100");
        assertFalse(events.has("room CONNECTED"));
    }

    @Test
    public void logoutStopsStreamsAndDisconnects() {
        login("room1");
        publish("s1", ChuangPublishChannel.MAIN);
        ChuangVideoCanvas canvas = new ChuangVideoCanvas();
        canvas.view = new SurfaceView(app);
        assertEquals(0, engine.startPlayStream("s1", canvas));
        events.await("play s1 PLAY_CONNECTED 0");
        // Logout reports the publish disconnect and then the room disconnect.
        engine.logoutRoom();
        events.await("publish s1 PUIBLISH_DISCONNECTED 0");
        events.await("room DISCONNECTED 0");
        assertEquals(ChuangRoomState.DISCONNECTED, engine.getRoomConnectState());
        ChuangStreamConfig config = new ChuangStreamConfig();
        config.streamId = "s2";
        config.streamMode = ChuangStreamMode.NOMAL;
        // Once logged out, publishing is refused with 12008.
        assertEquals(12008, engine.startPublishStream(config));
    }

    @Test
    public void aStreamPlayedBeforeLogoutPlaysAgainAfterTheNextLogin() {
        login("room1");
        // Custom capture lets the test push frames itself through sendBgraFrame.
        customVideoCapture(com.valtavik.rtc.enums.ChuangVideoBufferType.RAW_DATA);
        publish("s1", ChuangPublishChannel.MAIN);
        play("s1");
        engine.stopPublishStream();
        engine.logoutRoom();
        events.await("room DISCONNECTED 0");
        // Clearing the log makes the later firstVideo check see only events from the second
        // session.
        events.clear();
        login("room1");
        assertEquals(ChuangRoomState.CONNECTED, engine.getRoomConnectState());
        // Capture mode, publish and play are all set up again, so the second session carries
        // nothing over from the first.
        customVideoCapture(com.valtavik.rtc.enums.ChuangVideoBufferType.RAW_DATA);
        publish("s1", ChuangPublishChannel.MAIN);
        play("s1");
        // Frames keep being sent until the first-video event for s1 arrives, because early frames
        // may come before the player is ready.
        waitFor(() -> sendBgraFrame(4, 4, 0) == 0 && events.has("firstVideo s1"));
    }
}
