/*
 * Background task that looks up the bulb whose MAC address is the first execute argument in
 * BeldezaApp.mapConnectedBulbs and calls sendPowerFailure on it; an address with no map entry does
 * nothing.
 */
package com.beldeza.smartshine.background;

import android.os.AsyncTask;
import android.util.Log;

import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;

public class Power_Async_2 extends AsyncTask<String, Void, Void>
{
    String address = null;
    private BeldezaBulbDevice beldezaBulbDevice;
    private static final String TAG = "POWER_ASYNC_INDIVIDUAL";

    @Override
    protected Void doInBackground(String... strings)
    {
        address = strings[0];
        beldezaBulbDevice = BeldezaApp.mapConnectedBulbs.get(address);
        if (beldezaBulbDevice != null)
        {
            beldezaBulbDevice.sendPowerFailure();
            Log.i(TAG, "to mac :" + address);
        }     return null;
    }
}
