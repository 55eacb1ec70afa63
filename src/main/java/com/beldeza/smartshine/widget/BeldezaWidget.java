/*
 * Drives a home-screen widget that shows one bulb group with on, off and four brightness buttons.
 * updateAppWidget reads the group linked to a widget id from DataSource, fills the layout and
 * attaches to each button a broadcast PendingIntent that carries the group's MAC addresses;
 * onUpdate calls it for every listed widget. onReceive handles those broadcasts by acting on each
 * listed address found in BeldezaApp.mapConnectedBulbs. The widget-to-group link is written by
 * BeldezaWidgetConfigureActivity and removed in onDeleted, so a widget only renders after that
 * link exists.
 */
package com.beldeza.smartshine.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.activities.WelcomeActivity;
import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.database.DataSource;
import com.beldeza.smartshine.util.Util;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class BeldezaWidget extends AppWidgetProvider {

    /**
     * Action strings of the button broadcasts; onReceive matches them in its switch, so a button
     * and its handler must use the same constant.
     */
    private static final String action_on="com.beldeza.smartshine.device.on";
    private static final String action_off="com.beldeza.smartshine.device.off";
    private static final String action_p25="com.beldeza.smartshine.device.p25";
    private static final String action_p50="com.beldeza.smartshine.device.p50";
    private static final String action_p75="com.beldeza.smartshine.device.p75";
    private static final String action_p100="com.beldeza.smartshine.device.p100";


    /**
     * Rebuilds one widget from its stored link: it looks up the room id, resolves the group's name
     * and devices, then pushes a RemoteViews with click handlers. Any exception is printed and
     * leaves the widget as it was.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Construct the RemoteViews object
        try{
            DataSource source = new DataSource(context);
            source.open();
            JSONObject obj = source.GetWidgetByWID(appWidgetId);

            // There is no stored link for this widget id, so nothing is drawn; the link only
            // exists after the configuration screen has saved it.
            if(obj == null) {
                source.close();
                return;
            }
            int roomid = obj.getInt("room_id");

            // The device list starts from getGroupDevices(roomid) and the label from "Room
            // Deleted"; a saved group with the same id overrides both. For room_id 3 with saved
            // groups 1 and 3, group 3's name and list are used; with only group 1 saved, the label
            // reads Room Deleted.
            ArrayList<BulbsGroup> groups = source.getSavedGroups();
            ArrayList<BeldezaBulbDevice> groupdevices= source.getGroupDevices(roomid);

            String group_name = "Room Deleted";

            for(BulbsGroup g : groups){
                if(g.getId() == roomid){
                    group_name = g.getName();
                    groupdevices = g.getListDevices();
                }
            }

            // Only MAC addresses go into the broadcast extras; onReceive maps them back to live
            // devices through BeldezaApp.mapConnectedBulbs.
            ArrayList<String> alldevices = new ArrayList<>();

            for(BeldezaBulbDevice d : groupdevices)
                alldevices.add(d.getDeviceMacAddress());


            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.beldeza_widget);
            views.setTextViewText(R.id.top_txt, group_name);
            views.setOnClickPendingIntent(R.id.top_linear, pendingIntent);
            // With three addresses the count line reads "Devices 3".
            views.setTextViewText(R.id.appwidget_text, "Devices"+ " " +alldevices.size());


            // Random request codes give the six broadcasts separate PendingIntent slots on each
            // update; where an equal one already exists, FLAG_UPDATE_CURRENT swaps in the current
            // device list.
            Random rand = new Random();


            // Every button intent targets this receiver explicitly and carries the same device
            // list and widget id; only the action differs.
            Intent onintent = new Intent(context, BeldezaWidget.class);
            onintent.setAction(action_on);
            onintent.putExtra("devices",alldevices);
            onintent.putExtra("widget_id", appWidgetId);
            PendingIntent on = PendingIntent.getBroadcast(context, rand.nextInt(), onintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            Intent offintent = new Intent(context, BeldezaWidget.class);
            offintent.setAction(action_off);
            offintent.putExtra("widget_id", appWidgetId);
            offintent.putExtra("devices",alldevices);
            PendingIntent off = PendingIntent.getBroadcast(context, rand.nextInt(), offintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            Intent p25intent = new Intent(context, BeldezaWidget.class);
            p25intent.setAction(action_p25);
            p25intent.putExtra("widget_id", appWidgetId);
            p25intent.putExtra("devices",alldevices);
            PendingIntent p25 = PendingIntent.getBroadcast(context, rand.nextInt(), p25intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            Intent p50intent = new Intent(context, BeldezaWidget.class);
            p50intent.setAction(action_p50);
            p50intent.putExtra("widget_id", appWidgetId);
            p50intent.putExtra("devices",alldevices);
            PendingIntent p50 = PendingIntent.getBroadcast(context, rand.nextInt(), p50intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            Intent p75intent = new Intent(context, BeldezaWidget.class);
            p75intent.setAction(action_p75);
            p75intent.putExtra("widget_id", appWidgetId);
            p75intent.putExtra("devices",alldevices);
            PendingIntent p75 = PendingIntent.getBroadcast(context, rand.nextInt(), p75intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            Intent p100intent = new Intent(context, BeldezaWidget.class);
            p100intent.setAction(action_p100);
            p100intent.putExtra("widget_id", appWidgetId);
            p100intent.putExtra("devices",alldevices);
            PendingIntent p100 = PendingIntent.getBroadcast(context, rand.nextInt(), p100intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            views.setOnClickPendingIntent(R.id.onbtn, on);
            views.setOnClickPendingIntent(R.id.btnoff, off);
            views.setOnClickPendingIntent(R.id.btn25, p25);
            views.setOnClickPendingIntent(R.id.btn50, p50);
            views.setOnClickPendingIntent(R.id.btn75, p75);
            views.setOnClickPendingIntent(R.id.btnfull, p100);

            // Replaces the whole widget layout for this id, so every text and click handler must
            // be set on this RemoteViews.
            appWidgetManager.updateAppWidget(appWidgetId, views);

            source.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each id is rendered independently; ids with no stored link are left untouched by
            // updateAppWidget.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Remove the stored room link of each deleted app widget
        DataSource source = new DataSource(context);
        source.open();
        // Drops the stored link of every removed widget so GetWidgetByWID no longer finds it.
        for(int i : appWidgetIds)
            source.RemoveWidget(i);

        source.close();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget broadcasts such as updates and deletions to
        // onUpdate and onDeleted before the button actions are checked.
        super.onReceive(context, intent);

        // Button presses only act on bulbs held in the in-memory connected map; when it is null or
        // empty, the press is logged and dropped.
        if (BeldezaApp.mapConnectedBulbs == null || BeldezaApp.mapConnectedBulbs.isEmpty()) {
            Log.i("test","app is not running");
            return;
        }
        Log.i("test","intent recieved");
        if (intent != null && intent.getAction() != null) {
            try{
                String action = intent.getAction();
                ArrayList<String> alldevices = intent.getStringArrayListExtra("devices");
                // System widget broadcasts carry no device list and end here after super.onReceive
                // has handled them.
                if(alldevices == null)
                    return;

                // The widget id defaults to 0 and is only logged.
                int widget_id = intent.getIntExtra("widget_id", 0);
                Log.i("test", "action "+action+" on "+alldevices.size()+ " id "+widget_id);

                // Each address is handled in its own try block, so a failure on one bulb still
                // lets the rest be processed.
                for(String address : alldevices) {
                    try {
                        BeldezaBulbDevice bulbDevice = BeldezaApp.mapConnectedBulbs.get(address);
                        // Addresses not in the map or not currently connected are skipped.
                        if (bulbDevice == null || !bulbDevice.isConnected())
                            continue;

                        // The current colour is converted to HSV for every action, though only the
                        // brightness cases use it.
                        int red = Util.getValue(bulbDevice.getRed());
                        int green = Util.getValue(bulbDevice.getGreen());
                        int blue = Util.getValue(bulbDevice.getBlue());

                        float[] hsv = new float[3];
                        Color.RGBToHSV(red, green, blue, hsv);

                        // An action outside the six constants matches no case and leaves the bulb
                        // unchanged.
                        switch (action) {
                            case action_on:

                                bulbDevice.turnOn();
                                break;
                            case action_off:

                                bulbDevice.turnOff();
                                break;
                            case action_p25:

                                // Brightness buttons keep hue and saturation and replace only the
                                // HSV value. A red bulb at 200, 0, 0 has hue 0, saturation 1 and
                                // value about 0.78; with 0.25 it becomes a dim pure red that is
                                // sent, then read back.
                                hsv[2] = 0.25f;
                                bulbDevice.sendBulbColor(Color.HSVToColor(hsv), 0);
                                bulbDevice.sendReadCurrentColor();
                                break;
                            case action_p50:

                                hsv[2] = 0.50f;
                                bulbDevice.sendBulbColor(Color.HSVToColor(hsv), 0);
                                bulbDevice.sendReadCurrentColor();
                                break;
                            case action_p75:

                                hsv[2] = 0.75f;
                                bulbDevice.sendBulbColor(Color.HSVToColor(hsv), 0);
                                bulbDevice.sendReadCurrentColor();
                                break;
                            case action_p100:
                                hsv[2] = 1f;
                                bulbDevice.sendBulbColor(Color.HSVToColor(hsv), 0);
                                bulbDevice.sendReadCurrentColor();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
                return;
            }
        }

    }
}
