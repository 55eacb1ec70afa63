/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * hands each message to processNotification, which reads title, body and image URL from the
 * notification payload or, when that is absent, from the data map, and picks a tap target from the
 * data entry "topic". It creates the high-importance channel on Android 8.0 and later, fetches any
 * image synchronously through getBitmapFromURL, and posts under a random id. getBitmapFromURL and
 * the builder share the bitmap field: the download thread writes it, and the caller reads it after
 * joining that thread.
 */
package com.beldeza.smartshine.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BrowserActivity;
import com.beldeza.smartshine.activities.WelcomeActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final static String ADMIN_CHANNEL_ID = "com.beldeza.smartshine.notifications";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent pendingIntent;
    private static final String NOTIFICATION_ID_EXTRA = "notificationId";
    private static final String DEAL_URL_EXTRA = "dealUrl";
    private Intent notificationIntent;
    private int notification_type;
    private int notificationId;
    Bitmap bitmap;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Any failure in building or posting is only logged, so nothing propagates out of the
        // messaging callback.
        try {
            processNotification(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Registers the single channel that every notification here is posted to. It is called only on
     * API 26 and later, because NotificationChannel does not exist below that.
     */
    private void setupChannels(){

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();

        String adminChannelName = "Global channel";
        String adminChannelDescription = "Notifications from the Beldeza.io";

        NotificationChannel adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableVibration(true);
        adminChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),attributes);

        // notificationManager is assigned in processNotification just before this call, so this
        // only guards against getSystemService returning null.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }
    private void processNotification(RemoteMessage message) {
        Intent intent;
        try {
            // Default target is WelcomeActivity, reusing an instance already on top of the stack.
            // It stays in effect for any topic the switch below does not match.
            intent= new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            //get topic
            String notificationInfoTopic = message.getData().get("topic");
            String notificationInfoTitle = null;
            String notificationInfoText = null;
            String notificationInfoImgUrl = null;

            // Check if message contains a notification payload.
            if (message.getNotification() != null) {
                notificationInfoTitle = message.getNotification().getTitle();
                notificationInfoText = message.getNotification().getBody();
                if (message.getNotification().getImageUrl() != null) {
                    notificationInfoImgUrl = message.getNotification().getImageUrl().toString();
                }
            } else {
                // Data-only messages carry the same fields under the keys title, body and image,
                // and a missing key leaves the value null.
                notificationInfoTitle = message.getData().get("title");
                notificationInfoText = message.getData().get("body");
                if (message.getData().containsKey("image")) {
                    notificationInfoImgUrl = message.getData().get("image");
                }
            }


            // A message without a topic is dropped and posts no notification.
            if (notificationInfoTopic == null) {
                return;
            }

            switch (notificationInfoTopic) {
                case "home":
                    intent = new Intent(this, WelcomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    break;
                case "deal":
                    // Opens the in-app browser on the URL from the dealUrl data entry and passes
                    // the notification title along.
                    intent = new Intent(this, BrowserActivity.class);
                    intent.putExtra("url_type","Promotional");
                    intent.putExtra("url",message.getData().get(DEAL_URL_EXTRA));
                    intent.putExtra("title",notificationInfoTitle);

                    break;
                case "update":
                    // Hands the dealUrl link to whatever app handles ACTION_VIEW for it.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(message.getData().get(DEAL_URL_EXTRA)));
                    break;
            }

            Random notificationRandom = new Random();

            // A random id, which may be negative, makes each message post a new notification
            // instead of replacing the last one. As the request code it also keeps each
            // notification's own target intent and extras.
            int notificationId = notificationRandom.nextInt();
            // FLAG_ONE_SHOT lets the pending intent fire only once. FLAG_IMMUTABLE stops the
            // receiving side from altering it, and apps targeting Android 12 or later must set a
            // mutability flag.
            PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // Needed both for creating the channel and for posting the notification
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setupChannels();
            }

            Random random = new Random();

            // Random fully saturated hue for the accent color
            float[] hsv = new float[]{random.nextInt(360),1,1};

            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The base style shows the full body when expanded. A picture style replaces it only
            // if an image loads.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setColor(Color.HSVToColor(hsv))
                    .setContentTitle(notificationInfoTitle)
                    .setContentText(notificationInfoText)
                    .setAutoCancel(true)
                    .setSound(defaultSound)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationInfoText))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            if (notificationInfoImgUrl != null) {
                try {
                    // Blocks until the download finishes. A failed or undecodable download yields
                    // null, and the text-only style stays.
                    Bitmap bitmap_to_Set = getBitmapFromURL(notificationInfoImgUrl);

                    if (bitmap_to_Set != null) {
                        notificationBuilder.setLargeIcon(bitmap_to_Set);
                        // bigLargeIcon(null) hides the thumbnail in the expanded view, so the
                        // image shows only once, as the big picture.
                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigLargeIcon(null)
                                .bigPicture(bitmap)
                                .setSummaryText(notificationInfoText)
                                .setBigContentTitle(notificationInfoTitle));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            notificationBuilder.setContentIntent(pIntent);

            try {
                // Uses the same random id that served as the pending intent's request code.
                notificationManager.notify(notificationId, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads and decodes an image on a worker thread and waits for it with join, so it returns
     * only after the fetch has finished or failed. The result passes through the shared bitmap
     * field, which is reset to null first so a failed fetch cannot return an earlier image.
     * Because of join, the caller sees the worker's write.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            bitmap = null;

            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(src);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        // decodeStream returns null when the bytes are not a decodable image.
                        bitmap = BitmapFactory.decodeStream(input);
                        input.close();
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            myThread.setPriority(Thread.MAX_PRIORITY);
            myThread.start();
            // An InterruptedException from join falls into the outer catch, and the method returns
            // null.
            myThread.join();

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
