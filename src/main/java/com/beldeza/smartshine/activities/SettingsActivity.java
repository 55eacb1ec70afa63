/*
 * Lets the user turn push notifications on or off with one switch. The choice is stored as
 * Push_Preference in the default shared preferences, and it is applied to the smart_light
 * messaging topic when the activity is destroyed. initParameters must run before initViews,
 * because the switch's starting state comes from the PushEnabled value read there. Turning
 * notifications on is saved at once, while turning them off first asks for confirmation in a
 * dialog.
 */
package com.beldeza.smartshine.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.messaging.FirebaseMessaging;
import com.beldeza.smartshine.R;

public class SettingsActivity extends AppCompatActivity {

  private static final String TAG = "SettingsActivity";
  @BindView(R.id.toolbar)
  Toolbar toolbar;
  @BindView(R.id.toolbar_tv_title)
  TextView tvTitle;
  @BindView(R.id.activity_settings_tv_switch_push)
  Switch push_switch;
  /**
   * Mirrors the stored preference and is the value the click handler and onDestroy act on.
   */
  boolean PushEnabled;
  SharedPreferences preferences;
  SharedPreferences.Editor editor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    ButterKnife.bind(this);
    initParameters();
    initViews();
  }

  void initParameters() {
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    editor = preferences.edit();

    // Defaults to true when the key has never been written, so notifications start enabled.
    PushEnabled = preferences.getBoolean("Push_Preference", true);
  }

  void initViews() {
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayUseLogoEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
    tvTitle.setText(getResources().getString(R.string.action_settings));
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SettingsActivity.this.finish();
      }
    });
    push_switch.setChecked(PushEnabled);
    // A click listener is used so the branch reads PushEnabled, the state before the tap, rather
    // than the switch's already toggled checked state.
    push_switch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (PushEnabled) {
          // By now the switch shows off, but the stored value stays true until the dialog's Yes is
          // pressed.
          ShowAck();
        } else {
          PushEnabled = true;
          editor.putBoolean("Push_Preference", PushEnabled);
          // apply writes to disk in the background, so the change is not confirmed when this
          // returns.
          editor.apply();
        }
      }
    });
  }

  void ShowAck() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Example Co");
    builder.setMessage("This will only disable notifications about app features and on going offers from exampleco.example \nDo you wish to proceed?");
    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        PushEnabled = false;
        editor.putBoolean("Push_Preference", PushEnabled);
        editor.apply();
      }
    });
    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // No puts the switch back to checked, because the tap that opened the dialog had already
        // unchecked it.
        PushEnabled = true;
        push_switch.setChecked(PushEnabled);
      }
    });

    // The dialog cannot be dismissed without a choice, so the switch is never left unchecked while
    // PushEnabled stays true.
    builder.setCancelable(false);
    builder.create();
    builder.show();
  }

  @Override
  protected void onDestroy() {
    // The topic subscription follows the final PushEnabled value, so a change reaches messaging
    // only when this screen is destroyed.
    if (PushEnabled)
      FirebaseMessaging.getInstance().subscribeToTopic("smart_light");
    else
      FirebaseMessaging.getInstance().unsubscribeFromTopic("smart_light");

    super.onDestroy();
  }
}
