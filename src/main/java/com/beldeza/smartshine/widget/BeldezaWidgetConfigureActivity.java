/*
 * Lets the user link a newly placed widget to one saved bulb group. onCreate reads the widget id,
 * loads groups from DataSource into a spinner and records the chosen group's id. The add button
 * stores the widget-to-group link, renders the widget through BeldezaWidget.updateAppWidget and
 * returns RESULT_OK. Leaving any other way keeps the RESULT_CANCELED set at start, and onDestroy
 * closes the data source.
 */
package com.beldeza.smartshine.widget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.database.DataSource;

import java.util.ArrayList;

/**
 * The configuration screen for the {@link BeldezaWidget BeldezaWidget} AppWidget.
 */
public class BeldezaWidgetConfigureActivity extends AppCompatActivity  {

    private DataSource source;
    private ImageView top_iv;
    private ArrayList<BulbsGroup> groups = new ArrayList<>();
    private ArrayList<String> string_rooms = new ArrayList<>();
    private Spinner rooms;
    private ArrayAdapter<String> roomsadapter;
    private Button add;

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies an id; onCreate finishes at
     * once in that case.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * -1 means no group has been chosen yet; the add button refuses to save while it holds that
     * value.
     */
    private long roomid = -1;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_beldeza_widget_configure);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        source = new DataSource(this);
        source.open();


        try{
            // When no groups exist, a non-cancelable dialog is shown and onCreate returns before
            // the spinner and button are wired, so the only way out is its Ok button, which
            // finishes the activity.
            groups = source.getSavedGroups();
            if(groups == null || groups.isEmpty()){

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                dialogBuilder.setTitle("No Groups Found");
                dialogBuilder.setMessage("Please create a group to use Beldeza SmartShine Widget. Open SmartShine App and add your SmartShine Bulb to finally create a group.");
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        return;
                    }
                });

                dialogBuilder.create();
                dialogBuilder.show();

                return;
            }

            // Names are added in the order of groups, so a spinner position indexes the same group
            // in both lists.
            for(BulbsGroup bg : groups)
                string_rooms.add(bg.getName());


        }catch (Exception e){
            // If loading fails, the spinner stays empty, roomid stays -1 and pressing add only
            // shows the toast.
            e.printStackTrace();
        }


        add = (Button)findViewById(R.id.add_button);

        rooms=(Spinner)findViewById(R.id.room_spinner);

        top_iv=(ImageView)findViewById(R.id.top_iv);

        roomsadapter=new ArrayAdapter<String>(this,R.layout.widget_spinner,string_rooms);
        rooms.setAdapter(roomsadapter);


        // A Spinner with items normally reports its initial selection, so roomid usually takes the
        // first group's id without the user touching the list.
        rooms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                roomid = groups.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(roomid == -1){
                    Toast.makeText(BeldezaWidgetConfigureActivity.this, "Please select a group from the groups drop down list.", Toast.LENGTH_LONG).show();
                    return;
                }

                // The link must be saved before updateAppWidget runs, because that method reads it
                // back by widget id and draws nothing when it is missing.
                source.CreateWidget(mAppWidgetId, roomid);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(BeldezaWidgetConfigureActivity.this);
                BeldezaWidget.updateAppWidget(BeldezaWidgetConfigureActivity.this, appWidgetManager, mAppWidgetId);

                Intent resultValue = new Intent();
                // Returning the widget id with RESULT_OK tells the host to keep the placed widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The source is never opened when no widget id was passed
        if (source != null) {
            source.close();
        }
    }
}
