/*
 * Background task that writes a colour to one bulb and then asks the bulb to report its current
 * colour back. A task cancelled before it runs sends nothing.
 */
package com.beldeza.smartshine.background;

import android.os.AsyncTask;

import com.beldeza.smartshine.ble.BeldezaBulbDevice;

public class SendColor  extends AsyncTask
{
    private int color;
    private BeldezaBulbDevice device;

    public SendColor(BeldezaBulbDevice d, int color)
    {
        device = d;
        this.color = color;
    }

    @Override
    protected Object doInBackground(Object[] objects)
    {

        if(isCancelled())
        {
            return null;
        }


        device.sendBulbColor(color, 0);
        device.sendReadCurrentColor();
        return null;
    }
}
