package com.beldeza.smartshine.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.beldeza.smartshine.R;

/**
 * Shows a short text (help or information) in a dialog with one OK button.
 */
public class UtilDialog {
    private static final String TAG = "UtilDialog";

    private final Context context;

    /**
     * The context must be able to show a window, i.e. an Activity.
     */
    public UtilDialog(Context context) {
        this.context = context;
    }

    /**
     * Shows the string textId. code tells which screen asked (13 is the music tab's info) and is
     * only logged.
     */
    public void showDialog(int textId, int code) {
        Log.i(TAG, "showDialog code: " + code);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(textId)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }
}
