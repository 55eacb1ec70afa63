/*
 * Keeps BLE GATT connections to bulbs and turns their callbacks into app-wide broadcasts, while
 * showing a foreground notification whose buttons act on the connected bulbs. Clients bind through
 * LocalBinder or use the static instance, call connect to open a GATT per device, and then read,
 * write or subscribe to characteristics by device. Each of these finds the GATT by MAC address in
 * the static listConnectedGatts. Connection, discovery, read, write, change and RSSI events arrive
 * on bluetoothGattCallback and are rebroadcast with the device MAC under "Address". The
 * notification's off, 25 and full actions reach NotificationListener, which applies them to every
 * connected bulb in BeldezaApp.mapConnectedBulbs.
 */
package com.beldeza.smartshine.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.activities.WelcomeActivity;
import com.beldeza.smartshine.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BLEBulbService extends Service
{
	/**
	 * Set in onCreate and cleared in onDestroy; null while the service is not running.
	 */
	public static BLEBulbService instance=null;
	public static String START_SERVICE = "com.beldeza.smartshine.notification.start";
	public static String STOP_SERVICE = "com.beldeza.smartshine.notification.stop";

	public static int Notification_ID = 102;
	private NotificationManager manager;

	public static BLEBulbService getInstance()
	{
		return instance;
	}
	/**
	 * Returned by onBind so a bound client in the same process can call getService and use the
	 * service object directly.
	 */
	public class LocalBinder extends Binder {
		public BLEBulbService getService() {
			return BLEBulbService.this;
		}
	}

	private static final String TAG = "BLEBulbService";
	public final static String ACTION_GATT_CONNECTING = "com.beldeza.smartshine.service.ACTION_GATT_CONNECTING";
	public final static String ACTION_GATT_CONNECTED = "com.beldeza.smartshine.service.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.beldeza.smartshine.service.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.beldeza.smartshine.service.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.beldeza.smartshine.service.ACTION_DATA_AVAILABLE";
	public final static String ACTION_DATA_WRITTEN = "com.beldeza.smartshine.service.ACTION_DATA_WRITTEN";
	/**
	 * Intent extra key for the raw characteristic bytes in data broadcasts.
	 */
	public final static String EXTRA_DATA = "com.beldeza.smartshine.service.EXTRA_DATA";
	/**
	 * Intent extra key for the characteristic UUID string that accompanies EXTRA_DATA.
	 */
	public final static String SMARTSHINE_CHARACTERISTIC_ID = "com.beldeza.smartshine.service.characteristic";
	public final static String ACTION_GAT_RSSI = "com.beldeza.smartshine.service.RSSI";

	private final IBinder iBinder = new LocalBinder();
	/**
	 * Static, so the list outlives a single service instance. Devices added through
	 * initBluetoothDevice get at most one entry per MAC, because an existing entry is reused.
	 */
	private static ArrayList<BluetoothGatt> listConnectedGatts = new ArrayList<>();

	@Override
	public void onCreate()
	{
		super.onCreate();


		instance = this;

		try
		{
			// These three actions match the notification buttons. Registering with
			// RECEIVER_NOT_EXPORTED accepts broadcasts only from this app, which is why each
			// button intent sets this package.
			IntentFilter filter = new IntentFilter();
			filter.addAction("off");
			filter.addAction("25");
			filter.addAction("full");
			ContextCompat.registerReceiver(this, NotificationListener, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
			// createNotificationChannel and onStartCommand both rely on manager being set here.
			manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		}catch (Exception e )
		{
			e.printStackTrace();
		}



	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		instance = null;

		try
		{
			// Wrapped because unregistering a receiver that was never registered throws
			// IllegalArgumentException.
			unregisterReceiver(NotificationListener);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_SERVICE builds the control notification and enters the foreground. Any other
		// non-null action leaves the foreground and stops the service. A null intent from a sticky
		// restart changes nothing.
		if(intent != null && intent.getAction() != null)
		{
			if(intent.getAction().equals(START_SERVICE))
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					createNotificationChannel();
				}

				Intent offIntent = new Intent();
				offIntent.setAction("off");
				offIntent.setPackage(getPackageName());
				// All three broadcasts use request code 0 but differ by action, so they resolve to
				// separate PendingIntents. FLAG_UPDATE_CURRENT refreshes an existing one rather
				// than keeping its old extras.
				PendingIntent offPendingIntent = PendingIntent.getBroadcast(this, 0, offIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				Intent m25Intent = new Intent();
				m25Intent.setAction("25");
				m25Intent.setPackage(getPackageName());
				PendingIntent m25PendingIntent  = PendingIntent.getBroadcast(this, 0, m25Intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				Intent fullIntent = new Intent();
				fullIntent.setAction("full");
				fullIntent.setPackage(getPackageName());
				PendingIntent fullPendingIntent  = PendingIntent.getBroadcast(this, 0, fullIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


				Intent notificationIntent = new Intent(this, WelcomeActivity.class);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent pendingIntent  = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
				try
				{
					Notification notification = new NotificationCompat.Builder(this, "beldeza-control")

							.setContentTitle("SmartShine is Running in Background")
							.setSmallIcon(R.drawable.ic_stat_name)
							.addAction(R.drawable.ic_power_settings_new_black_24dp, "All OFF",offPendingIntent)
							.addAction(R.drawable.ic_brightness_5_black_24dp, "25% Brightness",m25PendingIntent)
							.addAction(R.drawable.ic_brightness_high_black_24dp, "Full Brightness",fullPendingIntent)
							.setCategory(Notification.CATEGORY_SERVICE)
							.setOngoing(true)
							.setContentIntent(pendingIntent)
							.build();


					startForeground(Notification_ID, notification);
					// startForeground already posts this notification under the same id; notify
					// posts it again unchanged.
					manager.notify(Notification_ID,notification);

				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
				{
				try
				{
					stopForeground(true);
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
		// The channel id must equal the builder's "beldeza-control". IMPORTANCE_LOW shows the
		// notification without sound.
		String channelId = "beldeza-control";
		CharSequence channelName = "Beldeza SmartShine Control";
		int importance = NotificationManager.IMPORTANCE_LOW;

		NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
		channel.setLightColor(Color.BLUE);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		manager.createNotificationChannel(channel);
	}


	/* Bind to activity */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients receive the LocalBinder, which gives in-process access to this service.
		return iBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}


	/**
	 * For a device that already has a GATT, retries connect() on it and returns whether the
	 * request was accepted. A new device gets a fresh GATT that is recorded, and the method
	 * returns true before any connection result exists. The outcome arrives later in
	 * onConnectionStateChange.
	 */
	public boolean initBluetoothDevice(BluetoothDevice device)
	{
		Log.d(TAG, "initBluetoothDevice " + device.getAddress());

		BluetoothGatt gatt = getBluetoothGatt(device);
		if(gatt != null)
		{
			if(gatt.connect())
			{
				Log.d(TAG, "Connect mac address: " + gatt.getDevice().getAddress() + ", size of connected gatts: " + listConnectedGatts.size());
				return true;
			}
			else
			{
				return false;
			}
		}

		Log.d(TAG, "Connect name: " + device.getName());

		// autoConnect false requests a direct connection attempt. The GATT is stored before it
		// connects, so later calls for this MAC find and reuse it.
		BluetoothGatt connectedGatt = device.connectGatt(this, false, bluetoothGattCallback);
		listConnectedGatts.add(connectedGatt);

		return true;
	}



	/**
	 * close releases the GATT client, so a later connect for this device builds a new GATT. An
	 * unknown device is ignored.
	 */
	public void disconnect(BluetoothDevice device)
	{
		BluetoothGatt gatt = getBluetoothGatt(device);
		if(gatt == null)
		{
			return;
		}
		gatt.close();
		listConnectedGatts.remove(gatt);
	}

	public boolean connect(BluetoothDevice device)
	{
		Log.d(TAG, "connect " + device.getAddress());
		return initBluetoothDevice(device);
	}

	/**
	 * State-only broadcast that carries just the action and the device MAC under "Address".
	 */
	private void broadcastUpdate(final String action, String mac)
	{
		Log.i(TAG, "broadcastUpdate");
		Intent intent = new Intent(action);
		intent.putExtra("Address", mac);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, String mac)
	{
		Log.i(TAG, "broadcastUpdate action: " + action);
		final Intent intent = new Intent(action);
		byte[] data = characteristic.getValue();
		// A null or empty value still broadcasts the action, but without the data, UUID or
		// "Address" extras, so receivers must handle a missing address.
		if(data != null && data.length > 0)
		{
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
			intent.putExtra(SMARTSHINE_CHARACTERISTIC_ID, characteristic.getUuid().toString());
			intent.putExtra("Address", mac);
		}
		sendBroadcast(intent);
	}

	public void readValue(BluetoothDevice device, BluetoothGattCharacteristic characteristic)
	{
		Log.i(TAG, "readValue " + device.getAddress() + ", UUID: " + characteristic.getUuid().toString());
		BluetoothGatt gatt = getBluetoothGatt(device);
		if(gatt == null)
		{
			Log.i(TAG, "No gatt found");
			return;
		}
		// The result arrives asynchronously in onCharacteristicRead, which rebroadcasts it as
		// ACTION_DATA_AVAILABLE.
		gatt.readCharacteristic(characteristic);
	}

	public void writeValue(BluetoothDevice device, BluetoothGattCharacteristic characteristic)
	{
		Log.i(TAG, "writeValue " + device.getAddress() + ", UUID: " + characteristic.getUuid().toString());
		BluetoothGatt gatt = getBluetoothGatt(device);
		if(gatt == null)
		{
			Log.i(TAG, "No gatt found");
			return;
		}
		// Sends whatever value the characteristic already holds. The result comes back
		// asynchronously in onCharacteristicWrite.
		gatt.writeCharacteristic(characteristic);
		Log.i(TAG, "Connected gatts: " + listConnectedGatts.size());
	}

	public void setCharacteristicNotification(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean enabled)
	{
		Log.i(TAG, "setCharacteristicNotification " + device.getAddress() + ", UUID: " + characteristic.getUuid().toString()
				+ ", enable: " + enabled);
		BluetoothGatt gatt = getBluetoothGatt(device);
		if(gatt == null)
		{
			Log.i(TAG, "No gatt found");
			return;
		}
		// Enables local delivery to onCharacteristicChanged; no descriptor is written by this
		// method.
		gatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * Returns null for an unknown device. The service list is populated only after discovery has
	 * finished, which is signalled by ACTION_GATT_SERVICES_DISCOVERED.
	 */
	public List<BluetoothGattService> getSupportedGattServices(BluetoothDevice device)
	{
		Log.i(TAG, "getSupportedGattServices " + device.getAddress());
		BluetoothGatt gatt = getBluetoothGatt(device);
		if(gatt == null)
		{
			Log.i(TAG, "No gatt found");
			return null;
		}
		return gatt.getServices();
	}

	/**
	 * Linear search by MAC string that returns the first match, or null.
	 */
	private BluetoothGatt getBluetoothGatt(BluetoothDevice device)
	{
		Log.i(TAG, "getBluetoothGatt " + device.getAddress());
		for(BluetoothGatt gatt : listConnectedGatts)
		{
			if(gatt.getDevice().getAddress().equals(device.getAddress()))
			{
				return gatt;
			}
		}
		return null;
	}

	// Various callback methods defined by the BLE API.
	private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			Log.i(TAG, "onConnectionStateChange" + " status: " + status + ", Address: " + gatt.getDevice().getAddress());

			String intentAction = null;
			if(newState == BluetoothProfile.STATE_CONNECTED)
			{
				// Discovery starts on every connect, and ACTION_GATT_CONNECTED is broadcast
				// immediately, before onServicesDiscovered reports.
				gatt.discoverServices();
				intentAction = ACTION_GATT_CONNECTED;
			}
			else if(newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				intentAction = ACTION_GATT_DISCONNECTED;
			}

			// Other states, such as connecting, leave intentAction null and broadcast nothing. The
			// status code is logged but not checked.
			if(intentAction != null && !intentAction.equals(""))
			{
				broadcastUpdate(intentAction, gatt.getDevice().getAddress());
			}
		}

		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			Log.i(TAG, "onServicesDiscovered status: " + status);
			// A failed discovery is only logged, so no ACTION_GATT_SERVICES_DISCOVERED broadcast
			// is sent.
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			Log.i(TAG, "onCharacteristicWrite status: " + status + ", characteristic uuid: " + characteristic.getUuid().toString());
			super.onCharacteristicWrite(gatt, characteristic, status);
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				broadcastUpdate(BLEBulbService.ACTION_DATA_WRITTEN, characteristic, gatt.getDevice().getAddress());
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			Log.i(TAG, "onCharacteristicRead status: " + status + ", characteristic uuid: " + characteristic.getUuid().toString());
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt.getDevice().getAddress());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			Log.i(TAG, "onCharacteristicChanged characteristic uuid: " + characteristic.getUuid().toString());
			// Notifications share ACTION_DATA_AVAILABLE with reads; receivers can tell them apart
			// only by the UUID extra.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt.getDevice().getAddress());
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			Log.i(TAG, "onReadRemoteRssi");
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				// The broadcast carries only the action and address, not the rssi value.
				broadcastUpdate(ACTION_GAT_RSSI, gatt.getDevice().getAddress());
			}
		}
	};

	 private BroadcastReceiver NotificationListener  = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			// Does nothing when no bulbs are known. Otherwise it walks every entry and applies the
			// action to each connected bulb, with each bulb in its own try so one failure does not
			// stop the rest.
			if(BeldezaApp.mapConnectedBulbs != null && !BeldezaApp.mapConnectedBulbs.isEmpty() && intent != null && intent.getAction() != null)
			{
				String action = intent.getAction();
				Log.i("test","ac " + action);

				for (Map.Entry<String, BeldezaBulbDevice> entry : BeldezaApp.mapConnectedBulbs.entrySet())
				{
					try
					{
						BeldezaBulbDevice bulb = entry.getValue();
						if(bulb != null)
						{
							if(bulb.isConnected())
							{
								switch (action)
								{
									case "off":
										bulb.turnOff();
										break;
									// Keeps the stored hue and saturation and sets HSV value to
									// 0.25, then reads the colour back from the bulb. For example,
									// stored (255, 0, 0) becomes about (64, 0, 0), and black (0,
									// 0, 0) becomes grey of about (64, 64, 64).
									case "25":
										int red = Util.getValue(bulb.getRed());
										int green = Util.getValue(bulb.getGreen());
										int blue = Util.getValue(bulb.getBlue());

										float[] hsvm25 = new float[3];

										Color.RGBToHSV(red, green, blue, hsvm25);

										hsvm25[2] = 0.25f;

										int colorm25 = Color.HSVToColor(hsvm25);

										bulb.sendBulbColor(colorm25,0);
										bulb.sendReadCurrentColor();

										break;

									// Same as "25" but with value 1, so the brightest channel
									// becomes 255. For example, (100, 50, 0) becomes about (255,
									// 128, 0), and black has saturation 0 and becomes white (255,
									// 255, 255).
									case "full":
										int redFull = Util.getValue(bulb.getRed());
										int greenFull = Util.getValue(bulb.getGreen());
										int blueFull = Util.getValue(bulb.getBlue());

										float[] hsvfull = new float[3];

										Color.RGBToHSV(redFull, greenFull, blueFull, hsvfull);

										hsvfull[2] = 1f;

										int colorfull = Color.HSVToColor(hsvfull);

										bulb.sendBulbColor(colorfull,0);
										bulb.sendReadCurrentColor();

										break;
								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

		}
	};




}
