/*
 * Shows a customer-support screen with call and email actions and logs each used action to
 * Firebase Analytics. A call passes through a confirmation dialog to getPermissions, which either
 * dials at once when CALL_PHONE is held or requests it, sometimes after a rationale dialog. The
 * answer to that request arrives in onRequestPermissionsResult, which places the call only on
 * grant. Email hands a plain-text message with a preset recipient and subject to whatever app
 * handles ACTION_SEND.
 */
package com.beldeza.smartshine.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;

public class CustomerActivity extends AppCompatActivity {

    @BindView(R.id.activity_customer_iv_call)
    ImageView iv_call;
    @BindView(R.id.activity_customer_iv_email)
    ImageView iv_email;
    @BindView(R.id.activity_customer_tv_cutomer_call)
    TextView tv_customer_call;
    @BindView(R.id.activity_customer_tv_cutomer_email)
    TextView tv_customer_email;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.activity_customer_relative_call)
    RelativeLayout relative_customer_call;
    @BindView(R.id.activity_customer_relative_email)
    RelativeLayout relative_customer_email;
    @BindView(R.id.toolbar_tv_title)
    TextView tvTitle;
    private static final String TAG = "CustomerActivity";
    /**
     * Number dialled by both call paths: directly from getPermissions and after a granted request.
     */
    String customerSupport = "+910000000000";
    /**
     * Request code that pairs requestPermissions with onRequestPermissionsResult; both sides must
     * use the same value for the call to follow a grant.
     */
    private static final int CALL_PERMISSION = 12;
    /**
     * Replaced by a fresh Bundle before each analytics event, so extras from one event never carry
     * into the next.
     */
    private Bundle bundle;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);
        analytics = FirebaseAnalytics.getInstance(this);
        // Binding must come before initViews, because initViews uses the bound toolbar and title
        // views.
        ButterKnife.bind(this);
        initViews();
    }

    void initViews() {
        setSupportActionBar(toolbar);
        // The toolbar's own title is hidden and the bound title TextView shows the screen name
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        tvTitle.setText(getResources().getString(R.string.action_customer));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The View parameter is unused; the public void method taking a View fits the signature
     * Android requires of a layout-declared click handler.
     */
    public void customer_call(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Brightwave");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Us", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                // The analytics event is logged on the tap itself, whether or not permission is
                // later granted or the call succeeds.
                getPermissions();
                bundle = new Bundle();
                bundle.putBoolean("Call_us", true);
                analytics.logEvent("Call_us_button", bundle);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setMessage("Customer Support");
        alertDialog.setCancelable(false);
        alertDialog.show();

    }

    public void customer_email(View view) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);

            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, "Feedback");

            // startActivity throws ActivityNotFoundException when no app accepts ACTION_SEND, so
            // the analytics event below is logged only when a handler was found.
            startActivity(email);
            bundle = new Bundle();
            bundle.putBoolean("email_us", true);
            analytics.logEvent("email_us_button", bundle);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void makeCall(String number) {
        try {
            // ACTION_CALL dials straight away without a dialer confirmation step and requires
            // CALL_PHONE; a refusal such as a SecurityException is logged and ignored.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + number));
            startActivity(callIntent);
        } catch (Exception e) {
            Log.e(TAG, "Call failed", e);
        }
    }

    void getPermissions() {
        Log.i(TAG, "getPermissions");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "PERMISSION_GRANTED: false");
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                Log.i(TAG, "shouldShowRequestPermissionRationale: true");
                Log.i(TAG, "Permission is not given.");
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Message");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        // The permission request waits until the user acknowledges the
                        // non-cancelable explanation.
                        ActivityCompat.requestPermissions(CustomerActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                CALL_PERMISSION);
                    }
                });
                alertDialog.setMessage("Calling permission is required.");
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                Log.i(TAG, "shouldShowRequestPermissionRationale: false");
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        CALL_PERMISSION);
            }
        } else {
            Log.i(TAG, "PERMISSION_GRANTED: true");
            // Permission has already been granted
            makeCall(customerSupport);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CALL_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted", Toast.LENGTH_SHORT).show();
                    makeCall(customerSupport);
                } else {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
