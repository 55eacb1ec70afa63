/*
 * Background task that stores a colour for a connected bulb group in the database and sends
 * nothing to the bulbs. The packed colour int is split into red, green and blue bytes, prefixed by
 * BeldezaBulbDevice.ALPHA_COLOR, copied onto the BulbsGroup found in
 * BeldezaApp.mapConnectedGroups, and saved through DataSource.updateGroupColor.
 */
package com.beldeza.smartshine.background;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.database.DataSource;

public class updateGroupColor extends AsyncTask
{
   private Context context;
   private int color;
   private long groupId;

   public updateGroupColor(int color, Context context, long groupId)
   {
      this.color = color;
      this.context = context;
      this.groupId = groupId;
   }

   @Override
   protected Object doInBackground(Object[] params)
   {
      try
      {
         if(isCancelled())
         {
            return null;
         }

         int red = Color.red(color);
         int green = Color.green(color);
         int blue = Color.blue(color);
         Log.i("background", "red:" + red + ", green:" + green + ", blue:" + blue);
         BulbsGroup group = BeldezaApp.mapConnectedGroups.get(groupId);
         // Masking keeps each 0–255 channel in one byte. Values above 127 become negative Java
         // bytes; for example, red 200 is stored as -56.
         byte[] rgbtw = new byte[]{BeldezaBulbDevice.ALPHA_COLOR, (byte)(red & 0xFF), (byte)(green & 0xFF), (byte)(blue & 0xFF)};

         // A group id that is not in mapConnectedGroups skips the database work entirely.
         if(group != null)
         {
            DataSource datasource = new DataSource(context);
            datasource.open();
            group.setAlpha(rgbtw[0]);
            group.setRed(rgbtw[1]);
            group.setGreen(rgbtw[2]);
            group.setBlue(rgbtw[3]);
            datasource.updateGroupColor(group);
            datasource.close();
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      return null;

   }
}
