/*
 * Starts CameraActivity with a recording bulb in the connected map and fires the preview surface's
 * callbacks. It then feeds in one NV21 frame of a single colour and checks the red, green and blue
 * labels. Last it taps the preview and checks that the colour reaches the bulb and is stored as
 * the last picked colour. surfaceCreated has to run before the frame is delivered, so the activity
 * has started its preview.
 */
package com.beldeza.smartshine.colors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.activities.CameraActivity;
import com.beldeza.smartshine.util.ColorItems;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @After
    public void tearDown() {
        BeldezaApp.mapConnectedBulbs.clear();
    }

    @Test
    public void centreColourOfFrameIsShownAndSentOnTap() {
        // AsyncTasks run inline, so their work is done before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Adds a camera 0 that the activity can open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        RecordingBulb bulb = new RecordingBulb(RuntimeEnvironment.getApplication(), ColorsFragmentTest.ADDRESS);
        BeldezaApp.mapConnectedBulbs.put(ColorsFragmentTest.ADDRESS, bulb);
        // The address must match the key the bulb was put under in the map.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("ItemType", 1234).putExtra("Address", ColorsFragmentTest.ADDRESS);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup container = activity.findViewById(R.id.activity_camera_picker_preview_container);
        SurfaceView preview = (SurfaceView) container.getChildAt(0);
        // The phone's part: the preview surface comes up, so the preview starts.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // One NV21 frame of a single red: Y 81, V 240, U 90 everywhere.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int frameSize = size.width * size.height;
        // NV21 holds width × height luma bytes and then half as many V,U bytes, so 640 × 480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[frameSize * 3 / 2];
        Arrays.fill(frame, 0, frameSize, (byte) 81);
        // The chroma bytes are in V,U order, so each pair gets V at i and U at i + 1.
        for (int i = frameSize; i < frame.length; i += 2) {
            frame[i] = (byte) 240;
            frame[i + 1] = (byte) 90;
        }
        shadowOf(camera).invokePreviewCallback(frame);

        // The expected values agree with full-range conversion: 81 + 1.402 × (240 - 128) ≈ 238 for
        // red, and about 14 for green and blue.
        assertEquals("Red 238", ((TextView) activity.findViewById(R.id.camera_red)).getText().toString());
        assertEquals("Green 14", ((TextView) activity.findViewById(R.id.camera_green)).getText().toString());
        assertEquals("Blue 14", ((TextView) activity.findViewById(R.id.camera_blue)).getText().toString());

        preview.performClick();
        // Runs main-looper work posted up to one second later, so any delayed send has happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        int red = Color.rgb(238, 14, 14);
        assertEquals(red, bulb.lastColor());
        assertEquals(red, ColorItems.getLastPickedColor(activity));
    }
}
