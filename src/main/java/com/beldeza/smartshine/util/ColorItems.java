package com.beldeza.smartshine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * Keeps the last colour picked with the camera in the app's preferences.
 */
public class ColorItems {

    private static final String PREFS_NAME = "ColorItems";
    private static final String KEY_LAST_PICKED_COLOR = "last_picked_color";

    public static void saveLastPickedColor(Context context, int color) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_LAST_PICKED_COLOR, color).apply();
    }

    /**
     * White until a colour has been saved.
     */
    public static int getLastPickedColor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_LAST_PICKED_COLOR, Color.WHITE);
    }

    private ColorItems() {
    }
}
