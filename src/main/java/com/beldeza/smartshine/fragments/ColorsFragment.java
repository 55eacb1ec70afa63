/*
 * Shows a color wheel, a brightness slider and a color/white switch for either one connected bulb
 * or a group of bulbs, and sends each change to the bulbs. The launching Intent decides the mode:
 * ItemType 1234 with an Address targets the bulb found in BeldezaApp.mapConnectedBulbs, and 4321
 * with Addresses and GroupID targets each connected bulb in that list. onCreateView binds the
 * views, reads these extras, then seeds the wheel and slider from the stored bulb or group color.
 * Each send starts a SendColor task, records the color in mCurrentColor and reports it to a host
 * implementing ColorPickerEventsListener, while a group's color goes to an updateGroupColor task
 * that runs only in onDestroy.
 */
package com.beldeza.smartshine.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.CameraActivity;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.background.SendColor;
import com.beldeza.smartshine.background.updateGroupColor;
import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.util.Util;
import com.beldeza.smartshine.util.colorpickerv2.ColorEnvelope;
import com.beldeza.smartshine.util.colorpickerv2.ColorEnvelopeListener;
import com.beldeza.smartshine.util.colorpickerv2.ColorPickerV2;
import com.beldeza.smartshine.views.toggleswitch.BaseToggleSwitch;
import com.beldeza.smartshine.views.toggleswitch.ToggleSwitch;

import java.util.ArrayList;

public class ColorsFragment extends Fragment {

    private static final String TAG = "ColorsFragment";
    @BindView(R.id.fragments_colors_camera)
    protected ImageView iv_camera;
    @BindView(R.id.color_wheel)
    ColorPickerV2 colorWheel;
    @BindView(R.id.color_brightness)
    SeekBar brightness;
    @BindView(R.id.wheel_switch)
    ToggleSwitch wheel_switch;
    /**
     * Holds the task built by the latest group color change; it is not started there but executed
     * once in onDestroy, so only the last picked group color is passed on.
     */
    protected updateGroupColor updateGroupColor;
    private boolean isFirstTime = true;
    private int itemType;
    private String address;
    /**
     * Stays -1 unless a group was opened; -1 is also the default read from a missing GroupID
     * extra.
     */
    private long groupId = -1;
    private ArrayList<String> listAddress;
    private ColorPickerEventsListener mColorEventListener;
    private BeldezaBulbDevice mBulb;
    /**
     * Only the most recently started send is kept, so onDestroy can cancel just that one.
     */
    private SendColor sendColor;
    private int color;
    private boolean isColor = true;
    private Drawable drawable;
    private Bundle bundle;
    private FirebaseAnalytics analytics;
    /**
     * Last color sent or reported, returned by getCurrentSelectedColor; before any send it holds
     * the wheel's own starting color.
     */
    private int mCurrentColor;

    public ColorsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        // The host is checked before super.onAttach; a host that does not implement the interface
        // leaves the listener null and color reports are skipped.
        if (context instanceof ColorPickerEventsListener) {
            mColorEventListener = (ColorPickerEventsListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_colors, container, false);
        ButterKnife.bind(this, view);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // Views must already be bound because initViews reads them, and initParameters must run
        // first because initViews depends on itemType, address and groupId.
        initParameters();
        initViews();

        return view;
    }


    void initParameters() {

        // 1234 is the default when the extra is missing, so an Intent without ItemType is treated
        // as a single bulb.
        itemType = getActivity().getIntent().getIntExtra("ItemType", 1234);
        if (itemType == 1234) {
            address = getActivity().getIntent().getStringExtra("Address");
            mBulb = BeldezaApp.mapConnectedBulbs.get(address);
        } else if (itemType == 4321) {
            listAddress = getActivity().getIntent().getStringArrayListExtra("Addresses");
            groupId = getActivity().getIntent().getLongExtra("GroupID", -1);
        }
        // The Show Camera argument only overrides ShowCam when arguments exist; otherwise the
        // camera icon stays visible.
        Bundle bundle = getArguments();
        if (bundle != null) {
            ShowCam = bundle.getBoolean("Show Camera");
        }

    }

