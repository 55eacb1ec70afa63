/*
 * Stores the lighting app's state in a SQLite database: saved bulbs, bulb groups with their member
 * addresses, scenes, per-address default names and colors, form factors, and links from widgets to
 * groups. open() must run before any other method because every method uses the database field it
 * sets, and close() releases the connection through the same handler. Each bulb and group row
 * holds one colour as four channels and two timers spread over matching columns, with the off
 * timer's columns ending in _off and its on/off flag stored as 1 or 0. Bulbs are matched by MAC
 * address, groups by id and scenes by timestamp.
 */
package com.beldeza.smartshine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.vos.BulbTimer;
import com.beldeza.smartshine.vos.Scene;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DataSource {
    private static final String TAG = "DataSource";
    /**
     * Stays null until open() runs; it is public, so callers can also run their own queries on it.
     */
    public SQLiteDatabase database;
    private Context context;
    /**
     * Gives out the writable connection in open() and closes it in close().
     */
    private DatabaseHandler dbHandler;

    public DataSource(Context context) {
        this.context = context;
        // Only builds the handler; no connection exists until open() is called.
        dbHandler = new DatabaseHandler(context);
    }

    public void open() throws SQLException {
        // Each call replaces the stored reference with whatever connection the handler returns.
        database = dbHandler.getWritableDatabase();
    }

    public void close() {
        // The database field still points at the closed connection afterwards, so open() must run
        // again before any further call.
        dbHandler.close();
    }

    //Bulbs================================================
    public void insertBulb(BeldezaBulbDevice bulb) {
        // Writes one bulb_devices row holding name, address, type, the four colour channels and
        // both timers. Both timers must be non-null; otherwise the put calls throw, the catch
        // prints the stack trace and no row is written. Because the method returns nothing,
        // callers can see a failed insert only in the log, where SQLiteDatabase.insert reports -1.
        Log.i(TAG, "insertBulb: "+bulb.getDeviceMacAddress());
        try {
            ContentValues cv = new ContentValues();
            cv.put("name", bulb.getDeviceName());
            cv.put("address", bulb.getDeviceMacAddress());
            cv.put("device_type", bulb.getDeviceType());
            cv.put("alpha", bulb.getAlpha());
            cv.put("red", bulb.getRed());
            cv.put("green", bulb.getGreen());
            cv.put("blue", bulb.getBlue());

            BulbTimer onTimer = bulb.getBulbTimerOn();
            cv.put("duration", onTimer.getDuration());
            cv.put("hours", onTimer.getHours());
            cv.put("minutes", onTimer.getMinutes());
            // The flag is stored as 1 or 0. getSavedBulbs reads it back as state == 1, so any
            // stored value other than 1 counts as false.
            cv.put("state", onTimer.isState() ? 1 : 0);
            cv.put("mode", onTimer.getMode());

            BulbTimer offTimer = bulb.getBulbTimerOff();
            // These columns mirror the on-timer columns with an _off suffix; the update and read
            // methods for both bulbs and groups use the same pairing.
            cv.put("duration_off", offTimer.getDuration());
            cv.put("hours_off", offTimer.getHours());
            cv.put("minutes_off", offTimer.getMinutes());
            cv.put("state_off", offTimer.isState() ? 1 : 0);
            cv.put("mode_off", offTimer.getMode());

            long rowId = database.insert("bulb_devices", null, cv);
            Log.i(TAG, "rowId : "+rowId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Builds one device per bulb_devices row, in whatever order the query returns them, since no
     * ordering is given. If a row throws partway through, the list holds only the rows read before
     * it.
     */
    public ArrayList<BeldezaBulbDevice> getSavedBulbs() {
        ArrayList<BeldezaBulbDevice> bulbs = new ArrayList<>();
        try {
            // Null columns and selection select every column of every row.
            Cursor cursor = database.query("bulb_devices", null, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The device type read from the row goes into the constructor and is set again
                    // two lines below.
                    BeldezaBulbDevice bulb = new BeldezaBulbDevice (context, null, cursor.getInt(cursor.getColumnIndex("device_type")));
                    // insertBulb never writes id, so this value comes from the table itself.
                    bulb.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    bulb.setDeviceName(cursor.getString(cursor.getColumnIndex("name")));
                    bulb.setDeviceType(cursor.getInt(cursor.getColumnIndex("device_type")));
                    bulb.setDeviceMacAddress(cursor.getString(cursor.getColumnIndex("address")));
                    bulb.setAlpha(cursor.getInt(cursor.getColumnIndex("alpha")));
                    bulb.setRed(cursor.getInt(cursor.getColumnIndex("red")));
                    bulb.setGreen(cursor.getInt(cursor.getColumnIndex("green")));
                    bulb.setBlue(cursor.getInt(cursor.getColumnIndex("blue")));
                    int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                    int mode = cursor.getInt(cursor.getColumnIndex("mode"));
                    int state = cursor.getInt(cursor.getColumnIndex("state"));
                    int hours = cursor.getInt(cursor.getColumnIndex("hours"));
                    int minutes = cursor.getInt(cursor.getColumnIndex("minutes"));


                    int durationOff = cursor.getInt(cursor.getColumnIndex("duration_off"));
                    int modeOff = cursor.getInt(cursor.getColumnIndex("mode_off"));
                    int stateOff = cursor.getInt(cursor.getColumnIndex("state_off"));
                    int hoursOff = cursor.getInt(cursor.getColumnIndex("hours_off"));
                    int minutesOff = cursor.getInt(cursor.getColumnIndex("minutes_off"));

                    // The constructor takes duration, hours, minutes, mode and flag in that order,
                    // which is not the order the columns were read. A row with duration 30, hours
                    // 7, minutes 15, mode 2 and state 1 becomes BulbTimer(30, 7, 15, 2, true).
                    BulbTimer onTimer = new BulbTimer(duration, hours, minutes, mode, state == 1);
                    BulbTimer offTimer = new BulbTimer(durationOff, hoursOff, minutesOff, modeOff, stateOff == 1);

                    bulb.setBulbTimerOn(onTimer);
                    bulb.setBulbTimerOff(offTimer);
                    bulbs.add(bulb);
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return bulbs;
    }

    /**
     * Removes every bulb_devices row with this bulb's MAC address. Memberships in group_devices
     * and rows in custom_scene are separate; deleteGroupDevices and removeDefault clear those.
     */
    public void deleteBulb(BeldezaBulbDevice bulb) {
        try {
            String whereClause = "address=?";
            int affectedRows = database.delete("bulb_devices", whereClause, new String[]{String.valueOf(bulb.getDeviceMacAddress())});
            Log.i(TAG, "delete: " + affectedRows);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the name changes. If no row has this address, zero rows are affected and nothing is
     * inserted. There is no try block, so database errors reach the caller.
     */
    public void updateBulb(BeldezaBulbDevice bulb) {
        ContentValues updated_values = new ContentValues();
        updated_values.put("name", bulb.getDeviceName());
        String whereClause = "address=?";
        int affectedRows = database.update("bulb_devices", updated_values, whereClause, new String[]{String.valueOf(bulb.getDeviceMacAddress())});
        Log.i(TAG, "updateBulb: " + affectedRows);
    }

    /**
     * Overwrites just the four colour channels of the row with this address.
     */
    public void updateBulbColor(BeldezaBulbDevice bulb) {
        ContentValues updated_values = new ContentValues();
        updated_values.put("alpha", bulb.getAlpha());
        updated_values.put("red", bulb.getRed());
        updated_values.put("green", bulb.getGreen());
        updated_values.put("blue", bulb.getBlue());
        String whereClause = "address=?";
        int affectedRows = database.update("bulb_devices", updated_values, whereClause, new String[]{String.valueOf(bulb.getDeviceMacAddress())});
        Log.i(TAG, "updateBulbColor: " + affectedRows);
    }


    /**
     * Rewrites all ten timer columns, for both timers, in one update. Both timers must be
     * non-null.
     */
    public void updateBulbTimer(BeldezaBulbDevice bulb) {
        ContentValues updated_values = new ContentValues();

        BulbTimer onTimer = bulb.getBulbTimerOn();
        updated_values.put("duration", onTimer.getDuration());
        updated_values.put("mode", onTimer.getMode());
        updated_values.put("state", onTimer.isState() ? 1 : 0);
        updated_values.put("hours", onTimer.getHours());
        updated_values.put("minutes", onTimer.getMinutes());

        BulbTimer offTimer = bulb.getBulbTimerOff();
        updated_values.put("duration_off", offTimer.getDuration());
        updated_values.put("mode_off", offTimer.getMode());
        updated_values.put("state_off", offTimer.isState() ? 1 : 0);
        updated_values.put("hours_off", offTimer.getHours());
        updated_values.put("minutes_off", offTimer.getMinutes());
        String whereClause = "address=?";

        int affectedRows = database.update("bulb_devices", updated_values, whereClause, new String[]{String.valueOf(bulb.getDeviceMacAddress())});
        Log.i(TAG, "updateBulbTimer: " + affectedRows);
    }


    //BulbsGroups===========================================

    public long insertGroup(BulbsGroup group) {
        // Starts at -1, so a failure before the group insert returns -1 to the caller.
        long rowId = -1;
        try {
            ContentValues groupCV = new ContentValues();
            groupCV.put("name", group.getName());
            groupCV.put("alpha", group.getAlpha());
            groupCV.put("red", group.getRed());
            groupCV.put("green", group.getGreen());
            groupCV.put("blue", group.getBlue());


            BulbTimer onTimer = group.getBulbTimerOn();
            groupCV.put("duration", onTimer.getDuration());
            groupCV.put("mode", onTimer.getMode());
            groupCV.put("state", onTimer.isState() ? 1 : 0);
            groupCV.put("hours", onTimer.getHours());
            groupCV.put("minutes", onTimer.getMinutes());

            BulbTimer offTimer = group.getBulbTimerOff();
            groupCV.put("duration_off", offTimer.getDuration());
            groupCV.put("mode_off", offTimer.getMode());
            groupCV.put("state_off", offTimer.isState() ? 1 : 0);
            groupCV.put("hours_off", offTimer.getHours());
            groupCV.put("minutes_off", offTimer.getMinutes());

            // The new row id becomes group_id in each member row below. getSavedGroups later reads
            // a group's id column and passes it to getGroupDevices to find these rows.
            rowId = database.insert("bulb_groups", null, groupCV);
            Log.i(TAG, "rowId : " + rowId);
            ContentValues devicesCV;
            // Each member is stored only by MAC address. Its name, colour and timers stay in
            // bulb_devices.
            for (BeldezaBulbDevice bulb : group.getListDevices()) {
                devicesCV = new ContentValues();
                devicesCV.put("group_id", rowId);
                devicesCV.put("address", bulb.getDeviceMacAddress());
                long rowDevicesId = database.insert("group_devices", null, devicesCV);
                Log.i(TAG, "rowDevicesId : " + rowDevicesId);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rowId;
    }

    /**
     * Builds each group from a bulb_groups row, then runs a second query through getGroupDevices
     * while groupsCursor is still open to attach the members. An exception keeps the groups
     * already added and drops the rest.
     */
    public ArrayList<BulbsGroup> getSavedGroups() {
        ArrayList<BulbsGroup> bulbsGroups = new ArrayList<>();
        try {
            Cursor groupsCursor = database.query("bulb_groups", null, null, null, null, null, null);
            if (groupsCursor != null) {
                while (groupsCursor.moveToNext()) {
                    BulbsGroup group = new BulbsGroup();
                    group.setId(groupsCursor.getInt(groupsCursor.getColumnIndex("id")));
                    group.setName(groupsCursor.getString(groupsCursor.getColumnIndex("name")));
                    group.setAlpha(groupsCursor.getInt(groupsCursor.getColumnIndex("alpha")));
                    group.setRed(groupsCursor.getInt(groupsCursor.getColumnIndex("red")));
                    group.setGreen(groupsCursor.getInt(groupsCursor.getColumnIndex("green")));
                    group.setBlue(groupsCursor.getInt(groupsCursor.getColumnIndex("blue")));
                    int duration = groupsCursor.getInt(groupsCursor.getColumnIndex("duration"));
                    int mode = groupsCursor.getInt(groupsCursor.getColumnIndex("mode"));
                    int state = groupsCursor.getInt(groupsCursor.getColumnIndex("state"));
                    int hours = groupsCursor.getInt(groupsCursor.getColumnIndex("hours"));
                    int minutes = groupsCursor.getInt(groupsCursor.getColumnIndex("minutes"));


                    int durationOff = groupsCursor.getInt(groupsCursor.getColumnIndex("duration_off"));
                    int modeOff = groupsCursor.getInt(groupsCursor.getColumnIndex("mode_off"));
                    int stateOff = groupsCursor.getInt(groupsCursor.getColumnIndex("state_off"));
                    int hoursOff = groupsCursor.getInt(groupsCursor.getColumnIndex("hours_off"));
                    int minutesOff = groupsCursor.getInt(groupsCursor.getColumnIndex("minutes_off"));

                    BulbTimer onTimer = new BulbTimer(duration, hours, minutes, mode, state == 1);
                    BulbTimer offTimer = new BulbTimer(durationOff, hoursOff, minutesOff, modeOff, stateOff == 1);

                    group.setBulbTimerOn(onTimer);
                    group.setBulbTimerOff(offTimer);

                    // The members are placeholders holding only an address. Their full details
                    // live in bulb_devices rows with the same address.
                    ArrayList<BeldezaBulbDevice> devices = getGroupDevices(groupsCursor.getInt(groupsCursor.getColumnIndex("id")));
                    group.setListDevices(devices);

                    bulbsGroups.add(group);
                }
            }
            groupsCursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return bulbsGroups;
    }



    /**
     * Returns the member addresses of one group, or an empty list if it has none. The where clause
     * is built from the number, so group 5 gives "group_id=5".
     */
    public ArrayList<BeldezaBulbDevice> getGroupDevices(int groupId) {
        ArrayList<BeldezaBulbDevice> devices = new ArrayList<>();
        try {
            String whereClause = "group_id=" + groupId;
            Cursor cursor = database.query("group_devices", null, whereClause, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Type 0 and a null second argument are passed because only the address is
                    // filled in below.
                    BeldezaBulbDevice bulb = new BeldezaBulbDevice(context, null, 0);
                    bulb.setDeviceMacAddress(cursor.getString(cursor.getColumnIndex("address")));
                    devices.add(bulb);
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return devices;
    }


    /**
     * Deletes the group row by id, then its membership rows. If the first delete throws, the catch
     * also skips the membership delete.
     */
    public void deleteGroup(BulbsGroup group) {
        try {
            String whereClause = "id=" + group.getId();
            int affectedRows = database.delete("bulb_groups", whereClause, null);
            Log.i(TAG, "deleteGroup: " + affectedRows);

            whereClause = "group_id=" + group.getId();
            affectedRows = database.delete("group_devices", whereClause, null);
            Log.i(TAG, "deleteGroup devices: " + affectedRows);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller supplies both the values and the complete where clause text, such as "id=3",
     * since no bind arguments are passed. A null clause updates every row in bulb_groups.
     */
    public void updateGroup(ContentValues updated_values, String whereClause) {
        Log.i(TAG, "whereClause: " + whereClause);
        int affectedRows = database.update("bulb_groups", updated_values, whereClause, null);
        Log.i(TAG, "updateGroup: " + affectedRows);
    }

    /**
     * Replaces a group's membership: it deletes every row for the group id, then inserts one row
     * per current device. An empty device list leaves the group with no members. There is no try
     * block, so an error partway through the inserts leaves only the rows already written.
     */
    public void updateGroupDevices(BulbsGroup group) {

        Log.i(TAG, "updateGroupDevices devices size: " + group.getListDevices().size());

        String whereClause = "group_id=" + group.getId();
        int affectedRows = database.delete("group_devices", whereClause, null);
        Log.i(TAG, "updateGroupDevices delete: " + affectedRows);

        ContentValues contentValues;
        for (BeldezaBulbDevice device : group.getListDevices()) {
            contentValues = new ContentValues();
            // The cast stores the id as a long, the same type insertGroup writes from its row id.
            contentValues.put("group_id", (long) group.getId());
            contentValues.put("address", device.getDeviceMacAddress());
            long rowId = database.insert("group_devices", null, contentValues);
            Log.i(TAG, "updateGroupDevices insert: " + rowId);
        }
    }



    /**
     * Matches the group by id and overwrites its four colour channels.
     */
    public void updateGroupColor(BulbsGroup group) {
        ContentValues updated_values = new ContentValues();
        updated_values.put("alpha", group.getAlpha());
        updated_values.put("red", group.getRed());
        updated_values.put("green", group.getGreen());
        updated_values.put("blue", group.getBlue());
        String whereClause = "id=" + group.getId();
        int affectedRows = database.update("bulb_groups", updated_values, whereClause, null);
        Log.i(TAG, "updateGroupColor: " + affectedRows);
    }

    /**
     * Uses the same ten-column timer layout as updateBulbTimer, but selects the row by group id
     * instead of address.
     */
    public void updateGroupTimer(BulbsGroup group) {
        ContentValues updated_values = new ContentValues();
        BulbTimer onTimer = group.getBulbTimerOn();
        updated_values.put("duration", onTimer.getDuration());
        updated_values.put("mode", onTimer.getMode());
        updated_values.put("state", onTimer.isState() ? 1 : 0);
        updated_values.put("hours", onTimer.getHours());
        updated_values.put("minutes", onTimer.getMinutes());

        BulbTimer offTimer = group.getBulbTimerOff();
        updated_values.put("duration_off", offTimer.getDuration());
        updated_values.put("mode_off", offTimer.getMode());
        updated_values.put("state_off", offTimer.isState() ? 1 : 0);
        updated_values.put("hours_off", offTimer.getHours());
        updated_values.put("minutes_off", offTimer.getMinutes());
        String whereClause = "id=" + group.getId();

        int affectedRows = database.update("bulb_groups", updated_values, whereClause, null);
        Log.i(TAG, "updateGroupTimer: " + affectedRows);
    }

    /**
     * Removes this address from every group at once, because the match ignores group_id.
     */
    public void deleteGroupDevices(String deviceAddress) {
        try {
            String whereClause = "address=?";
            int affectedRows = database.delete("group_devices", whereClause, new String[]{String.valueOf(deviceAddress)});
            Log.i(TAG, "deleteGroupDevices: " + affectedRows);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Scenes========================================
    public void insertNewScene(Scene scene) {
        // Adds a scene row without checking for duplicates. deleteScene and updateScene later find
        // scenes by timestamp, so two scenes with the same timestamp are changed together.
        ContentValues cv = new ContentValues();
        cv.put("name", scene.getName());
        cv.put("color", scene.getColor());
        // The deletable flag is written here, but getAllScenes does not read it back.
        cv.put("deletable", scene.isDeletable());
        cv.put("timestamp", scene.getTimeStamp());
        database.insert("scenes", null, cv);
    }

    /**
     * The timestamp is passed as text in the bind argument. Returns true when at least one row was
     * removed.
     */
    public boolean deleteScene(long timeStamp) {
        return database.delete("scenes", "timestamp = ?", new String[]{timeStamp + ""}) > 0;
    }

    /**
     * Returns every scene, or an empty list when the table has none. It returns null only when the
     * query or a row read throws. Each Scene is built with 0 as its first argument plus the stored
     * name and colour, and then gets its timestamp.
     */
    public List<Scene> getAllScenes() {
        try {
            Cursor cursor = database.query("scenes", null, null, null, null, null, null);
            if (cursor != null) {
                List<Scene> scenesList = new ArrayList<>();
                Scene scene;
                while (cursor.moveToNext()) {
                    scene = new Scene(0, cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("color")));
                    scene.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    scenesList.add(scene);
                }
                cursor.close();
                return scenesList;
            }
            cursor.close();

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Changes the name and colour of the rows with this timestamp. Returns false when no row
     * matched.
     */
    public boolean updateScene(Scene scene) {
        ContentValues cv = new ContentValues();
        cv.put("name", scene.getName());
        cv.put("color", scene.getColor());
        String whereClause = "timestamp=" + scene.getTimeStamp();
        return database.update("scenes", cv, whereClause, null) > 0;
    }

    /**
     * Adds a default name and colour for an address without removing earlier rows. Repeated calls
     * pile up rows, and the getters below keep the last one the cursor yields.
     */
    public void insertDefault(String address, String name, int color) {
        ContentValues cv = new ContentValues();
        cv.put("address", address);
        cv.put("name", name);
        cv.put("color", color);
        database.insert("custom_scene", null, cv);
    }

    public void removeDefault(String address) {
        try {
            String whereClause = "address=?";
            int affectedRows = database.delete("custom_scene", whereClause, new String[]{String.valueOf(address)});
            Log.i(TAG, "deleteDefault: " + affectedRows);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loops over every matching row and keeps the last name. Returns null when the address has no
     * row.
     */
    public String getDefaultName(String deviceAddress){
        String deviceName = null;
        try {
            String whereClause = "address=?";
            Cursor cursor = database.query("custom_scene", null, whereClause, new String[]{String.valueOf(deviceAddress)}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    deviceName = cursor.getString(cursor.getColumnIndex("name"));
                }
                cursor.close();
                return deviceName;
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return deviceName;
    }

    /**
     * Returns 0 when no row matches, which looks the same as a stored colour of 0. When several
     * rows match, the last one read wins.
     */
    public int getDefaultColor(String deviceAddress){
        int deviceColor = 0;
        try {
            String whereClause = "address= ?";
            Cursor cursor = database.query("custom_scene", null, whereClause, new String[]{String.valueOf(deviceAddress)}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    deviceColor = cursor.getInt(cursor.getColumnIndex("color"));
                }
                cursor.close();
                return deviceColor;
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return deviceColor;
    }


    /**
     * Adds a form-factor row for the device's address on each call. Earlier rows stay in the
     * table.
     */
    public void insertFormFactor(BeldezaBulbDevice device, int formFactor) {
        ContentValues cv = new ContentValues();
        cv.put("form_factor", formFactor);
        cv.put("address", device.getDeviceMacAddress());
        database.insert("form_factor", null, cv);
    }

    /**
     * Returns the value from the last matching row, or 0 when the address has none or the query
     * fails.
     */
    public int getFormFactor(String deviceAddress) {
        int formFactor = 0;
        try {
            String whereClause = "address= ?";
            Cursor cursor = database.query("form_factor", null, whereClause, new String[]{String.valueOf(deviceAddress)}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    formFactor = cursor.getInt(cursor.getColumnIndex("form_factor"));
                }
                cursor.close();
                return formFactor;
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return formFactor;
    }


	/**
	 * Links a widget id to a group id. The long group id matches the row id that insertGroup
	 * returns.
	 */
	public void CreateWidget(int widget_id, long group_id) {
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("widget_id", widget_id);
			cv.put("group_id", group_id);
			long rowId = database.insert("widgets", null, cv);
			Log.i(TAG, " saved widget config " + rowId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Reads the first widgets row for this widget and returns its group id wrapped as {"room_id":
	 * id}. Returns null when no row matches or the lookup throws. The number is placed in quotes
	 * in the SQL text, so widget 12 gives widget_id='12'.
	 */
	public JSONObject GetWidgetByWID(int widget_id)
	{
		JSONObject configObj = null;
		try {
			String query = "SELECT * FROM widgets WHERE widget_id='" + widget_id + "'";
			Cursor cursor = database.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				int room_id = cursor.getInt(cursor.getColumnIndex("group_id"));

				configObj = new JSONObject();
				configObj.put("room_id", room_id);
			}
			cursor.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return configObj;
	}
	/**
	 * Finds a widget from a group id, the reverse of GetWidgetByWID. Returns -1 when none matches,
	 * and only the first row's widget when several widgets share the group.
	 */
	public int GetWidgetByGID(long group_id)
	{
		int widget_id = -1;
		try {
			String query = "SELECT * FROM widgets WHERE group_id='" + group_id + "'";
			Cursor cursor = database.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				widget_id = cursor.getInt(cursor.getColumnIndex("widget_id"));
			}
			cursor.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return widget_id;
	}
	/**
	 * Deletes every widgets row with this widget id. Errors are printed, not thrown.
	 */
	public void RemoveWidget(int widget_id)
	{
		try
		{
			String whereClause = "widget_id='" + widget_id + "'";
			database.delete("widgets", whereClause, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
