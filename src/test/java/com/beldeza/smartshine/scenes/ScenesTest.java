/*
 * Robolectric tests that drive the scene screens (themes list, default, advance, featured and
 * create-scene) against two recording bulbs registered in BeldezaApp.mapConnectedBulbs. They check
 * which colours and commands reach which bulb, and what ends up in DataSource and the default
 * shared preferences. setUp registers bulbs A and B before every test, and tearDown empties the
 * static bulb and group maps so nothing carries over. Screens are started either from hand-built
 * intents or from the intent the previous screen started, which chains DefaultActivity into
 * ThemesActivity or AdvanceActivity into FeaturedActivity. Assertions on a bulb's recorded colours
 * or commands go through waitFor, which polls until they appear.
 */
package com.beldeza.smartshine.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.AdvanceActivity;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.activities.CreateSceneActivity;
import com.beldeza.smartshine.activities.DefaultActivity;
import com.beldeza.smartshine.activities.FeaturedActivity;
import com.beldeza.smartshine.activities.ThemesActivity;
import com.beldeza.smartshine.database.DataSource;
import com.beldeza.smartshine.vos.Scene;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScenesTest {
    /**
     * Two distinct addresses, so a test can show that a send aimed at one bulb leaves the other
     * bulb's recording empty.
     */
    private static final String A = "AA:BB:CC:DD:EE:01";
    private static final String B = "AA:BB:CC:DD:EE:02";

    private Context ctx;
    private RecordingBulb bulbA;
    private RecordingBulb bulbB;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // clearInstancesForTest runs before initializeApp so that the default Firebase app left by
        // an earlier test does not clash with the new one.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(ctx);
        bulbA = new RecordingBulb(ctx, A);
        bulbB = new RecordingBulb(ctx, B);
        // Registering the recorders under their addresses is how the screens reach them. The map
        // is static, which is why tearDown clears it.
        BeldezaApp.mapConnectedBulbs.put(A, bulbA);
        BeldezaApp.mapConnectedBulbs.put(B, bulbB);
    }

    @After
    public void tearDown() {
        // Both maps are static and shared by every test in the run. Clearing them keeps a later
        // test from sending to these recorders.
        BeldezaApp.mapConnectedBulbs.clear();
        BeldezaApp.mapConnectedGroups.clear();
    }

    @Test
    public void presetSceneTappedForBulbSendsItsColour() {
        // ItemType 1234 together with Address targets a single bulb. The group tests use 4321 with
        // GroupID and Addresses instead.
        Intent intent = new Intent(ctx, ThemesActivity.class)
                .putExtra("Theme Type", "Preset Scenes").putExtra("ItemType", 1234).putExtra("Address", A);
        ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class, intent).setup().get();

        // Row 2 is tapped, and the assertion compares against index 2 of preset_scene_colors, so
        // list rows and the colour array must stay in the same order.
        click(activity.findViewById(R.id.themes_lv), 2);

        waitFor(() -> bulbA.colors.size() == 1);
        assertEquals(color(R.array.preset_scene_colors, 2), (int) bulbA.colors.get(0));
        // Bulb B is connected as well, so an empty list here shows that the colour went only to
        // the addressed bulb.
        assertTrue(bulbB.colors.isEmpty());
    }

    @Test
    public void sceneChosenFromDefaultActivityBecomesTheBulbsDefault() {
        DataSource db = openDb();
        // A prior default row for bulb A, so the count check below can show that it was replaced
        // and not added to.
        db.insertDefault(A, "Old", 0xFF000001);

        // The white row of DefaultActivity must start ThemesActivity with the Shades of White
        // list.
        Intent themes = nextStarted(DefaultActivity.class, R.id.default_white_relative);
        assertEquals("Shades of White", themes.getStringExtra("Theme Type"));
        ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class, themes).setup().get();
        click(activity.findViewById(R.id.themes_lv), 3);

        // The name and the colour are both read at index 3 of their arrays, matching the tapped
        // row.
        String name = ctx.getResources().getStringArray(R.array.white_scene_names)[3];
        assertEquals(name, db.getDefaultName(A));
        assertEquals(color(R.array.white_scene_colors, 3), db.getDefaultColor(A));
        // removeDefault ran first: the bulb keeps one default row
        Cursor c = db.database.rawQuery("SELECT COUNT(*) FROM custom_scene WHERE address=?", new String[]{A});
        c.moveToFirst();
        // A count of 1 where the Old row already existed means no second row was added.
        assertEquals(1, c.getInt(0));
        c.close();
        db.close();
        // Choosing a default closes the list screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultActivityOpenedForAGroupKeepsTheGroupAsTarget() {
        // Group target: ItemType 4321, GroupID 7 and both addresses in the order A, B.
        Intent intent = new Intent(ctx, DefaultActivity.class).putExtra("ItemType", 4321)
                .putExtra("GroupID", 7L).putStringArrayListExtra("Addresses", new ArrayList<>(Arrays.asList(A, B)));
        DefaultActivity screen = Robolectric.buildActivity(DefaultActivity.class, intent).setup().get();
        screen.findViewById(R.id.default_preset_relative).performClick();
        // The preset row's started intent goes to ThemesActivity unchanged, so the group extras
        // must survive the hop through DefaultActivity.
        Intent themes = shadowOf(screen).getNextStartedActivity();
        ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class, themes).setup().get();
        click(activity.findViewById(R.id.themes_lv), 2);

        // Each bulb must get exactly one colour. Only B's value is compared; A's count alone shows
        // that it was reached.
        waitFor(() -> bulbA.colors.size() == 1 && bulbB.colors.size() == 1);
        assertEquals(color(R.array.preset_scene_colors, 2), (int) bulbB.colors.get(0));
    }

    @Test
    public void mySceneIsSavedRenamedAndDeleted() {
        Intent intent = new Intent(ctx, ThemesActivity.class)
                .putExtra("Theme Type", "My Scenes").putExtra("ItemType", 1234).putExtra("Address", A);
        ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.themes_lv);

        activity.findViewById(R.id.themes_btn_add).performClick();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreateSceneActivity.class.getName(), create.getComponent().getClassName());
        // receiveResult hands back a name and colour as CreateSceneActivity would, without running
        // that screen.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, result("Cozy", 0xFF112233));

        List<Scene> scenes = savedScenes();
        assertEquals(1, scenes.size());
        assertEquals("Cozy", scenes.get(0).getName());
        // The timestamp is kept so the later check can show that renaming updated the same scene
        // and made no new one.
        long key = scenes.get(0).getTimeStamp();
        assertTrue(key > 0);
        // Saving a scene sets the Custom Scenes preference; after the last scene is deleted it
        // must read false again.
        assertTrue(customScenes());
        assertEquals(1, list.getAdapter().getCount());

        // Option 0 of the row menu is rename. It starts CreateSceneActivity again, passing the
        // current name in existing_name.
        chooseOption(list, 0);
        Intent rename = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Cozy", rename.getStringExtra("existing_name"));
        // The user types a new name and picks no colour.
        CreateSceneActivity screen = Robolectric.buildActivity(CreateSceneActivity.class, rename).setup().get();
        // Saving with no colour picked opens the name dialog. The later colour check shows that
        // 0xFF112233 is kept when no colour is chosen.
        screen.findViewById(R.id.button_create_theme_save).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_new_scene_dialog)).setText("Cozy Evening");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handling finish and set the result before getResultIntent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The rename screen's own result intent is passed back, so the real hand-off between the
        // two screens is exercised.
        shadowOf(activity).receiveResult(rename, Activity.RESULT_OK, shadowOf(screen).getResultIntent());

        scenes = savedScenes();
        assertEquals(1, scenes.size());
        assertEquals("Cozy Evening", scenes.get(0).getName());
        assertEquals(0xFF112233, scenes.get(0).getColor());
        assertEquals(key, scenes.get(0).getTimeStamp());

        // Option 1 deletes. The stored list, the adapter, the empty view and the preference must
        // all follow.
        chooseOption(list, 1);
        assertTrue(savedScenes().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.themes_tv_empty).getVisibility());
        assertTrue(!customScenes());
    }

    @Test
    public void powerFailureSwitchSendsThePowerFailureCommand() {
        // The turn-off row of DefaultActivity leads to AdvanceActivity for bulb A.
        Intent advance = nextStarted(DefaultActivity.class, R.id.default_turn_off_relative);
        AdvanceActivity activity = Robolectric.buildActivity(AdvanceActivity.class, advance).setup().get();

        // The first tap turns the mode on. The recorder stores commands as strings in order, so
        // each command can be checked by index.
        activity.findViewById(R.id.advance_switch_layout).performClick();
        waitFor(() -> bulbA.commands.size() == 1);
        assertEquals("power failure", bulbA.commands.get(0));

        // switching the mode off sends its opposite
        activity.findViewById(R.id.advance_switch_layout).performClick();
        waitFor(() -> bulbA.commands.size() == 2);
        assertEquals("power opposite", bulbA.commands.get(1));
    }

    @Test
    public void featuredSceneColoursTwoBulbGroupOneColourPerBulb() {
        // Featured Effects opened for a two-bulb group. Here the switch row starts
        // FeaturedActivity instead of sending a command.
        Intent advance = new Intent(ctx, AdvanceActivity.class)
                .putExtra("Advance Setting", "Featured Effects").putExtra("ItemType", 4321)
                .putExtra("GroupID", 7L).putStringArrayListExtra("Addresses", new ArrayList<>(Arrays.asList(A, B)));
        AdvanceActivity advanceActivity = Robolectric.buildActivity(AdvanceActivity.class, advance).setup().get();
        advanceActivity.findViewById(R.id.advance_switch_layout).performClick();
        Intent featured = shadowOf(advanceActivity).getNextStartedActivity();
        assertEquals(FeaturedActivity.class.getName(), featured.getComponent().getClassName());

        FeaturedActivity activity = Robolectric.buildActivity(FeaturedActivity.class, featured).setup().get();
        // Row 0 of the second featured list. The expected colours come from
        // featured_sunset_colors.
        click(activity.findViewById(R.id.featured_layout_list_2), 0);

        waitFor(() -> bulbA.colors.size() == 1 && bulbB.colors.size() == 1);
        TypedArray colors = ctx.getResources().obtainTypedArray(R.array.featured_sunset_colors);
        // The addresses were given as A then B, and the assertions expect colour 0 on A and colour
        // 1 on B.
        assertEquals(colors.getColor(0, 0), (int) bulbA.colors.get(0));
        assertEquals(colors.getColor(1, 0), (int) bulbB.colors.get(0));
        colors.recycle();
    }

    /**
     * Opens the screen for bulb A, taps the row and gives back the intent it started.
     */
    private Intent nextStarted(Class<? extends Activity> screen, int rowId) {
        // Always targets bulb A as a single bulb.
        Intent intent = new Intent(ctx, screen).putExtra("ItemType", 1234).putExtra("Address", A);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        activity.findViewById(rowId).performClick();
        // Robolectric returns null here if the tap started nothing, and a caller's later
        // getStringExtra would then throw.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Taps the options button of the first row, then the option (0 rename, 1 delete).
     */
    private void chooseOption(ListView list, int option) {
        // The row view is built straight from the adapter, so its menu button can be clicked
        // without the list being laid out.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.scene_item_more).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, option, option);
        // Idle so the chosen action finishes before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(ListView list, int position) {
        // Like chooseOption, this builds the row view from the adapter. It passes the position as
        // both the position and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static Intent result(String name, int color) {
        // Carries the same two extras the rename path gets back from the real CreateSceneActivity:
        // new_name and the selected colour.
        return new Intent().putExtra("new_name", name).putExtra(CreateSceneActivity.KEY_SELECTED_COLOR, color);
    }

    private int color(int array, int index) {
        // The TypedArray is recycled after reading. 0 is the fallback if the entry has no colour.
        TypedArray colors = ctx.getResources().obtainTypedArray(array);
        int color = colors.getColor(index, 0);
        colors.recycle();
        return color;
    }

    private boolean customScenes() {
        // Reads false when the preference was never written.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("Custom Scenes", false);
    }

    private DataSource openDb() {
        DataSource db = new DataSource(ctx);
        db.open();
        return db;
    }

    private List<Scene> savedScenes() {
        DataSource db = openDb();
        List<Scene> scenes = db.getAllScenes();
        db.close();
        return scenes;
    }

    /**
     * The screens send through AsyncTasks, which run on real background threads here.
     */
    private static void waitFor(BooleanSupplier done) {
        // Five-second deadline. Each pass idles the main looper so posted results run, then sleeps
        // 20 ms, giving at most about 250 polls.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends polling early, and the final assert still decides the outcome.
                return;
            }
        }
        // The condition is checked once more after the loop, so a condition met at the deadline
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
