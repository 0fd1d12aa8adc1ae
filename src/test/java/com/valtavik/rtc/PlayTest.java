/*
 * Exercises playing a stream: its state reports, refusal of a stream that is not in the room, mute
 * changes seen by the player, and attached messages. Each test drives the engine through its
 * public calls and then waits for the event lines it records. The order is always login, publish,
 * then play, because a stream must be in the room before it can be played.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;

import android.view.SurfaceView;

import com.valtavik.rtc.entity.ChuangVideoCanvas;
import com.valtavik.rtc.enums.ChuangPublishChannel;

import org.junit.Test;

public class PlayTest extends EngineTestBase {

    /**
     * Builds a fresh canvas for each play call, with a SurfaceView made on the test application.
     */
    private ChuangVideoCanvas canvas() {
        ChuangVideoCanvas canvas = new ChuangVideoCanvas();
        canvas.view = new SurfaceView(app);
        return canvas;
    }

    @Test
    public void playConnectsAndStops() {
        login("room1");
        publish("s1", ChuangPublishChannel.MAIN);
        assertEquals(0, engine.startPlayStream("s1", canvas()));
        // await returns the whole recorded line that matches the partial text, so PLAY_CONNECT
        // catches the connecting report.
        assertEquals("play s1 PLAY_CONNECTING 0", events.await("play s1 PLAY_CONNECT"));
        events.await("play s1 PLAY_CONNECTED 0");
        engine.stopPlayStream("s1");
        events.await("play s1 PLAY_DISCONNECTED 0");
    }

    @Test
    public void aStreamNotInTheRoomIsRefused() {
        login("room1");
        assertEquals(0, engine.startPlayStream("nobody", canvas()));
        // The call itself returns 0, and the refusal arrives later as a disconnected play state
        // with code 10008.
        events.await("play nobody PLAY_DISCONNECTED 10008");
    }

    @Test
    public void publisherMuteReachesPlayers() {
        login("room1");
        publish("s1", ChuangPublishChannel.MAIN);
        events.await("streams ADD s1");
        engine.startPlayStream("s1", canvas());
        events.await("play s1 PLAY_CONNECTED 0");
        assertEquals(0, engine.muteLocalAudio("s1", true));
        events.await("remote s1 AUDIO_MUTE");
        assertEquals(0, engine.muteRemoteVideo("s1", true));
        events.await("remote s1 VIDEO_MUTE");
        // Muting a stream that was never added is refused at once with 10008.
        assertEquals(10008, engine.muteRemoteAudio("other", true));
    }

    @Test
    public void attachedMessageReachesPlayers() {
        login("room1");
        // Before anything is published, sending an attached message is refused with 12009.
        assertEquals(12009, engine.sendStreamAttachedMessage("s1", "hello"));
        publish("s1", ChuangPublishChannel.MAIN);
        publish("s2", ChuangPublishChannel.AUX);
        engine.stopPublishStream(ChuangPublishChannel.AUX);
        // Once AUX is stopped, s1 on MAIN is the stream the message is sent on and played from.
        events.await("publish s2 PUIBLISH_DISCONNECTED");
        engine.startPlayStream("s1", canvas());
        events.await("play s1 PLAY_CONNECTED 0");
        assertEquals(0, engine.sendStreamAttachedMessage("s1", "hello \"world\""));
        // The quotes inside the message come back unchanged in the event text.
        events.await("message s1 hello \"world\"");
    }
}
