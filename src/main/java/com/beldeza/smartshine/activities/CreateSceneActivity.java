/*
 * Lets the user pick a scene colour and a name, then returns both to the caller as the activity
 * result. A hosted ColorsFragment supplies the current colour. Its colour events, and those of the
 * PaletteDialog opened by tapping the RGB legend, pass through onColorChanged, which refreshes the
 * legend and marks the colour as chosen. Save opens a naming dialog, pre-filled with any existing
 * name and offering shuffled suggestions. A valid name ends the activity with RESULT_OK carrying
 * KEY_SELECTED_COLOR and new_name, while either cancel path ends it with RESULT_CANCELED.
 */
package com.beldeza.smartshine.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.fragments.ColorsFragment;
import com.beldeza.smartshine.fragments.PaletteDialog;

import java.util.Arrays;
import java.util.Collections;

public class CreateSceneActivity extends AppCompatActivity implements ColorsFragment.ColorPickerEventsListener,
        PaletteDialog.PaletteEventListener {

    private Button mCancelButton, mSaveButton;
    private ColorsFragment mColorsFragment;
    private View mLegendContainer;
    private TextView mRedLegendTv, mGreenLegendTv, mBlueLegendTv;
    private FirebaseAnalytics analytics;
    /**
     * Extra key used both to read the caller's starting colour from the launching intent and to
     * return the final colour in the result intent.
     */
    public static final String KEY_SELECTED_COLOR = "selected_color";

    private Bundle bundle;
    /**
     * Set once the user changes the colour here; until then a renamed scene keeps the colour
     * that the caller sent as KEY_SELECTED_COLOR.
     */
    private boolean mColorPicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_scene);
        bundle = new Bundle();
        bundle.putBoolean("Show Camera", false);
        mColorsFragment = new ColorsFragment();
        mColorsFragment.setArguments(bundle);
        analytics = FirebaseAnalytics.getInstance(this);
        mCancelButton = findViewById(R.id.button_create_theme_cancel);
        mSaveButton = findViewById(R.id.button_create_theme_save);

        mLegendContainer = findViewById(R.id.ll_create_scene_legend);
        mRedLegendTv = findViewById(R.id.tv_create_scene_red_legend);
        mGreenLegendTv = findViewById(R.id.tv_create_scene_green_legend);
        mBlueLegendTv = findViewById(R.id.tv_create_scene_blue_legend);

        // Seeds the palette dialog with the red, green and blue components of the fragment's
        // current colour; for 0xFF3366CC that is 51, 102 and 204.
        mLegendContainer.setOnClickListener(view -> {
            int color = mColorsFragment.getCurrentSelectedColor();
            PaletteDialog.newInstance(Color.red(color), Color.green(color), Color.blue(color))
                    .show(getFragmentManager(), "palette_dialog");
        });

        Bundle args = new Bundle();
        // The caller's ItemType is forwarded to the fragment, with 1234 sent when the launching
        // intent has none.
        args.putInt("ItemType", getIntent().getIntExtra("ItemType", 1234));
        args.putString("existing_name", getIntent().getStringExtra("existing_name"));
        mColorsFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fl_create_scene_colors, mColorsFragment)
                .commit();


        mCancelButton.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        mSaveButton.setOnClickListener(v -> askForName());
    }

    private void askForName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A non-empty existing_name marks a rename, so it becomes the dialog title; otherwise the
        // generic new-scene title is used.
        if (TextUtils.isEmpty(getIntent().getStringExtra("existing_name"))) {
            builder.setTitle(getString(R.string.new_scene));
        } else {
            builder.setTitle(getIntent().getStringExtra("existing_name"));
        }
        View view = getDialogView();
        EditText et = view.findViewById(R.id.et_new_scene_dialog);
        // Pre-fills the field with the current name and selects all of it, so typing replaces the
        // old name instead of appending to it.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("existing_name"))) {
            et.setText(getIntent().getStringExtra("existing_name"));
            et.setSelection(0, getIntent().getStringExtra("existing_name").length());
        }
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.save), (dialog, which) -> {
            String sceneName = et.getText().toString().trim();
            // Names are checked after trimming, so "A " becomes "A", has length 1 and is rejected
            // with a snackbar instead of finishing the activity.
            if (TextUtils.isEmpty(sceneName) || sceneName.length() < 2)
                Snackbar.make(mLegendContainer, R.string.please_choose, Snackbar.LENGTH_SHORT).show();
            else {
                Intent data = new Intent();
                // Without a colour change on this screen, the caller's KEY_SELECTED_COLOR is kept;
                // only if the caller sent none does the fragment's current colour fill in.
                int color = mColorPicked ? mColorsFragment.getCurrentSelectedColor()
                        : getIntent().getIntExtra(KEY_SELECTED_COLOR, mColorsFragment.getCurrentSelectedColor());
                data.putExtra(KEY_SELECTED_COLOR, color);
                data.putExtra("new_name", et.getText().toString());
                setResult(RESULT_OK, data);
                finish();
                // finish() only schedules the activity's end, so the analytics event below is
                // still logged after it.
                Bundle bundle = new Bundle();
                bundle.putString("scene_name", et.getText().toString());
                bundle.putInt("selected_color", color);
                analytics.logEvent("Create_new_scene", bundle);
            }
        });

        // Cancelling the naming dialog abandons the whole screen, not just the dialog.
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        builder.create().show();
    }

    private View getDialogView() {
        View view = getLayoutInflater().inflate(R.layout.dialog_new_scene_confirmation, null);
        EditText et = view.findViewById(R.id.et_new_scene_dialog);

        ListView listView = view.findViewById(R.id.lv_dialog_names_list);
        String[] names = getResources().getStringArray(R.array.new_scene_names);
        // Arrays.asList is backed by the array, so shuffling the list reorders names itself; the
        // adapter and the click handler below therefore see the same order.
        Collections.shuffle(Arrays.asList(names));

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, names));
        // Tapping a suggestion copies it into the text field, where the user can still edit it
        // before saving.
        listView.setOnItemClickListener((adapterView, view1, i, l) -> et.setText(names[i]));

        return view;
    }

    /**
     * Applies a palette pick in order: legend and chosen flag first, then the fragment's
     * percentage and colour. Any exception is printed and swallowed, and the steps after the
     * failing one are skipped.
     */
    @Override
    public void onPaletteColorChangeListener(int color) {
        try {
            onColorChanged(color);
            mColorsFragment.setPercentage(mColorsFragment.getPercentage(color));
            mColorsFragment.updateColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onColorChanged(int color) {
        mColorPicked = true;
        // All three legend views are looked up together in onCreate, so a bound red view is taken
        // to mean the green and blue ones are bound too.
        if (mRedLegendTv != null) {
            mRedLegendTv.setText("" + Color.red(color));
            mGreenLegendTv.setText("" + Color.green(color));
            mBlueLegendTv.setText("" + Color.blue(color));
        }
    }
}