    void initViews() {
        try {
            int red = 0;
            int green = 0;
            int blue = 0;

            ArrayList<String> labels = new ArrayList<String>();
            labels.add("Color");
            labels.add("White");
            wheel_switch.setLabels(labels);

            Log.i(TAG, "mode :" + itemType + " , bulb object : " + mBulb);
            if (itemType == 1234) {
                // The bulb or group is looked up again here; when it is not in the connected map
                // the wheel starts from full white 255, 255, 255.
                mBulb = BeldezaApp.mapConnectedBulbs.get(address);
                if (mBulb != null) {
                    red = mBulb.getRed();
                    green = mBulb.getGreen();
                    blue = mBulb.getBlue();
                } else {
                    red = 255;
                    green = 255;
                    blue = 255;
                }
            } else if (itemType == 4321) {
                BulbsGroup group = BeldezaApp.mapConnectedGroups.get(groupId);
                if (group != null) {
                    Log.i(TAG, "bulbs group object : " + group);
                    red = group.getRed();
                    green = group.getGreen();
                    blue = group.getBlue();
                } else {
                    red = 255;
                    green = 255;
                    blue = 255;
                }
            }

            Log.i(TAG, "red: " + red + ", green: " + green + ", blue: " + blue);

            float[] hsv = new float[3];

            red = Util.getValue(red);
            blue = Util.getValue(blue);
            green = Util.getValue(green);

            Log.i(TAG, "getValue: " + red + ", " + green + ", " + blue);

            // Color.rgb ORs the shifted channels without clamping, so -1 in each gives 0xFF000000
            // | 0xFFFF0000 | 0xFFFFFF00 | 0xFFFFFFFF = 0xFFFFFFFF, which is white; an all-zero
            // stored color therefore opens the slider at 100 rather than 2.
            if (red == 0 && blue == 0 && green == 0) {
                red = -1;
                green = -1;
                blue = -1;
            }
            color = Color.rgb(red, green, blue);
            Color.RGBToHSV(red, green, blue, hsv);
            Log.i(TAG, "hsv: " + hsv[0] + ", " + hsv[1] + ", " + hsv[2]);
            Log.i(TAG, "RGBToHSV:" + Color.HSVToColor(hsv));

            brightness.setMax(100);
            // The slider starts at the color's largest channel as a percent, raised to at least 2;
            // it is set before the listener below is attached, so restoring it sends nothing to
            // the bulbs.
            int percentage = getPercentage(color);
            percentage = percentage < 2 ? 2 : percentage;
            brightness.setProgress(percentage);
            iv_camera.setVisibility(ShowCam ? View.VISIBLE : View.GONE);
            iv_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPermissions(getActivity());
                }
            });
            colorWheel.setColorListener(new ColorEnvelopeListener() {
                @Override
                public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                    // Only user-driven wheel changes send; in single mode the bulb is fetched
                    // fresh from the map each time and nothing is sent if it is no longer
                    // connected, while any other itemType takes the group route.
                    if (fromUser) {
                        Color.colorToHSV(envelope.getColor(), hsv);
                        if (itemType == 1234) {
                            mBulb = BeldezaApp.mapConnectedBulbs.get(address);
                            if (mBulb != null) {
                                SendColorbulb(envelope.getColor(), mBulb);
                            }
                        } else {
                            SendGroupcolor(envelope.getColor());
                        }
                    }
                }
            });

            mCurrentColor = colorWheel.getColorEnvelope().getColor();

            // The listener has no fromUser check, so programmatic changes, including setPercentage
            // from outside and the clamp below, also send brightness to the bulbs.
            brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // keep a minimum brightness of 2
                    if (progress == 0 || progress == 1) {
                        progress = 2;
                        brightness.setProgress(progress);
                    }
                    if (itemType == 1234) {
                        mBulb = BeldezaApp.mapConnectedBulbs.get(address);
                        if (mBulb != null) {
                            bulbBrightness(progress, mBulb);
                        }
                    } else {
                        GroupBrightness(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            wheel_switch.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
                @Override
                public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                    // Position 0 shows the full color palette and any other position the white
                    // palette; only the palette and selector change here, and nothing is sent
                    // until the next wheel or slider change.
                    if (position == 0) {
                        drawable = getActivity().getResources().getDrawable(R.drawable.color_space);
                        colorWheel.setPaletteDrawable(drawable);
                        colorWheel.AdjustSelector("color");
                    } else {
                        drawable = getActivity().getResources().getDrawable(R.drawable.wam_white);
                        colorWheel.setPaletteDrawable(drawable);
                        colorWheel.AdjustSelector("white");
                    }
                }
            });

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the brightest RGB channel as an integer percent, ignoring alpha. For 0x804020: r
     * 128*100/255 = 50, g 64*100/255 = 25, b 32*100/255 = 12, so the result is 50.
     */
    public int getPercentage(int color) {

        int r = color >> 16 & 255;
        int g = color >> 8 & 255;
        int b = color >> 0 & 255;

        r = r * 100 / 255;
        g = g * 100 / 255;
        b = b * 100 / 255;

        return Math.max(Math.max(r, g), b);
    }

    /**
     * The view is null until binding; setting progress fires the slider listener, which sends that
     * brightness to the bulb or group.
     */
    public void setPercentage(int percentage) {
        if (brightness != null) {
            brightness.setProgress(percentage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);


    }

    /**
     * Keeps the hue and saturation of the picked color and replaces its value with the slider
     * position over 100, floored at 2 percent. With switch position 1 and the slider at 100, value
     * 1.0 is above 0.95 and becomes 0.96, while at 90 it stays 0.90. The capped color is what is
     * sent, stored in mCurrentColor and reported to the host.
     */
    void SendColorbulb(int color, BeldezaBulbDevice bulb) {
        int prog = brightness.getProgress();
        prog = prog < 2 ? 2 : prog;
        float[] hsv = new float[3];

        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        hsv[2] = prog / 100f;

        int color2send;

        // in white mode the value is capped just below full
        if (wheel_switch.getCheckedTogglePosition() == 0 || hsv[2] <= 0.95) {
            color2send = Color.HSVToColor(hsv);
        } else {
            hsv[2] = 0.96f;
            color2send = Color.HSVToColor(hsv);
        }

        sendColor = new SendColor(bulb, color2send);
        sendColor.execute();
        mCurrentColor = Color.HSVToColor(hsv);
        if (mColorEventListener != null) {

            mColorEventListener.onColorChanged(Color.HSVToColor(hsv));
        }
    }

    /**
     * Sends to each address currently in the connected map and skips the rest, then replaces
     * updateGroupColor with a task for the raw picked color rather than the brightness-adjusted
     * color sent to the bulbs.
     */
    void SendGroupcolor(int color) {

        for (String btAddress : listAddress) {
            BeldezaBulbDevice bulb = BeldezaApp.mapConnectedBulbs.get(btAddress);
            if (bulb != null) {
                SendColorbulb(color, bulb);
            }
        }

        updateGroupColor = new updateGroupColor(color, getActivity(), groupId);
    }


    /**
     * Rebuilds the bulb's stored red, green and blue through Util.getValue, keeps their hue and
     * saturation and sets value to brightness over 100; unlike SendColorbulb, no white-mode cap is
     * applied.
     */
    void bulbBrightness(int brightness, BeldezaBulbDevice bulb) {

        int red = Util.getValue(bulb.getRed());

        int green = Util.getValue(bulb.getGreen());

        int blue = Util.getValue(bulb.getBlue());

        float[] hsv = new float[3];

        Color.RGBToHSV(red, green, blue, hsv);
        hsv[2] = brightness / 100f;

        int color = Color.HSVToColor(hsv);

        sendColor = new SendColor(bulb, color);
        sendColor.execute();
        mCurrentColor = Color.HSVToColor(hsv);
        if (mColorEventListener != null) {
            mColorEventListener.onColorChanged(color);
        }
    }

    /**
     * Applies the same brightness to each connected address in the group; unlike SendGroupcolor it
     * creates no updateGroupColor task.
     */
    void GroupBrightness(int brightness) {
        for (String address : listAddress) {
            BeldezaBulbDevice bulb = BeldezaApp.mapConnectedBulbs.get(address);
            if (bulb != null) {
                bulbBrightness(brightness, bulb);
            }
        }
    }

    /**
     * Entry point for a color chosen outside the wheel; it follows the same send path as a wheel
     * pick, but an itemType other than 1234 or 4321 sends nothing here.
     */
    public void updateColor(int color) {
        if (itemType == 1234) {
            mBulb = BeldezaApp.mapConnectedBulbs.get(address);
            if (mBulb != null) {
                SendColorbulb(color, mBulb);

            }
        } else if (itemType == 4321) {
            SendGroupcolor(color);
        }
    }

    public int getCurrentSelectedColor() {
        return mCurrentColor;
    }

    @Override
    public void onDestroy() {
        // The pending group update runs only here, once per fragment, and the last send task is
        // cancelled with interruption allowed.
        try {
            if (updateGroupColor != null)
                updateGroupColor.execute();
            if (sendColor != null) {

                sendColor.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Implemented by the host activity to receive each color sent, after the slider's brightness
     * has been applied.
     */
    public interface ColorPickerEventsListener {
        void onColorChanged(int newColor);
    }

    /**
     * Request code matched in onRequestPermissionsResult to open the camera screen.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 226;

    /**
     * Defaults to true; when false the camera icon is set to GONE, so it takes no layout space.
     */
    private boolean ShowCam = true;

    /**
     * Opens the camera screen directly when CAMERA is already granted; otherwise asks for it,
     * first showing an explanation dialog whose Yes button makes the request when a rationale
     * should be shown. The context must be an Activity because of the casts.
     */
    void getPermissions(final Context context) {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                {
                    builder.setCancelable(true);
                    builder.setTitle("Permission Required");
                    builder.setMessage("Camera Permission is required in order to use this feature");
                    builder.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    ActivityCompat
                                            .requestPermissions(
                                                    (Activity) context,
                                                    new String[]{Manifest.permission.CAMERA},
                                                    MY_PERMISSIONS_REQUEST_CAMERA);
                                }
                            });
                    builder.setNegativeButton("No", null);
                }
                AlertDialog dialog = builder.create();
                {
                    dialog.show();
                }
            } else {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            StartLive();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial and nothing opens.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    StartLive();
                } else {
                    return;
                }
            }
        }

    }


    /**
     * Forwards the same ItemType, address and GroupID extras the fragment was opened with.
     */
    void StartLive() {
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        // Any other itemType opens the camera screen with no extras.
        if (itemType == 1234) {
            intent.putExtra("ItemType", 1234);
            intent.putExtra("Address", address);

        } else if (itemType == 4321) {
            intent.putExtra("ItemType", 4321);
            intent.putStringArrayListExtra("Addresses", listAddress);
            intent.putExtra("GroupID", groupId);
        }
        startActivity(intent);
    }

    /**
     * Logs a color_wheel analytics event with the first argument as its color, replacing the
     * fragment's bundle field on each run; a null analytics instance skips the log.
     */
    public class logColor extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                bundle = new Bundle();
                bundle.putInt("color", params[0]);
                if (analytics != null)
                    analytics.logEvent("color_wheel", bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sends the color with second argument 0 and then marks the bulb as on, on whatever thread
     * runs it.
     */
    class RunnableUpdateColor implements Runnable {

        BeldezaBulbDevice bulb;
        int color;

        RunnableUpdateColor(BeldezaBulbDevice bulb, int color) {
            this.bulb = bulb;
            this.color = color;

        }

        @Override
        public void run() {
            bulb.sendBulbColor(color, 0);
            bulb.setIsTurnedOn(true);

        }
    }

    /**
     * Asks the bulb to read its current color; no reply is handled in this class.
     */
    class RunnableReadColor implements Runnable {

        BeldezaBulbDevice bulb;

        RunnableReadColor(BeldezaBulbDevice bulb) {
            this.bulb = bulb;
        }

        @Override
        public void run() {
            bulb.sendReadCurrentColor();
        }
    }
}
