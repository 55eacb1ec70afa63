/*
 * Puts a recording bulb in the connected map and starts CreateSceneActivity for its address.
 * saveAs then goes through the save flow: tap the wheel's centre, press save, type a name in the
 * dialog and confirm it. An accepted name must finish the activity with RESULT_OK and the picked
 * colour and name. A refused name must leave it open and show a snackbar.
 */
package com.beldeza.smartshine.colors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.activities.CreateSceneActivity;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateSceneActivityTest {

    private CreateSceneActivity activity;

    @Before
    public void setUp() {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The bulb is registered before the activity is built, so it is already in the map when
        // the activity starts.
        BeldezaApp.mapConnectedBulbs.put(ColorsFragmentTest.ADDRESS,
                new RecordingBulb(RuntimeEnvironment.getApplication(), ColorsFragmentTest.ADDRESS));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateSceneActivity.class)
                .putExtra("ItemType", 1234).putExtra("Address", ColorsFragmentTest.ADDRESS);
        activity = Robolectric.buildActivity(CreateSceneActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        BeldezaApp.mapConnectedBulbs.clear();
    }

    private void saveAs(String name) {
        View wheel = activity.findViewById(R.id.color_wheel);
        // The tap at the centre picks the palette colour before the save button is pressed.
        ColorsFragmentTest.touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        activity.findViewById(R.id.button_create_theme_save).performClick();
        // The latest dialog is the name dialog that the save button opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_new_scene_dialog)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted after confirming, such as setting the result and finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedSceneReturnsPickedColourAndName() {
        saveAs("Evening Blue");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("Evening Blue", data.getStringExtra("new_name"));
        // The bulb is dark, so the slider is at full: the palette's own colour comes back.
        assertEquals(ColorsFragmentTest.withValue(ColorsFragmentTest.COLOR_SPACE, 1f),
                data.getIntExtra(CreateSceneActivity.KEY_SELECTED_COLOR, 0));
    }

    @Test
    public void oneLetterNameIsRefused() {
        // A single letter padded with spaces. It must be refused whether or not the spaces count.
        saveAs(" A ");

        assertFalse(activity.isFinishing());
        // Finds the snackbar's text through Material's snackbar_text id in the decor view.
        TextView message = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(message);
        assertEquals(activity.getString(R.string.please_choose), message.getText().toString());
    }
}
