/*
 * Runs a started, unbound foreground service that keeps an ongoing notification up while lights
 * are colour-synced, and lets other code push colours to bulbs off the main thread. An intent
 * whose action equals START_SERVICE creates the channel (API 26 and up), builds the notification
 * and moves the service to the foreground. Any other non-null action stops it. onCreate publishes
 * the running service through the static instance and onDestroy clears it, so getInstance returns
 * null whenever the service is not alive and callers of Updatecolor must check for that.
 */
package com.beldeza.smartshine.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.WelcomeActivity;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;

public class MusicSync extends Service
{
	private static final String TAG = "music-sync";
	/**
	 * Holds the live service between onCreate and onDestroy; null at all other times.
	 */
	private static MusicSync instance = null;

	public static String START_SERVICE = "beldeza.smartshine.sync.start";
	public static String STOP_SERVICE = "beldeza.smartshine.sync.stop";

	public static int Notification_ID = 101;

	public static MusicSync getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A sticky restart by the system delivers a null intent. That case, and intents without an
		// action, fall through without changing foreground state.
		if(intent != null && intent.getAction() != null)
		{
			if(intent.getAction().equals(START_SERVICE))
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					createNotificationChannel();
				}

				Intent notificationIntent = new Intent(this, WelcomeActivity.class);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent pendingIntent  = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

				// The channel id must match the one createNotificationChannel registers.
				// setProgress(0, 100, true) shows an animated indeterminate bar rather than a
				// percentage.
				Notification notification = new NotificationCompat.Builder(this, "beldeza-sync")
						.setContentTitle("Beldeza HomePlus")
						.setTicker("Beldeza HomePlus")
						.setContentText("Beldeza Lights are syncing")
						.setSmallIcon(R.drawable.ic_stat_name)
						.setContentIntent(pendingIntent)
						.setProgress(0, 100, true)
						.setOngoing(true).build();

				startForeground(Notification_ID, notification);
			}
			else
			{
				try
				{
					// Each stop step has its own try, so a failure in stopForeground still lets
					// stopSelf run.
					stopForeground(true);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					stopSelf();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return START_STICKY;
	}

	private void createNotificationChannel()
	{
		String channelId = "beldeza-sync";
		CharSequence channelName = "Beldeza Light Sync";
		int importance = NotificationManager.IMPORTANCE_NONE;

		NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
		channel.setLightColor(Color.BLUE);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(channel);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		instance = null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}


	/**
	 * Each call starts a new maximum-priority thread that sends the colour with second argument 0
	 * and then marks the device as on. Exceptions in the thread or while starting it are only
	 * printed, so the caller gets no failure signal.
	 */
	public void Updatecolor(final BeldezaBulbDevice device,final int color)
	{
		try
		{
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Log.i(TAG, "RunnableUpdateColor deviceName: " + device.getDeviceMacAddress());

						device.sendBulbColor(color, 0);
						device.setIsTurnedOn(true);

					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
}
