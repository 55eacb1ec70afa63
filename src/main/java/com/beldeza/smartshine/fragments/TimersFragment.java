/*
 * Shows and edits the on-timer and off-timer of one bulb or of a bulb group. initParameters picks
 * the target from the hosting activity's intent and takes its two BulbTimer objects, and initViews
 * wires the listeners and fills the two summary rows. Tapping a row opens a slide-up editor loaded
 * through showTimers, where the arrows, wheels and duration buttons adjust a draft, and the tick
 * runs setTimers to write the draft into that timer. Saving and toggling either switch both end in
 * updateTimer, which sends both timers to each connected target bulb and stores them through
 * DataSource.
 */
package com.beldeza.smartshine.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.database.DataSource;
import com.beldeza.smartshine.views.widget.WheelView;
import com.beldeza.smartshine.views.widget.adapters.NumericWheelAdapter;
import com.beldeza.smartshine.vos.BulbTimer;

import java.util.ArrayList;
import java.util.Calendar;

public class TimersFragment extends Fragment implements View.OnClickListener
{
    private static final String TAG = "TimersFragment";
    /**
     * Distinct tags for which timer an action concerns; only their difference matters.
     * TIMER_CANCEL loads nothing and only toggles the editor panel.
     */
    private static final int TIMER_ON = 100;
    private static final int TIMER_OFF = 200;
    private static final int TIMER_CANCEL = 300;

    @BindView(R.id.fragment_timers_tv_mode_2)
    TextView tvOffTimerDetails;
    @BindView(R.id.fragment_timers_tv_mode_1)
    TextView tvOnTimerDetails;
    @BindView(R.id.fragment_timers_wheel_view_hours)
    WheelView wheelHours;
    @BindView(R.id.fragment_timers_wheel_view_minutes)
    WheelView wheelMinutes;
    @BindView(R.id.fragment_timers_layout_timer)
    LinearLayout layoutTimers;
    @BindView(R.id.fragment_timers_relative_timer_1)
    RelativeLayout relativeTimer1;
    @BindView(R.id.fragment_timers_relative_timer_2)
    RelativeLayout relativeTimer2;
    @BindView(R.id.fragment_timers_iv_cancel)
    ImageView ivCloseTimer;
    @BindView(R.id.fragment_timers_iv_ok)
    ImageView ivDone;
    @BindView(R.id.fragment_timers_iv_right)
    ImageView ivRight;
    @BindView(R.id.fragment_timers_iv_left)
    ImageView ivLeft;
    @BindView(R.id.fragment_timers_tv_mode_name)
    TextView tvMode;
    @BindView(R.id.fragment_timers_btn_seconds)
    Button btnSecond;
    @BindView(R.id.fragment_timers_btn_minutes)
    Button btnMinutes;
    @BindView(R.id.fragment_timers_btn_minutes10)
    Button btn10Minutes;
    @BindView(R.id.fragment_timers_switch_1)
    Switch switchTimerOn;
    @BindView(R.id.fragment_timers_switch_2)
    Switch switchTimerOff;

    boolean timeChanged;
    boolean timeScrolled;
    /**
     * Index into listModes of the mode shown in the editor; setMode keeps it within 0..6, matching
     * the seven entries prepareModes loads.
     */
    int modePosition = 0;
    /**
     * True while the editor panel is shown; showTimers and setTimers flip it after each slide
     * animation so the next toggle goes the other way.
     */
    boolean isTimerVisible;
    /**
     * Which timer the open editor edits, set by showTimers; it stays -1 until a row is tapped, and
     * setTimers treats every value but TIMER_OFF as the on-timer.
     */
    private int timerType = -1;
    /**
     * Duration in seconds chosen with the three buttons (1, 60 or 600), starting at 60 until
     * setDuration changes it.
     */
    private int timerDuration = 60;
    private int itemType;
    private String address;
    private ArrayList<String> listModes = new ArrayList<>();
    private ArrayList<String> listAddress;
    private long groupId = -1;
    BeldezaBulbDevice bulbDevice;
    /**
     * Taken from the bulb or group in initParameters; both stay null when that target is not in
     * the connected maps.
     */
    BulbTimer bulbTimerOn;
    BulbTimer bulbTimerOff;


