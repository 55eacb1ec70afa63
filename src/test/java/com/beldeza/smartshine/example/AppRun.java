/*
 * Starts the app from its launcher intent in Robolectric, walks a user through adding one scanned
 * bulb, prints what the home screen shows, and saves the window as a PNG. Permissions, Bluetooth,
 * Firebase and the service binding are all in place before the first screen is built. After that
 * the main looper is idled at each step that depends on posted work. Nothing is asserted, so the
 * run fails only if a call throws, for example when a view or a started intent is missing.
 */
package com.beldeza.smartshine.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.WelcomeActivity;
import com.beldeza.smartshine.ble.BLEBulbService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would on the phone (Robolectric) and prints what the home screen shows:
 * mvn -B test -Dtest=AppRun. Only the phone's part is done here: the launcher intent, the granted
 * permissions, the manifest's Firebase init provider, the service binding, and one bulb nearby.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts, so the app finds the permissions already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        FirebaseApp.clearInstancesForTest();
        // Clears leftover Firebase instances, then sets up the init provider under the authority
        // the manifest gives it, so Firebase starts as it would at process launch.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BLEBulbService service = Robolectric.setupService(BLEBulbService.class);
        // bindService calls for BLEBulbService from the screens receive this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEBulbService.class), service.onBind(null));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // The test reads which screen WelcomeActivity started and builds that class with the same
        // intent, so whichever screen the launcher leads to is the one printed; asSubclass throws
        // if the class is not an Activity.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(getMainLooper()).idle();
        System.out.println("Launcher opened " + screen.getSimpleName());
        System.out.println("Empty view: " + ((TextView) home.findViewById(R.id.activity_home_tv_empty_message)).getText());

        // A user taps Add; one bulb is nearby; the user ticks it and taps Done.
        home.findViewById(R.id.activity_home_btn_add).performClick();
        BluetoothDevice bulb = adapter.getRemoteDevice("AA:BB:CC:00:00:01");
        shadowOf(bulb).setName("Smart Bulb");
        // Every registered scan callback gets one result for the named device at RSSI -50, as a
        // real scan would report it.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(bulb, null, -50, 0));
        }
        ListView scanned = home.findViewById(R.id.activity_home_list_view_scanned_devices);
        System.out.println("Scan found: " + scanned.getAdapter().getItem(0));
        scanned.setItemChecked(0, true);
        home.findViewById(R.id.activity_home_btn_done).performClick();
        shadowOf(getMainLooper()).idle();

        ListView bulbs = home.findViewById(R.id.activity_home_list_view_bulbs);
        System.out.println("Bulbs listed: " + bulbs.getAdapter().getCount());
        // getChildCount covers only the rows laid out on screen, which can be fewer than the
        // adapter count printed above.
        for (int i = 0; i < bulbs.getChildCount(); i++) {
            System.out.println("  row: " + texts(bulbs.getChildAt(i)));
        }

        View root = home.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, which follows from the qualifiers
        // above: a 411 by 731 dp screen at xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolved against the working directory; FileOutputStream throws if the
        // target directory does not exist.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Concatenates, depth first, the text of every TextView under the view, each followed by a
     * space; a view that is neither a TextView nor a ViewGroup contributes an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
