/*
 * Passes built RemoteMessage objects straight to MyFirebaseMessagingService.onMessageReceived,
 * without any network, and reads the posted notifications from the shadowed NotificationManager.
 * One test sends two deal messages and collects the URL from each notification's content intent.
 * The other sends a message with no topic and expects no notification.
 */
package com.beldeza.smartshine.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beldeza.smartshine.activities.BrowserActivity;
import com.beldeza.smartshine.notifications.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A pushed message becomes a notification whose tap opens the screen its topic names.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

  /**
   * Created through Robolectric.setupService, so onCreate has run before any message arrives.
   */
  private MyFirebaseMessagingService service;
  private NotificationManager notificationManager;

  @Before
  public void setUp() {
    service = Robolectric.setupService(MyFirebaseMessagingService.class);
    notificationManager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Builds a data-only message. Topic "deal" is expected to lead to a Promotional browser intent,
   * and dealUrl carries the page that intent must open.
   */
  private static RemoteMessage deal(String url) {
    return new RemoteMessage.Builder("sender@fcm.googleapis.com")
        .addData("topic", "deal").addData("title", "Weekend deal")
        .addData("body", "Bulbs at half price").addData("dealUrl", url).build();
  }

  @Test
  public void dealOpensBrowserWithItsUrl() {
    // Two deals: each notification must keep its own URL.
    service.onMessageReceived(deal("https://deals.example/one"));
    // Distinct URLs expose a shared or overwritten PendingIntent, because the set below would then
    // hold one URL instead of two.
    service.onMessageReceived(deal("https://deals.example/two"));

    Set<String> urls = new HashSet<>();
    for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
      assertEquals("com.beldeza.smartshine.notifications", notification.getChannelId());
      assertEquals("Weekend deal", notification.extras.getString(Notification.EXTRA_TITLE));
      // The shadow returns the intent the PendingIntent was created with, so its target and extras
      // can be checked without firing it.
      Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals(BrowserActivity.class.getName(), opens.getComponent().getClassName());
      assertEquals("Promotional", opens.getStringExtra("url_type"));
      urls.add(opens.getStringExtra("url"));
    }
    // Comparing as a set ignores the order in which the shadow returns notifications.
    assertEquals(Set.of("https://deals.example/one", "https://deals.example/two"), urls);
  }

  @Test
  public void messageWithoutTopicPostsNothing() {
    service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
        .addData("title", "Hello").addData("body", "No topic").build());
    assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
  }
}
