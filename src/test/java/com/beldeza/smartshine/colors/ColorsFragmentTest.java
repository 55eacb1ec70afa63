/*
 * Adds ColorsFragment to a plain AppCompatActivity whose intent names a recording bulb, taps the
 * colour wheel, and checks which colours the bulb receives. The static address, palette colours,
 * touch and withValue are also used by the other colour tests in this package.
 */
package com.beldeza.smartshine.colors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.fragments.ColorsFragment;
import com.beldeza.smartshine.util.colorpickerv2.ColorPickerV2;
import com.beldeza.smartshine.views.toggleswitch.ToggleSwitch;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorsFragmentTest {

    /**
     * The key the recording bulb is put under, and the Address extra the screens under test are
     * given.
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /** The placeholder colour_space and wam_white palettes. */
    static final int COLOR_SPACE = 0xFF2979FF;
    static final int WARM_WHITE = 0xFFFFE0B2;

    private RecordingBulb bulb;
    private ColorPickerV2 wheel;

    @Before
    public void setUp() {
        // Each test starts from a freshly initialised default Firebase app, with nothing left over
        // from an earlier test.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // AsyncTasks run inline, so anything they send has been recorded before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bulb = new RecordingBulb(RuntimeEnvironment.getApplication(), ADDRESS);
        BeldezaApp.mapConnectedBulbs.put(ADDRESS, bulb);
    }

    @After
    public void tearDown() {
        BeldezaApp.mapConnectedBulbs.clear();
    }

    private View showFragment() {
        Intent intent = new Intent().putExtra("ItemType", 1234).putExtra("Address", ADDRESS);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class, intent).setup().get();
        // commitNow adds the fragment at once. Idling then runs the work it posted.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ColorsFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(android.R.id.content);
        wheel = root.findViewById(R.id.color_wheel);
        return root;
    }

    static void touch(View view, float x, float y) {
        // A down and an up at the same time and point with no move in between, so the view sees a
        // single tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Keeps hue and saturation and replaces only the HSV value. For COLOR_SPACE with 0.5 the
     * largest channel drops from 255 to about half.
     */
    static int withValue(int color, float value) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = value;
        return Color.HSVToColor(hsv);
    }

    @Test
    public void pickOnWheelSendsPickedHueAtSliderBrightness() {
        // The bulb shows red 128 (stored as a signed byte): the slider opens at 50 %.
        bulb.setRed((byte) 0x80);
        showFragment();
        // The touch point comes from the wheel's size, so it must have been laid out.
        assertTrue(wheel.getWidth() > 0);

        // The expected colour is COLOR_SPACE at the slider's 50 % value.
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);

        assertTrue(bulb.sentColors.size() > 0);
        assertEquals(withValue(COLOR_SPACE, 0.5f), bulb.lastColor());
    }

    @Test
    public void touchOutsideRoundPaletteSendsNothing() {
        showFragment();
        // Point (1,1) is a corner of the square view, outside the round palette.
        touch(wheel, 1, 1);
        assertEquals(0, bulb.sentColors.size());
    }

    @Test
    public void whiteToggleSwitchesPaletteWithoutSending() {
        View root = showFragment();
        ToggleSwitch toggle = root.findViewById(R.id.wheel_switch);
        assertEquals(COLOR_SPACE, wheel.getColorEnvelope().getColor());

        ((ViewGroup) toggle).getChildAt(1).performClick();

        assertEquals(1, toggle.getCheckedTogglePosition());
        assertEquals(WARM_WHITE, wheel.getColorEnvelope().getColor());
        // Switching palette only changes what the wheel shows; no colour is sent to the bulb.
        assertEquals(0, bulb.sentColors.size());

        // At full brightness white mode keeps the value just below full.
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        assertEquals(withValue(WARM_WHITE, 0.96f), bulb.lastColor());
    }
}
