/*
 * Keeps app-wide state in static fields so every screen shares the same maps of connected bulbs,
 * groups and visible devices, plus effect and group-mode flags. getInstance returns the object
 * stored by onCreate, so it is null before the Application is created.
 */
package com.beldeza.smartshine.activities;

import android.app.Application;

import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;

import java.util.HashMap;

public class BeldezaApp extends Application {

  private static final String TAG = "BeldezaApp";

  public static HashMap<String, BeldezaBulbDevice> mapConnectedBulbs = new HashMap<>();
  public static HashMap<Long, BulbsGroup> mapConnectedGroups = new HashMap<>();
  public static HashMap<String, BeldezaBulbDevice> visibleDevices = new HashMap<>();
  public static boolean effectRunning = false;
  public static String EffectName;
  public static int StreamID;
  public static boolean inGroupMode = false;
  private static BeldezaApp app;

  public static BeldezaApp getInstance() {
    return app;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    app = this;
  }
}
