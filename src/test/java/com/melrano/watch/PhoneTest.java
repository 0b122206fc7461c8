/*
 * Base class for the activity tests. Before each test it sets up the phone and creates a
 * StandInWatch at ADDRESS. Its static helpers launch activities, walk the start-up requests, move
 * the clock and tap views. Others read back texts, active scans, the latest GATT and what the
 * watch received. Each helper that acts runs the main looper afterwards, so posted work has run
 * before a test asserts. pass() is how time moves: it covers the main looper and the thread named
 * timer_handler_thread.
 */
package com.melrano.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.melrano.watch.stubs.StandInWatch;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone set up as the app needs it, with the stand-in watch in range.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest
{
    static final String ADDRESS = "11:22:33:44:55:66";
    /**
     * A new watch for each test, reachable from subclasses.
     */
    protected StandInWatch watch;

    @Before
    public void setUpPhone()
    {
        StandInWatch.setUpPhone(RuntimeEnvironment.getApplication());
        watch = new StandInWatch(ADDRESS);
    }

    static <T extends Activity> T launch(Class<T> activityClass)
    {
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // the work those steps posted.
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        idle();
        return activity;
    }

    /**
     * Launches the activity with Bluetooth off, the permission denied and location off, and
     * answers each request once with no and then with yes, checking each is asked again.
     */
    static <T extends Activity> T startUpChain(Class<T> activityClass)
    {
        Application application = RuntimeEnvironment.getApplication();
        // Bluetooth off, permission denied and location off at launch, so the activity must make
        // all three requests.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(application.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        T activity = launch(activityClass);
        ShadowActivity phone = shadowOf(activity);

        ShadowActivity.IntentForResult enable = phone.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(10001, enable.requestCode);
        // The first enable request is cancelled, and the activity asks again with the same code
        // 10001.
        phone.receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        enable = phone.getNextStartedActivityForResult();
        assertEquals(10001, enable.requestCode);
        // The adapter is turned on before RESULT_OK arrives, so the activity finds Bluetooth on
        // when it checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        phone.receiveResult(enable.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest asked = phone.getLastRequestedPermission();
        assertEquals(10002, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // With the rationale flag set, the denial is not for good, so the permission is requested
        // again as a new request object.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        activity.onRequestPermissionsResult(10002, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNotSame(asked, phone.getLastRequestedPermission());
        assertEquals(10002, phone.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(10002, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        // A dialog is showing, and no scan has started yet.
        assertTrue(dialog.isShowing());
        assertTrue(scans().isEmpty());
        // The queue of started-for-result intents is emptied, so the next one read is what the
        // dialog's button starts.
        while (phone.getNextStartedActivityForResult() != null)
        {
            // the two permission requests
        }
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult location = phone.getNextStartedActivityForResult();
        // The positive button opens the location settings with request code 123.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.intent.getAction());
        assertEquals(123, location.requestCode);
        // Location is switched on before the result arrives, so a cancelled result still finds
        // location on.
        Settings.Secure.putInt(application.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        phone.receiveResult(location.intent, Activity.RESULT_CANCELED, null);
        idle();
        return activity;
    }

    /**
     * Launches the activity with the permission denied and answers the request with a denial for
     * good ("don't ask again"), checking it is not asked again.
     */
    static <T extends Activity> T deniedForGood(Class<T> activityClass)
    {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        T activity = launch(activityClass);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without the rationale flag the denial counts as for good: the last request stays the
        // same object, so none was made.
        activity.onRequestPermissionsResult(10002, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        return activity;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock; the timer thread runs what is due, then the main thread what that posted.
     */
    public static void pass(long millis)
    {
        // Main looper time moves first, which advances the clock. The timer thread's looper then
        // runs what is due, and a final idle runs what those tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            // The timer thread is found by its name among all loopers.
            if (looper.getThread().getName().equals("timer_handler_thread"))
            {
                shadowOf(looper).idle();
            }
        }
        idle();
    }

    static void tap(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    static List<ShadowBluetoothLeScanner.ScanParams> scans()
    {
        // The LE scans now running on the default adapter's scanner; an empty list means no scan
        // is on.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    static BluetoothGatt gatt()
    {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        // The last GATT belongs to the most recent connection; earlier ones stay in the list.
        return gatts.get(gatts.size() - 1);
    }

    /**
     * The values as the watch received them, e.g. "[65] [-128]".
     */
    static String seen(List<byte[]> values)
    {
        List<String> texts = new ArrayList<>();
        for (byte[] value : values)
        {
            texts.add(Arrays.toString(value));
        }
        // An empty list gives an empty string.
        return String.join(" ", texts);
    }
}
