package com.beldeza.smartshine.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.SettingsActivity;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The push switch stores "Push_Preference", and leaving the screen queues the matching
 * subscribe ("S!") or unsubscribe ("U!") of "smart_light" in Firebase Messaging's topic store.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  private Context context;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    // The client keeps its topic store in a static field: an earlier test's one writes elsewhere.
    Field topics = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference");
    topics.setAccessible(true);
    topics.set(null, null);
    // The phone's part: FirebaseInitProvider would do this at start.
    FirebaseApp.clearInstancesForTest();
    FirebaseApp.initializeApp(context);
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  @Test
  public void switchStoresPreferenceAndTopicFollowsIt() throws Exception {
    ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
    Switch push = screen.get().findViewById(R.id.activity_settings_tv_switch_push);
    assertTrue(push.isChecked());

    // Turning off asks first; backing out of the question must not be possible.
    push.performClick();
    AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertFalse(shadowOf(ask).isCancelable());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(prefs.getBoolean("Push_Preference", true));
    screen.pause().stop().destroy();
    awaitTopicOperation("U!smart_light");

    screen = Robolectric.buildActivity(SettingsActivity.class).setup();
    push = screen.get().findViewById(R.id.activity_settings_tv_switch_push);
    assertFalse(push.isChecked());
    push.performClick();
    assertTrue(prefs.getBoolean("Push_Preference", false));
    screen.pause().stop().destroy();
    awaitTopicOperation("S!smart_light");
  }

  @Test
  public void decliningKeepsPushOn() {
    Switch push = Robolectric.buildActivity(SettingsActivity.class).setup().get()
        .findViewById(R.id.activity_settings_tv_switch_push);
    push.performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
        .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(push.isChecked());
    assertTrue(prefs.getBoolean("Push_Preference", true));
  }

  /** The client writes its topic queue on background executors, continued on the main looper. */
  private void awaitTopicOperation(String operation) throws InterruptedException {
    SharedPreferences store = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (store.getString("topic_operation_queue", "").contains(operation)) {
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no " + operation + " in " + store.getString("topic_operation_queue", ""));
  }
}
