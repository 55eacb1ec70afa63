/*
 * Background task that takes a bulb MAC address as its first execute argument, finds that bulb in
 * BeldezaApp.mapConnectedBulbs, and calls sendPowerOpposite on it, logging the address. Unknown
 * addresses are skipped silently. execute must be given at least one string, because strings[0] is
 * read unconditionally.
 */
package com.beldeza.smartshine.background;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;

public class Power_opposite extends AsyncTask<String, Void, Void>
{
    String address = null;
    private BeldezaBulbDevice beldezaBulbDevice;
    private Context context;
    private static final String TAG = "POWER_OPPO_INDIVIDUAL";
    private Handler handler = new Handler();

    @Override
    protected Void doInBackground(String... strings)
    {
        address = strings[0];
        beldezaBulbDevice = BeldezaApp.mapConnectedBulbs.get(address);
        if (beldezaBulbDevice != null)
        {
            beldezaBulbDevice.sendPowerOpposite();
            Log.i(TAG, "to mac :" + address);
        }

        return null;
    }
}
