/*
 * Starts WelcomeActivity with a launcher intent and checks that it starts HomeActivity and
 * finishes. It then builds HomeActivity from the intent it was given, and the test passes if that
 * setup does not throw.
 */
package com.beldeza.smartshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.beldeza.smartshine.activities.HomeActivity;
import com.beldeza.smartshine.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeAndFinishes() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.beldeza.smartshine");
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup();

        // If no activity was started this is null, and the next line fails with a
        // NullPointerException.
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.get().isFinishing());
        Robolectric.buildActivity(HomeActivity.class, next).setup();
    }
}