    Animation animSlideUp;
    Animation animSlideDown;

    private FirebaseAnalytics analytics;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_timers, container, false);

        analytics = FirebaseAnalytics.getInstance(getActivity());

        // Binding must come before initViews, which attaches listeners to the bound fields.
        ButterKnife.bind(this, view);

        // initParameters must run first because it fills listModes and the two timers that
        // initViews reads.
        initParameters();
        initViews();
        return view;
    }


    /**
     * Reads the target from the hosting activity's intent and looks it up in BeldezaApp's maps of
     * connected bulbs and groups; any exception is printed and leaves the remaining fields unset.
     */
    void initParameters()
    {
        try
        {
            // Loaded first so listModes is filled even when the lookups below fail.
            prepareModes();

            // 1234 = single bulb, 4321 = group of bulbs
            itemType = getActivity().getIntent().getIntExtra("ItemType", 1234);
            if(itemType == 1234)
            {
                address = getActivity().getIntent().getStringExtra("Address");
                // A bulb that is not in the connected map leaves both timers null.
                bulbDevice = BeldezaApp.mapConnectedBulbs.get(address);

                if(bulbDevice != null)
                {
                    bulbTimerOn = bulbDevice.getBulbTimerOn();
                    bulbTimerOff = bulbDevice.getBulbTimerOff();
                }
            }
            else if(itemType == 4321)
            {
               listAddress = getActivity().getIntent().getStringArrayListExtra("Addresses");
               groupId = getActivity().getIntent().getLongExtra("GroupID", -1);

                Log.i(TAG, "groupId: " + groupId);

               // The group is keyed by the long id, which is -1 when the extra is absent.
               BulbsGroup bulbsGroup = BeldezaApp.mapConnectedGroups.get(groupId);

               if(bulbsGroup != null)
               {
                   Log.i(TAG, "bulbsGroup: " + bulbsGroup);
                   bulbTimerOn = bulbsGroup.getBulbTimerOn();
                   bulbTimerOff = bulbsGroup.getBulbTimerOff();
               }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Wires the click and switch listeners, sets up the time wheels and shows the stored timers in
     * the two rows.
     */
    void initViews()
    {
        try
        {
            relativeTimer1.setOnClickListener(this);
            relativeTimer2.setOnClickListener(this);

            ivCloseTimer.setOnClickListener(this);
            ivLeft.setOnClickListener(this);
            ivRight.setOnClickListener(this);
            ivDone.setOnClickListener(this);
            btnSecond.setOnClickListener(this);
            btnMinutes.setOnClickListener(this);
            btn10Minutes.setOnClickListener(this);

            // The editor panel starts hidden, matching isTimerVisible's initial false.
            layoutTimers.setVisibility(View.GONE);

            // The hours wheel covers 0..23, so an item index is the hour itself; cyclic lets
            // scrolling wrap from 23 to 0.
            wheelHours.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 23));
            wheelHours.setCyclic(true);

            // Minutes 0..59 shown with two digits, so index 5 reads 05.
            wheelMinutes.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59, "%02d"));
            wheelMinutes.setCyclic(true);

            // The wheels start at the current time; showTimers later replaces it with the stored
            // time of the timer being edited.
            Calendar currentTime = Calendar.getInstance();
            int curHours = currentTime.get(Calendar.HOUR_OF_DAY);
            int curMinutes = currentTime.get(Calendar.MINUTE);

            wheelHours.setCurrentItem(curHours);
            wheelMinutes.setCurrentItem(curMinutes);

            animSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.move_up);
            animSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.move_down);

            tvMode.setText(listModes.get(modePosition));

            // Toggling a switch flips only that timer's state, then updateTimer sends and stores
            // both timers.
            switchTimerOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    try
                    {
                        bulbTimerOn.setState(isChecked);
                        updateTimer();
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            });

            switchTimerOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    try
                    {
                        bulbTimerOff.setState(isChecked);
                        updateTimer();
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            });

            Log.i(TAG, "bulbTimerOn: " + bulbTimerOn);
            Log.i(TAG, "bulbTimerOff: " + bulbTimerOff);
            // These run after the switch listeners are attached, and CompoundButton fires its
            // listener when setChecked changes the state, so a stored state that differs from the
            // switch sends both timers and writes them to the database during startup.
            setInitialValues(bulbTimerOn, TIMER_ON);
            setInitialValues(bulbTimerOff, TIMER_OFF);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Fills one summary row and its switch from a timer; for example mode 2 at 7:05 with duration
     * 60 gives the mode-2 name, " | 07:05", then on a second line the chang_time label and the
     * minutes label. Only a NullPointerException, such as from a null timer, is caught.
     */
    void setInitialValues(BulbTimer bulbTimer, int type)
    {
        try
        {
            int minutes = bulbTimer.getMinutes();
            int hours = bulbTimer.getHours();
            int mode = bulbTimer.getMode();
            int duration = bulbTimer.getDuration();
            boolean state = bulbTimer.isState();
            Log.i(TAG, "minutes: " + minutes + ", hours: " + hours + ", mode: " + mode + ", duration: " + duration
                    + ", state: " + state);

            String strDuration = getResources().getString(R.string.second);
            // Any duration other than 60 or 600 keeps the seconds label.
            if(duration == 60)
                strDuration = getResources().getString(R.string.minutes);
            else if (duration == 600)
                strDuration = getResources().getString(R.string.minutes10);

            String strMins = "" + minutes;
            String strHrs = "" + hours;

            // Single digits get a leading zero, so 5 becomes 05.
            if(minutes <= 9)
                strMins = "0" + minutes;

            if(hours <= 9)
                strHrs = "0" + hours;

            String strTime = listModes.get(mode) + " | " + strHrs + ":" + strMins
                    + "\n" + getResources().getString(R.string.chang_time) + " " + strDuration;

            if(type == TIMER_ON)
            {
                tvOnTimerDetails.setText(strTime);
                switchTimerOn.setChecked(state);
            }
            else if(type == TIMER_OFF)
            {
                tvOffTimerDetails.setText(strTime);
                switchTimerOff.setChecked(state);
            }
        }
        catch (NullPointerException exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * One dispatcher for every view that received this listener in initViews. The arrows move
     * modePosition by one and setMode clamps it, so pressing left at 0 stays at 0.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.fragment_timers_relative_timer_1:
                showTimers(TIMER_ON);
                break;

            case R.id.fragment_timers_relative_timer_2:
                showTimers(TIMER_OFF);
                break;

            case R.id.fragment_timers_iv_cancel:
                showTimers(TIMER_CANCEL);
                break;

            case R.id.fragment_timers_iv_left:
                modePosition--;
                setMode();
                break;

            case R.id.fragment_timers_iv_right:
                modePosition++;
                setMode();
                break;


            case R.id.fragment_timers_iv_ok:
                setTimers();
                break;

            case R.id.fragment_timers_btn_seconds:
                setDuration(1);
                break;

            case R.id.fragment_timers_btn_minutes:
                setDuration(60);
                break;

            case R.id.fragment_timers_btn_minutes10:
                setDuration(600);
                break;
        }
    }


    /**
     * Records the chosen duration and highlights its button: all three are first reset to grey
     * text on the transparent background, then the matching one gets dark text on white. A value
     * other than 1, 60 or 600 is still stored but leaves no button highlighted.
     */
    void setDuration(int duration)
    {
        try
        {
            btnMinutes.setTextColor(getResources().getColor(R.color.color_light_grey));
            btnSecond.setTextColor(getResources().getColor(R.color.color_light_grey));
            btn10Minutes.setTextColor(getResources().getColor(R.color.color_light_grey));

            btnMinutes.setBackgroundColor(getResources().getColor(R.color.color_wheel_bg_tr));
            btnSecond.setBackgroundColor(getResources().getColor(R.color.color_wheel_bg_tr));
            btn10Minutes.setBackgroundColor(getResources().getColor(R.color.color_wheel_bg_tr));


            timerDuration = duration;
            switch (duration)
            {
                case 1:
                    btnSecond.setTextColor(getResources().getColor(R.color.color_light_black));
                    btnSecond.setBackgroundColor(getResources().getColor(R.color.material_white));
                    break;

                case 60:
                    btnMinutes.setTextColor(getResources().getColor(R.color.color_light_black));
                    btnMinutes.setBackgroundColor(getResources().getColor(R.color.material_white));
                    break;

                case 600:
                    btn10Minutes.setTextColor(getResources().getColor(R.color.color_light_black));
                    btn10Minutes.setBackgroundColor(getResources().getColor(R.color.material_white));
                    break;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Loads a timer into the editor and toggles the panel. The mode arrows show for TIMER_ON and
     * hide for TIMER_OFF, whose mode setTimers fixes; TIMER_CANCEL skips loading and only toggles.
     */
    void showTimers(int type)
    {
        try
        {
            Log.i(TAG, "isTimerVisible: " + isTimerVisible);
            timerType = type;
            BulbTimer bulbTimer = null;

            if (type == TIMER_ON)
            {
                ivLeft.setVisibility(View.VISIBLE);
                ivRight.setVisibility(View.VISIBLE);
                bulbTimer = bulbTimerOn;
            }
            else if (type == TIMER_OFF)
            {
                ivLeft.setVisibility(View.GONE);
                ivRight.setVisibility(View.GONE);
                bulbTimer = bulbTimerOff;
            }

            if (type != TIMER_CANCEL)
            {
                modePosition = bulbTimer.getMode();
                tvMode.setText(listModes.get(modePosition));

                // Wheels are set by index, which equals the minute or hour because both adapters
                // start at 0.
                wheelMinutes.setCurrentItem(bulbTimer.getMinutes());
                wheelHours.setCurrentItem(bulbTimer.getHours());
                setDuration(bulbTimer.getDuration());
            }

            // The toggle runs for every type, so tapping a row while the panel is open closes it.
            // Trace: with isTimerVisible false, animSlideUp plays, the panel becomes visible and
            // the flag turns true.
            layoutTimers.startAnimation(isTimerVisible ? animSlideDown : animSlideUp);
            layoutTimers.setVisibility(isTimerVisible ? View.GONE : View.VISIBLE);
            isTimerVisible = !isTimerVisible;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Clamps modePosition to 0..6 and shows that mode's name; the upper limit matches the seven
     * entries loaded by prepareModes.
     */
    void setMode()
    {
        try
        {
            Log.i(TAG, "setMode");
            if (modePosition < 0)
                modePosition = 0;
            else if (modePosition > 6)
                modePosition = 6;

            tvMode.setText(listModes.get(modePosition));
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Copies the first seven names of R.array.mode_names; if the array is shorter, the exception
     * is printed and the list keeps the names copied so far.
     */
    void prepareModes()
    {
        try
        {
            String[] arrModes = getResources().getStringArray(R.array.mode_names);

            for(int i = 0; i < 7; i++)
                listModes.add(arrModes[i]);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Writes the editor's draft into the chosen timer, turns it on, refreshes that timer's row and
     * switch, closes the panel and sends the result.
     */
    void setTimers()
    {
        try
        {
            Log.i(TAG, "setTimers");
            BulbTimer bulbTimer;

            if(timerType == TIMER_OFF)
                bulbTimer = bulbTimerOff;
            else
                bulbTimer = bulbTimerOn;

            // Wheel indices give the time directly: hours item 14 and minutes item 30 mean 14:30.
            int duration = timerDuration;
            int hours = wheelHours.getCurrentItem();
            int mins = wheelMinutes.getCurrentItem();
            // The off timer always uses the last mode
            int mode = (timerType == TIMER_OFF? 6 : modePosition);

            bulbTimer.setDuration(duration);
            bulbTimer.setHours(hours);
            bulbTimer.setMinutes(mins);
            bulbTimer.setMode(mode);
            // Saving always enables the timer, whatever its switch showed before.
            bulbTimer.setState(true);

            if(timerType == TIMER_OFF)
            {
                String strDuration = getResources().getString(R.string.second);
                if(timerDuration == 60)
                    strDuration = getResources().getString(R.string.minutes);
                else if (timerDuration == 600)
                    strDuration = getResources().getString(R.string.minutes10);

                String strMins = "" + mins;
                String strHrs = "" + hours;

                if(mins <= 9)
                    strMins = "0" + mins;

                if(hours <= 9)
                    strHrs = "0" + hours;

                String strTime = listModes.get(mode) + " | " + strHrs + ":" + strMins + "\n"
                        + getResources().getString(R.string.chang_time) + " " + strDuration;
                tvOffTimerDetails.setText(strTime);
                // If the switch was off, this fires its listener, which sets the state again and
                // calls updateTimer once more before the call at the end.
                switchTimerOff.setChecked(true);
            }
            else if(timerType == TIMER_ON)
            {
                String strDuration = getResources().getString(R.string.second);
                if(timerDuration == 60)
                    strDuration = getResources().getString(R.string.minutes);
                else if (timerDuration == 600)
                    strDuration = getResources().getString(R.string.minutes10);

                String strMins = "" + mins;
                String strHrs = "" + hours;

                if(mins <= 9)
                    strMins = "0" + mins;

                if(hours <= 9)
                    strHrs = "0" + hours;

                String strTime = listModes.get(mode) + " | " + strHrs + ":" + strMins + "\n"
                        + getResources().getString(R.string.chang_time) + " " + strDuration;

                tvOnTimerDetails.setText(strTime);
                switchTimerOn.setChecked(true);
            }


            // Same toggle as in showTimers; the panel is open here, so it slides down and hides.
            layoutTimers.startAnimation(isTimerVisible ? animSlideDown : animSlideUp);
            layoutTimers.setVisibility(isTimerVisible ? View.GONE : View.VISIBLE);
            isTimerVisible = !isTimerVisible;

            updateTimer();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Sends both timers to the target and stores them. A single bulb is fetched again by address,
     * so a bulb no longer in the connected map gets nothing sent and nothing stored.
     */
    void updateTimer()
    {
        try
        {
            if(itemType == 1234)
            {
                bulbDevice = BeldezaApp.mapConnectedBulbs.get(address);
                if (bulbDevice != null)
                {
                    bulbDevice.sendTimers(bulbTimerOn, bulbTimerOff);

                    DataSource dataSource = new DataSource(getActivity());
                    dataSource.open();
                    dataSource.updateBulbTimer(bulbDevice);
                    dataSource.close();
                }
            }
            else if(itemType == 4321)
            {
                // Addresses and group id are read from the intent on each call, and members
                // missing from the connected map are skipped.
                listAddress = getActivity().getIntent().getStringArrayListExtra("Addresses");

                for (String strAddress : listAddress)
                {
                    BeldezaBulbDevice device = BeldezaApp.mapConnectedBulbs.get(strAddress);

                    if(device != null)
                    {
                        // runOnUiThread runs the task at once when already on the UI thread, as in
                        // click and switch callbacks, and posts it otherwise.
                        getActivity().runOnUiThread(new RunnableSetTimer(device));
                    }
                }

                // The group's record is stored even when no member is connected, but only if the
                // group is in BeldezaApp.mapConnectedGroups.
                DataSource dataSource = new DataSource(getActivity());
                dataSource.open();

                groupId = getActivity().getIntent().getLongExtra("GroupID", -1);
                BulbsGroup bulbsGroup = BeldezaApp.mapConnectedGroups.get(groupId);
                if (bulbsGroup != null)
                {
                    dataSource.updateGroupTimer(bulbsGroup);
                }
                dataSource.close();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }


    void setAlarmPreference(boolean enable)
    {
    }



    /**
     * Sends the fragment's two timers to one device; as an inner class it reads bulbTimerOn and
     * bulbTimerOff when run, not when built.
     */
    class RunnableSetTimer implements Runnable
    {
        BeldezaBulbDevice device;

        RunnableSetTimer(BeldezaBulbDevice bulbDevice)
        {
            device = bulbDevice;
        }

        @Override
        public void run()
        {
            device.sendTimers(bulbTimerOn, bulbTimerOff);
        }
    }
}
