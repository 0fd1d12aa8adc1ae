/*
 * Drives the engine's camera preview as an app would: a canvas holding a display surface, a shadow
 * camera feeding NV21 frames, and touches on the view. field and preview are shared helpers that
 * CameraFramesTest also uses. preview returns the CameraCapture the engine keeps, after the main
 * looper has run the work setPreviewCanvas posted. The first test follows a frame from the camera
 * through publishing and back out of playback into a snapshot.
 */
package com.valtavik.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.valtavik.rtc.entity.ChuangVideoCanvas;
import com.valtavik.rtc.enums.ChuangAppOrientation;
import com.valtavik.rtc.enums.ChuangCameraType;
import com.valtavik.rtc.enums.ChuangPublishChannel;
import com.valtavik.rtc.preview.CameraCapture;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CameraPreviewTest extends EngineTestBase {

    /**
     * Reads a field declared on the object's own runtime class by reflection. getDeclaredField
     * does not search superclasses, so renaming or moving the field makes it throw
     * NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sets a preview canvas holding a display surface in an activity, as an app does. */
    static CameraCapture preview(ChuangLiveEngine engine) throws Exception {
        // setup() takes the activity through create, start and resume, so the content view set
        // below is attached to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChuangVideoCanvas canvas = new ChuangVideoCanvas();
        canvas.view = new DisplaySurfaceView(activity);
        activity.setContentView(canvas.view);
        assertEquals(0, engine.setPreviewCanvas(canvas));
        // Runs anything setPreviewCanvas posted to the main looper before the capture field is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (CameraCapture) field(engine, "surfaceViewCameraCapture");
    }

    @Test
    public void previewRunsOnTheCameraAndSendsRawFramesIntoPublishing() throws Exception {
        // Both are refused before login: a null canvas gives 10008, and a fresh canvas with no
        // view assigned gives 12021.
        assertEquals(10008, engine.setPreviewCanvas(null));
        assertEquals(12021, engine.setPreviewCanvas(new ChuangVideoCanvas()));
        login("room1");
        engine.useTexture(false);
        // Set before preview, so the capture is expected to come up with its landscape flag true.
        engine.setAppOrientation(ChuangAppOrientation.LANDSCAPE);
        CameraCapture capture = preview(engine);
        assertNotNull(capture);
        assertTrue((Boolean) field(capture, "landscape"));
        engine.startPreview();
        // Idles the main looper before reading displayEnabled, so anything startPreview posted
        // there has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) field(capture, "displayEnabled"));
        publish("s1", ChuangPublishChannel.MAIN);
        ChuangVideoCanvas canvas = new ChuangVideoCanvas();
        // The player also gets a DisplaySurfaceView, whose holder hands out a Surface.
        canvas.view = new DisplaySurfaceView(app);
        engine.startPlayStream("s1", canvas);
        events.await("play s1 PLAY_CONNECTED 0");
        Camera camera = (Camera) field(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // dark on its left half, light on its right
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Chroma 128 everywhere leaves the picture grey, so only luma decides dark and light.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            // Each row's first half of luma gets 16 and its second half 235. For a width of 640,
            // bytes 0 to 319 of a row are dark and 320 to 639 are light.
            Arrays.fill(nv21, y * size.width, y * size.width + size.width / 2, (byte) 16);
            Arrays.fill(nv21, y * size.width + size.width / 2, (y + 1) * size.width, (byte) 235);
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        // The played size shows that the frame went out through publishing and came back through
        // playback at the preview's size.
        events.await("size s1 " + size.width + "x" + size.height);
        BlockingQueue<Bitmap> shots = new ArrayBlockingQueue<>(1);
        // The queue holds one bitmap; a second callback would make add throw.
        engine.takePlayStreamSnapshot("s1", (id, error, bitmap) -> shots.add(bitmap));
        Bitmap shot = shots.poll(10, TimeUnit.SECONDS);
        for (int x = 0; x < size.width; x += 8) {
            // Samples every eighth column along the middle row. The low byte of an ARGB pixel is
            // blue: it must be below 128 in the dark half and at least 128 in the light half. The
            // message names the failing column.
            assertEquals("column " + x, x < size.width / 2, (shot.getPixel(x, size.height / 2) & 0xff) < 128);
        }
        engine.switchCamera(ChuangCameraType.CAMERA_BACK);
        assertFalse(capture.isFrontCamera());
        // Read without idling, so stopPreview is expected to clear displayEnabled straight away.
        engine.stopPreview();
        assertFalse((Boolean) field(capture, "displayEnabled"));
    }

    @Test
    public void aTapFocusesWhereTheViewWasTouched() throws Exception {
        CameraCapture capture = preview(engine);
        Camera camera = (Camera) field(capture, "camera");
        // Reports one focus area as supported on the shadow camera parameters before the tap.
        shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
        SurfaceView view = (SurfaceView) field(capture, "surfaceView");
        // Gives the view a 400 by 800 size, so a touch at 200,400 falls on its centre.
        view.layout(0, 0, 400, 800);
        capture.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
        // The centre is 0,0 in the camera's -1000 to 1000 focus coordinates, and the expected area
        // reaches 100 units either side of it.
        assertEquals(new Rect(-100, -100, 100, 100), camera.getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void switchingCameraBeforeTheSurfaceExistsDoesNotCrash() throws Exception {
        ChuangVideoCanvas canvas = new ChuangVideoCanvas();
        // A plain SurfaceView, whose Robolectric holder has no valid Surface, so the camera switch
        // below comes before any surface exists.
        canvas.view = new SurfaceView(app);
        assertEquals(0, engine.setPreviewCanvas(canvas));
        shadowOf(Looper.getMainLooper()).idle();
        engine.switchCamera(ChuangCameraType.CAMERA_BACK);
        shadowOf(Looper.getMainLooper()).idle();
        // The switch must still be recorded: the capture reports the back camera.
        assertFalse(((CameraCapture) field(engine, "surfaceViewCameraCapture")).isFrontCamera());
    }
}
