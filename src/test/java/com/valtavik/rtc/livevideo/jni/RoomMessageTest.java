/*
 * Feeds native-side messages straight into the JNI entry points and checks how the engine reacts.
 * The cases are stream updates with and without a type, a login refused while the network is down,
 * a publisher restart notification, and a delete after duplicate adds. Stream updates all use the
 * same combined code and a JSON entry template filled in by stream name.
 */
package com.valtavik.rtc.livevideo.jni;

import com.valtavik.rtc.EngineTestBase;
import com.valtavik.rtc.livevideo.message.NativeMessageInfo;

import org.junit.Test;

public class RoomMessageTest extends EngineTestBase {

    /**
     * Stream entry template where %s is the stream name and every other key is present so the
     * entry parses.
     */
    private static final String STREAM = "{\"streamName\":\"%s\",\"publishAddress\":\"a\",\"width\":1,\"height\":1,"
            + "\"streamType\":0,\"removeReason\":0,\"streamStat\":0}";

    @Test
    public void aStreamUpdateWithoutTypeIsDroppedAndLaterOnesStillArrive() {
        login("room1");
        // The first update has no type and is dropped, and y arriving shows the handler still
        // works after it.
        LiveVideoRoomJNI.onNativeMessage(3276800 + 1210, "{\"streams\":[" + String.format(STREAM, "x") + "]}");
        LiveVideoRoomJNI.onNativeMessage(3276800 + 1210, "{\"type\":0,\"streams\":[" + String.format(STREAM, "y") + "]}");
        events.await("streams ADD y");
    }

    @Test
    public void aRefusedLoginReportsDisconnected() {
        // Marking the network down makes loginRoom end with 11012, and the network is restored so
        // the final login succeeds.
        LiveVideoRoomJNI.noticeNetworkStateChange(false);
        engine.loginRoom("room1", "user1", com.valtavik.rtc.enums.ChuangUserRole.ANCHOR);
        events.await("room DISCONNECTED 11012");
        LiveVideoRoomJNI.noticeNetworkStateChange(true);
        login("room1");
    }

    @Test
    public void anEncoderNotifyRestartsThePublishingStream() {
        login("room1");
        publish("s1", com.valtavik.rtc.enums.ChuangPublishChannel.MAIN);
        // Cleared so the awaited connected event is the one after the restart, not the one from
        // the first publish.
        events.clear();
        LiveVideoRoomJNI.sendNotifyMessage(NativeMessageInfo.APPLICATION_PUBLISHER, NativeMessageInfo.ACTION_RESTART, 1006);
        events.await("publish s1 PUBLISH_CONNECTED 0");
    }

    @Test
    public void aDeleteRemovesEveryEntryOfTheStream() {
        login("room1");
        String add = "{\"type\":0,\"streams\":[" + String.format(STREAM, "x") + "]}";
        // x is added twice and then deleted with type 1, and the mute afterwards returning 10008
        // shows no copy of it remains.
        LiveVideoRoomJNI.onNativeMessage(3276800 + 1210, add);
        LiveVideoRoomJNI.onNativeMessage(3276800 + 1210, add);
        LiveVideoRoomJNI.onNativeMessage(3276800 + 1210, add.replace("\"type\":0", "\"type\":1"));
        events.await("streams DELETE x");
        org.junit.Assert.assertEquals(10008, engine.muteRemoteAudio("x", true));
    }
}
