/*
 * Holds the database file name and version and the table and column names as string constants.
 * Fields of an interface are implicitly public static final, so the entries declared without those
 * modifiers are constants too.
 */
package com.beldeza.smartshine.database;

public interface DBConstants {

    /**
     * Database constants
     */

    public static String DATABASE_NAME = "smartshine.db";
    public static final int DATABASE_VERSION = 5;

    /**
     * Bulb devices table
     */

    public static String TABLE_BULBS = "bulb_devices";
    /**
     * Column names for the bulb devices table follow.
     */
    public static String ID = "id";
    public static String NAME = "name";
    public static String ADDRESS = "address";
    public static String DEVICE_TYPE = "device_type";

    public static String STATE = "state";
    public static String MODE = "mode";
    public static String RED = "red";
    public static String GREEN = "green";
    public static String BLUE = "blue";
    public static String BRIGHTNESS = "brightness";
    public static String DURATION = "duration";
    public static String STATE_OFF = "state_off";
    public static String MODE_OFF = "mode_off";
    public static String HOURS_OFF = "hours_off";
    public static String MINUTES_OFF = "minutes_off";
    public static String DURATION_OFF = "duration_off";
    public static String HOURS = "hours";
    public static String MINUTES = "minutes";
    public static String ALPHA = "alpha";
    public static String GROUP_ID = "group_id";
    public static String FORM_FACTOR = "form_factor";

    /**
     * Bulb groups table
     */

    static String TABLE_GROUPS = "bulb_groups";

    /**
     * Group devices table
     */

    public static String TABLE_GROUP_DEVICES = "group_devices";

    /**
     * Scenes table
     */

    public static String TABLE_SCENES = "scenes";
    /**
     * SCENE_NAME holds the same string as NAME, so both resolve to a column called name.
     */
    static String SCENE_NAME = "name";
    static String SCENE_COLOR = "color";
    static String SCENE_TIMESTAMP = "timestamp";
    static String SCENE_DELETABLE = "deletable";
    static String Custom_Scene = "custom_scene";

    /**
     * Widget table
     */

    public static String TABLE_WIDGET = "widgets";
    static String WIDGET_ID = "widget_id";
}
