/*
 * Defines the SQLite tables for bulbs, groups, group membership, scenes, custom scenes, form
 * factors and widgets, and builds them through SQLiteOpenHelper. onCreate runs every CREATE
 * statement on a new database, and onUpgrade runs a subset of them for older ones. Every statement
 * uses CREATE TABLE IF NOT EXISTS, so a statement aimed at a table that already exists leaves that
 * table and its rows untouched.
 */
package com.beldeza.smartshine.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHandler";
    /**
     * Public and static so other code can run the same scenes statement; the BOOLEAN column gets
     * numeric affinity in SQLite.
     */
    public static final String CREATE_SCENE_TABLE = "CREATE TABLE IF NOT EXISTS scenes(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name VARCHAR," +
            "color INTEGER, timestamp INTEGER, deletable BOOLEAN);";
    /**
     * One row per bulb keyed by address; brightness is text while the color channels are integers,
     * followed by two parallel sets of timing columns, the second set suffixed _off.
     */
    String createBulbsTable = "CREATE TABLE IF NOT EXISTS bulb_devices(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name VARCHAR," +
            "address VARCHAR," +
            "device_type INTEGER," +
            "brightness VARCHAR," +
            "red INTEGER," +
            "green INTEGER," +
            "blue INTEGER," +
            "alpha INTEGER," +
            "duration INTEGER," +
            "mode INTEGER," +
            "state INTEGER," +
            "hours INTEGER," +
            "minutes INTEGER," +
            "duration_off INTEGER," +
            "mode_off INTEGER," +
            "state_off INTEGER," +
            "hours_off INTEGER," +
            "minutes_off INTEGER);";
    /**
     * Same columns as bulb_devices minus address and device_type.
     */
    String createGroupsTable = "CREATE TABLE IF NOT EXISTS bulb_groups(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name VARCHAR," +
            "brightness VARCHAR," +
            "red INTEGER," +
            "green INTEGER," +
            "blue INTEGER," +
            "alpha INTEGER," +
            "duration INTEGER," +
            "mode INTEGER," +
            "state INTEGER," +
            "hours INTEGER," +
            "minutes INTEGER," +
            "duration_off INTEGER," +
            "mode_off INTEGER," +
            "state_off INTEGER," +
            "hours_off INTEGER," +
            "minutes_off INTEGER);";
    /**
     * Links a bulb address to a bulb_groups id; neither a foreign key nor a unique constraint is
     * declared, so the group need not exist and one address may appear in several groups.
     */
    String createGroupDevicesTable = "CREATE TABLE IF NOT EXISTS group_devices(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "address VARCHAR," +
            "group_id INTEGER);";
    String createDefaultTable = "CREATE TABLE IF NOT EXISTS custom_scene(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "address VARCHAR," +
            "name VARCHAR," +
            "color INTEGER);";
    String createFormFactorTable = "CREATE TABLE IF NOT EXISTS form_factor(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "address VARCHAR," +
            "form_factor INTEGER);";
    private String createWidget = "CREATE TABLE IF NOT EXISTS widgets (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "widget_id INTEGER," +
            "group_id INTEGER" +
            ");";

    public DatabaseHandler(Context context) {
        // The helper compares this version with the stored one to decide whether onUpgrade runs.
        super(context, DBConstants.DATABASE_NAME, null, DBConstants.DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate");
        db.execSQL(createBulbsTable);
        db.execSQL(createGroupsTable);
        db.execSQL(createGroupDevicesTable);
        db.execSQL(CREATE_SCENE_TABLE);
        db.execSQL(createDefaultTable);
        db.execSQL(createFormFactorTable);
        db.execSQL(createWidget);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade " + "newVersion: " + newVersion + ", " + "oldVersion: " + oldVersion);
        // Each branch runs the onCreate list from a later table onward: version 1 gets four tables
        // and version 4 only widgets; any other oldVersion, 5 or higher included, runs nothing.
        if (oldVersion == 1) {
            db.execSQL(CREATE_SCENE_TABLE);
            db.execSQL(createDefaultTable);
            db.execSQL(createFormFactorTable);
            db.execSQL(createWidget);
        } else if (oldVersion == 2) {
            db.execSQL(createDefaultTable);
            db.execSQL(createFormFactorTable);
            db.execSQL(createWidget);
        } else if (oldVersion == 3) {
            db.execSQL(createFormFactorTable);
            db.execSQL(createWidget);
        } else if (oldVersion == 4) {
            db.execSQL(createWidget);
        }

    }
}
