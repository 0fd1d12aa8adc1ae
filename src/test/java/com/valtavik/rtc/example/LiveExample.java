/*
 * Runs one whole session with the SDK inside a Robolectric activity. Each call is followed by an
 * await on the event it causes, so the steps run strictly in order and a missing event stops the
 * run at that point. The engine is created by the static initEngine and released by uninitEngine
 * only after the room disconnect has been seen.
 */
package com.valtavik.rtc.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.valtavik.rtc.ChuangLiveEngine;
import com.valtavik.rtc.DisplaySurfaceView;
import com.valtavik.rtc.Events;
import com.valtavik.rtc.entity.ChuangStreamConfig;
import com.valtavik.rtc.entity.ChuangVideoCanvas;
import com.valtavik.rtc.enums.ChuangStreamMode;
import com.valtavik.rtc.enums.ChuangUserRole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the SDK, on Robolectric as the host: an activity with a SurfaceView logs
 * in, previews and publishes its camera, plays its own stream back, sends an attached message,
 * logs out and releases the engine. Every event the app receives is printed.
 * Run it with: mvn -B -q test -Dtest=LiveExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Microphone and camera permissions are granted up front, since preview and publish
        // capture both.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // This view shows the local preview, and a second DisplaySurfaceView below is the play
        // target.
        DisplaySurfaceView view = new DisplaySurfaceView(activity);
        activity.setContentView(view);

        Events events = new Events() {
            @Override
            public synchronized void add(String line) {
                System.out.println("event: " + line);
                super.add(line);
            }
        };
        ChuangLiveEngine engine = ChuangLiveEngine.initEngine(activity.getApplication(), "exampleApp", "exampleKey", events);
        System.out.println("engine " + ChuangLiveEngine.getSDKVersion());

        engine.loginRoom("exampleRoom", "exampleUser", ChuangUserRole.ANCHOR);
        events.await("room CONNECTED");

        ChuangVideoCanvas preview = new ChuangVideoCanvas();
        preview.view = view;
        engine.setPreviewCanvas(preview);
        engine.startPreview();
        // Draining the main looper lets preview work posted there run before publishing starts.
        shadowOf(Looper.getMainLooper()).idle();

        ChuangStreamConfig stream = new ChuangStreamConfig();
        stream.streamId = "exampleStream";
        stream.streamMode = ChuangStreamMode.NOMAL;
        engine.startPublishStream(stream);
        events.await("publish exampleStream PUBLISH_CONNECTED");
        events.await("streams ADD exampleStream");

        ChuangVideoCanvas player = new ChuangVideoCanvas();
        player.view = new DisplaySurfaceView(activity);
        engine.startPlayStream("exampleStream", player);
        events.await("play exampleStream PLAY_CONNECTED");

        engine.sendStreamAttachedMessage("exampleStream", "hello from the example");
        // Only the id is matched, because the message text follows it in the event line.
        events.await("message exampleStream");

        engine.logoutRoom();
        events.await("room DISCONNECTED");
        ChuangLiveEngine.uninitEngine();
        System.out.println("engine released");
    }
}
