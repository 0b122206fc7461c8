/*
 * Drives the app's Bluetooth LE setup and screen flow from one activity. On creation it runs a
 * chain of checks: Bluetooth enabled, then the coarse-location permission, then the system
 * location mode. Each failed check asks the user and resumes the chain from the matching result
 * callback, so onBluetoothReady is reached only when all three pass. That step creates a
 * DeviceControl and starts scanning. As the control's callback, the activity then routes scan
 * results, connect and disconnect events and notified values into four fragments that it swaps in
 * one container view.
 */
package com.melrano.watch;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.melrano.common.DebugLog;
import com.melrano.watch.Bluetooth.DeviceControl;
import com.melrano.watch.Bluetooth.DeviceControlCallback;

public class ScanActivity extends AppCompatActivity implements DeviceControlCallback
{
    private static final String CLASS_TAG = "ScanActivity";

    /**
     * Public so the fragments can send commands through it; it stays null until onBluetoothReady
     * runs, so every fragment call on it depends on that point having been reached.
     */
    public DeviceControl deviceControl;

    private ScanFragment scanFragment;
    private WatchFragment watchFragment;
    private SelectFragment selectFragment;
    private PedometerFragment pedometerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scan_activity_layout);
        initView();
        checkPermission();
    }

    private void initView()
    {
        // Each fragment is built once and reused by the show methods, so callbacks such as
        // scanResultCallback and onNotify reach the same instances that get swapped into the
        // container.
        scanFragment = new ScanFragment();
        watchFragment = new WatchFragment();
        selectFragment = new SelectFragment();
        pedometerFragment = new PedometerFragment();
    }

    private void checkPermission()
    {
        // check BLE support
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) != true)
        {
            DebugLog.error(CLASS_TAG, "BLE is not supported");
        }

        // An enabled adapter moves on to the permission check; otherwise the system enable prompt
        // is shown and onActivityResult picks up from there.
        if(DeviceControl.checkBluetoothEnabled())
        {
            DebugLog.debug(CLASS_TAG, "BLE is enabled");
            checkBluetoothPermission();
        }
        else
        {
            DebugLog.debug(CLASS_TAG, "BLE is disabled");
            requestBluetoothEnable();
        }
    }

    private void requestBluetoothEnable()
    {
        Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(btIntent, DeviceControl.INTENT_REQUEST_ENABLE);
    }

    private void checkBluetoothPermission()
    {
        if(DeviceControl.checkBluetoothPermission(this))
        {
            DebugLog.debug(CLASS_TAG, "BLE permission enabled");
            checkLocationEnable();
        }
        else
        {
            DebugLog.debug(CLASS_TAG, "BLE permission disabled");
            requestBluetoothPermission();
        }
    }

    private void requestBluetoothPermission()
    {
        // Only ACCESS_COARSE_LOCATION is requested, since Android delivers BLE scan results only
        // to apps holding a location permission; the answer arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, DeviceControl.CODE_REQUEST_PERMISSION);
    }

    private void checkLocationEnable()
    {
        try
        {
            // A SettingNotFoundException is printed below and leaves the chain stopped, with
            // onBluetoothReady not called.
            int mode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            DebugLog.debug("mode", String.valueOf(mode));

            if (mode == Settings.Secure.LOCATION_MODE_OFF)
            {
                // show dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Location service is off. Please enable Location service");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        DebugLog.debug("press", "ok");
                        requestLocationEnable();
                    }
                });
                // Not cancelable, so the only way out is OK, which opens the location settings
                // screen.
                builder.setCancelable(false);
                builder.show();
            }
            else
            {
                onBluetoothReady();
            }
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private void requestLocationEnable()
    {
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // 123 is the request code that onActivityResult matches to read the location mode again
        // once the user returns.
        startActivityForResult(locationIntent, 123);
    }

    private void onBluetoothReady()
    {
        DebugLog.debug(CLASS_TAG, "onBluetoothReady");

        showScanFragment();
        // The control is created only on the first pass; later passes, such as another return from
        // location settings, reuse it.
        if(deviceControl == null)
        {
            deviceControl = new DeviceControl(this, this);
        }
        // Stopping first means each pass restarts scanning from a stopped state.
        deviceControl.stopScan();
        deviceControl.startScan();
    }

    public void showScanFragment()
    {
        // Each show method replaces whatever fills R.id.fragmentView with one of the instances
        // built in initView.
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentView, scanFragment)
            .commit();
    }

    public void showWatchFragment()
    {
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentView, watchFragment)
            .commit();
    }

    public void showSelectFragment()
    {
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentView, selectFragment)
            .commit();
    }

    public void showPedometerFragment()
    {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentView, pedometerFragment)
                .commit();
    }

    public void refreshBluetooth()
    {
        // Called after a disconnect, a connect timeout, a cancelled connect or the refresh button;
        // it needs deviceControl to exist, which holds only after onBluetoothReady.
        deviceControl.stopScan();
        deviceControl.disconnect();
        deviceControl.startScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DebugLog.debug("onActivityResult", String.valueOf(resultCode));
        if(requestCode == DeviceControl.INTENT_REQUEST_ENABLE)
        {
            // The enable prompt repeats until the user accepts; acceptance moves on to the
            // permission check.
            if(resultCode == RESULT_OK)
            {
                DebugLog.debug("onActivityResult", "bluetooth enable");
                checkBluetoothPermission();
            }
            else
            {
                DebugLog.debug("onActivityResult", "bluetooth disable");
                requestBluetoothEnable();
            }
        }
        else if(requestCode == 123)
        {
            // The result code is ignored here; the location mode is read again, which either shows
            // the dialog once more or reaches onBluetoothReady.
            DebugLog.debug("onActivityResult", "Location");
            checkLocationEnable();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        DebugLog.debug(CLASS_TAG, "onRequestPermissionsResult, requestCode = " + String.valueOf(requestCode));
        for (int value : grantResults)
        {
            DebugLog.debug(CLASS_TAG, "onRequestPermissionsResult, grantResults = " + String.valueOf(value));
        }

        // A denial re-requests the permission at once, unless the user chose not to be asked
        // again; grantResults is indexed in parallel with permissions.
        if(requestCode == DeviceControl.CODE_REQUEST_PERMISSION)
        {
            // Only the coarse-location entry is acted on; a grant resumes the chain at the
            // location mode check.
            for (int i = 0; i < permissions.length; i++)
            {
                String permission = permissions[i];
                DebugLog.debug("permission", permission);
                if (permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        DebugLog.debug("permission", "granted");
                        checkLocationEnable();
                    }
                    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    {
                        DebugLog.debug("permission", "denied");
                        requestBluetoothPermission();
                    }
                }
            }
        }
    }

    @Override
    public void scanResultCallback(ScanResult result)
    {
        scanFragment.addScanResult(result);
    }

    @Override
    public void scanTimeout()
    {

    }

    @Override
    public void connectTimeout()
    {
        // Posted to the UI thread because the fragment work it triggers dismisses a dialog and
        // clears the list view.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                scanFragment.connectTimeout();
            }
        });
    }

    @Override
    public void onConnected(final BluetoothDevice device)
    {
        DebugLog.debug(CLASS_TAG, "onConnected");
        // Closes the connecting dialog opened by the scan screen's connect button, then offers the
        // watch and pedometer choices.
        scanFragment.onConnected();
        showSelectFragment();
    }
    @Override
    public void updateRSSI(final BluetoothDevice device, final int rssi)
    {

    }

    @Override
    public void onDisconnected(final BluetoothDevice device)
    {
        // A lost connection returns to the scan screen, empties its list and restarts scanning
        // through refreshBluetooth.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showScanFragment();
                scanFragment.refreshListView();
                refreshBluetooth();
            }
        });
    }

    @Override
    public void onNotify(final int value)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each notified value is handed to the pedometer screen on the UI thread.
                pedometerFragment.updateValue(value);
            }
        });
    }
}
