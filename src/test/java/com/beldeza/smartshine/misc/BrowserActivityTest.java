/*
 * Launches BrowserActivity with url_type "Register", then checks that the toolbar shows the
 * register title and that the WebView loaded the register page.
 */
package com.beldeza.smartshine.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

  @Test
  public void registerShowsItsTitleAndPage() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
        .putExtra("url_type", "Register");
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();

    assertEquals("Register Product", ((TextView) browser.findViewById(R.id.toolbar_tv_title)).getText().toString());
    WebView page = browser.findViewById(R.id.browser_view);
    // Robolectric's WebView shadow records loadUrl calls without fetching anything, so only the
    // requested URL is compared.
    assertEquals("https://www.smartbulb.example/register/", shadowOf(page).getLastLoadedUrl());
  }
}
