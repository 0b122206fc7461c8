/*
 * Drives a watch over Bluetooth LE: at start it checks BLE support, whether Bluetooth is on, the
 * coarse location permission and the location setting, in that order, and only then creates the
 * timers and the BluetoothControl. Each check that has to wait for the user resumes from
 * onActivityResult or onRequestPermissionsResult. Scan looks for a device named "Watch_Demo",
 * connects and discovers services under two timeouts, and the command buttons are enabled only
 * once services are found. Every command is a 4-byte value written to one characteristic. Set
 * stores the watch time shown in the picker as a reference, and Current and Change turn that
 * reference into a signed minute offset that setTime encodes.
 */
package com.melrano.watch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melrano.bluetooth.BluetoothControl;
import com.melrano.bluetooth.BluetoothControlCallback;
import com.melrano.common.DebugLog;
import com.melrano.common.Timer;

import java.util.TimeZone;

public class MainActivity extends AppCompatActivity {

    private Button scanButton;
    private Button connectButton;
    /**
     * The four step buttons each put a single 1 in one byte of the command: index 3 for increase
     * hour, 2 for decrease hour, 0 for increase minute and 1 for decrease minute, the same layout
     * setTime fills with larger counts.
     */
    private Button increaseHourButton;
    private Button decreaseHourButton;
    private Button increaseMinuteButton;
    private Button decreaseMinuteButton;
    private Button setButton;
    private Button currentButton;
    private Button changeButton;

    private TextView statusTextView;
    private TimePicker watchTimePicker;

    /**
     * Both timers stay null until bluetoothInit. The scan timer limits a scan to 15000 ms and the
     * connect timer limits the connect and discovery phase to 10000 ms.
     */
    private Timer scanTimer;
    private Timer connectTimer;

    /**
     * Null until bluetoothInit. The click handlers call it directly, so they must not run before
     * that point.
     */
    private BluetoothControl bluetoothControl;

    /**
     * The reference point is the wall-clock millis at which the watch was taken to show
     * currentHour:currentMinute. All three fields start at zero, so before Set is pressed the
     * reference is 0:00 at the epoch.
     */
    private long currentTime;
    private int currentHour;
    private int currentMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views must exist before the check chain starts, because the chain can reach
        // bluetoothInit synchronously, and that enables scanButton.
        viewInit();

        // Either runs through to bluetoothInit at once or stops at a dialog, a settings screen or
        // a permission prompt, whose result continues the chain.
        permissionCheck();
    }

    private void viewInit() {
        scanButton = (Button) findViewById(R.id.scanButton);
        connectButton = (Button) findViewById(R.id.connectButton);
        increaseHourButton = (Button) findViewById(R.id.button1);
        decreaseHourButton = (Button) findViewById(R.id.button2);
        increaseMinuteButton = (Button) findViewById(R.id.button3);
        decreaseMinuteButton = (Button) findViewById(R.id.button4);

        setButton = (Button) findViewById(R.id.setButton);
        currentButton = (Button) findViewById(R.id.currentButton);
        changeButton = (Button) findViewById(R.id.changeButton);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no matching device turns up within 15000 ms, scanTimeout returns the screen
                // to idle.
                bluetoothControl.startScan();
                scanTimer.startTimer(15000);
                showScanning();
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Serves as Stop while scanning or connecting and as Disconnect once connected. In
                // every state it stops both timers and the scan, disconnects and shows idle.
                scanTimer.stopTimer();
                connectTimer.stopTimer();
                bluetoothControl.stopScan();
                bluetoothControl.disconnect();
                showIdle();
            }
        });

        increaseHourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends [0, 0, 0, 1]: one step in byte 3.
                byte[] value = new byte[4];
                value[3] = 1;
                // Logs the four bytes in hex.
                DebugLog.debug("write", String.format("%x, %x, %x, %x", value[0], value[1], value[2], value[3]));

                bluetoothControl.writeCharacteristicValue("0000fff2-0000-1000-8000-00805f9b34fb", value);
            }
        });

        decreaseHourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] value = new byte[4];
                value[2] = 1;
                DebugLog.debug("write", String.format("%x, %x, %x, %x", value[0], value[1], value[2], value[3]));

                bluetoothControl.writeCharacteristicValue("0000fff2-0000-1000-8000-00805f9b34fb", value);
            }
        });

        increaseMinuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] value = new byte[4];
                value[0] = 1;
                DebugLog.debug("write", String.format("%x, %x, %x, %x", value[0], value[1], value[2], value[3]));

                bluetoothControl.writeCharacteristicValue("0000fff2-0000-1000-8000-00805f9b34fb", value);
            }
        });

        decreaseMinuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] value = new byte[4];
                value[1] = 1;
                DebugLog.debug("write", String.format("%x, %x, %x, %x", value[0], value[1], value[2], value[3]));
                bluetoothControl.writeCharacteristicValue("0000fff2-0000-1000-8000-00805f9b34fb", value);
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the reference: the picker time is taken as what the watch shows at this
                // instant.
                currentTime = System.currentTimeMillis();

                // getHour and getMinute exist only from API 23. Older versions use the deprecated
                // getters, which return Integer values that are unboxed here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    currentHour = watchTimePicker.getHour();
                    currentMinute = watchTimePicker.getMinute();
                } else {
                    currentHour = watchTimePicker.getCurrentHour();
                    currentMinute = watchTimePicker.getCurrentMinute();
                }
            }
        });

        currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-syncs the watch to the phone clock. The new hour is taken from the phone's
                // local time (zone and DST offset added) and reduced modulo 12, so it lies in 0..11.
                long newTime = System.currentTimeMillis();
                // Milliseconds the watch has run since the reference was stored.
                long diffTime = newTime - currentTime;
                // getOffset at this instant includes any daylight saving shift, so localTime is
                // the phone's local wall-clock time in milliseconds.
                long localTime = newTime + TimeZone.getDefault().getOffset(newTime);
                int newHour = (int)(localTime / 1000 / 60 / 60 % 12);
                // A local time of 14:35 yields newHour 2 and newMinute 35.
                int newMinute = (int)(localTime / 1000 / 60 % 60);

                DebugLog.debug("get", String.format("%d, %d, %d, %d", currentHour, currentMinute, newHour, newMinute));

                // Both times are reduced to minutes on a 12-hour dial before subtracting. The
                // whole minutes elapsed since currentTime are then subtracted, as the running
                // watch has moved on by them.
                int diff = newHour % 12 * 60 + newMinute;
                diff -= (currentHour % 12 * 60 + currentMinute);
                // Integer division drops partial minutes, so 150 seconds since the reference
                // counts as 2.
                diff -= (int)(diffTime / 60000);
                // Reduces the difference modulo 720, however long ago the reference was, and folds
                // it into (-360, 360] so the hands take the shorter way round the 720-minute dial.
                // For example, 11:50 to 0:10 gives 10 - 710 = -700, which becomes +20.
                diff %= 720;
                if (diff > 360) {
                    diff -= 720;
                } else if (diff <= -360) {
                    diff += 720;
                }
                // A zero difference still writes an all-zero command.
                setTime(diff);

                // The reference moves to now, so the next press measures elapsed time from here.
                currentTime = newTime;
                currentHour = newHour;
                currentMinute = newMinute;
            }
        });

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long newTime = System.currentTimeMillis();
                long diffTime = newTime - currentTime;
                int newHour;
                int newMinute;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    newHour = watchTimePicker.getHour();
                    newMinute = watchTimePicker.getMinute();
                } else {
                    newHour = watchTimePicker.getCurrentHour();
                    newMinute = watchTimePicker.getCurrentMinute();
                }

                DebugLog.debug("get", String.format("%d, %d, %d, %d", currentHour, currentMinute, newHour, newMinute));

                // Same arithmetic as Current, with the target taken from the picker. The picker
                // hour runs 0 to 23, hence the % 12. Example: reference 3:00 set 5 minutes ago and
                // picker 4:30 give 270 - 180 - 5 = 85, so setTime(85).
                int diff = newHour % 12 * 60 + newMinute;
                diff -= (currentHour % 12 * 60 + currentMinute);
                diff -= (int)(diffTime / 60000);
                diff %= 720;
                if (diff > 360) {
                    diff -= 720;
                } else if (diff <= -360) {
                    diff += 720;
                }
                setTime(diff);

                // The picker time becomes the new reference, stamped with newTime.
                currentTime = newTime;
                currentHour = newHour;
                currentMinute = newMinute;
            }
        });

        statusTextView = (TextView) findViewById(R.id.statusTextView);
        watchTimePicker = (TimePicker) findViewById(R.id.watchTimePicker);
        // Only logs changes. Picker values are read when Set or Change is pressed.
        watchTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Log.d("onTimeChanged", String.format("Hour = %d, minute = %d", hourOfDay, minute));
            }
        });

        // onCreate runs on the UI thread, where runOnUiThread runs the action at once, so the
        // disable on the next line takes effect after showIdle has enabled Scan.
        showIdle();
        // Scan needs the controller and timers, which exist only once bluetoothInit has run.
        scanButton.setEnabled(false);
    }

    private void permissionCheck() {
        // Without BLE the activity finishes, and the return keeps the rest of the chain from
        // running.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE not supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Bluetooth off leads to the system enable prompt, whose result arrives in
        // onActivityResult with INTENT_REQUEST_ENABLE.
        if (BluetoothControl.checkBluetoothEnabled()) {
            DebugLog.debug("MainActivity", "bluetooth enable");
            checkBluetoothPermission();
        } else {
            DebugLog.debug("MainActivity", "bluetooth disable");
            requestBluetoothEnable();
        }
    }

    private void checkBluetoothPermission() {
        // If the check passes, the chain moves on to location. Otherwise the runtime request is
        // answered in onRequestPermissionsResult.
        if (BluetoothControl.checkBluetoothPermission(MainActivity.this)) {
            DebugLog.debug("onActivityResult", "permission enable");
            checkLocationEnable();
        } else {
            DebugLog.debug("onActivityResult", "permission disable");
            requestBluetoothPermission();
        }
    }

    private void checkLocationEnable() {
        int locationMode;
        try {
            // If LOCATION_MODE cannot be read, the exception is only printed and the chain does
            // not reach bluetoothInit.
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            DebugLog.debug("mode", String.valueOf(locationMode));
            // With location off, the dialog's OK opens location settings. Returning from there
            // re-enters this method through onActivityResult with request code 123.
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Location service is off. Please enable Location service");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        DebugLog.debug("press", "ok");

                        requestLocationEnable();
                    }
                });
                builder.show();
            } else {
                bluetoothInit();
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void requestLocationEnable() {
        Intent settingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // 123 is the request code that onActivityResult matches to re-check the location setting.
        startActivityForResult(settingIntent, 123);
    }

    private void requestBluetoothPermission(){
        // Requests only ACCESS_COARSE_LOCATION under CODE_REQUEST_PERMISSION, the code
        // onRequestPermissionsResult switches on.
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                BluetoothControl.CODE_REQUEST_PERMISSION);
    }

    private void requestBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, BluetoothControl.INTENT_REQUEST_ENABLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        DebugLog.debug("onRequestPermissionsResult", String.valueOf(requestCode));

        for (int g : grantResults) {
            DebugLog.debug("onRequestPermissionsResult", String.valueOf(g));
        }

        switch (requestCode) {
            // A denied coarse location permission is requested again straight away, unless the
            // user chose not to be asked again, so the chain only moves on once it is granted.
            case BluetoothControl.CODE_REQUEST_PERMISSION: {
                // permissions and grantResults are parallel arrays, so the same index gives a
                // permission and its result.
                for (int i = 0; i < permissions.length; i++) {
                    String per = permissions[i];
                    DebugLog.debug("permission", per);
                    if (per.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            DebugLog.debug("permission", "granted");
                            checkLocationEnable();
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, per)) {
                            DebugLog.debug("permission", "denied");
                            requestBluetoothPermission();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.debug("onActivityResult", String.valueOf(resultCode));
        // A refusal brings the enable prompt back straight away, and again for as long as the user
        // declines.
        if (requestCode == BluetoothControl.INTENT_REQUEST_ENABLE) {
            if (resultCode == Activity.RESULT_OK) {
                DebugLog.debug("onActivityResult", "bluetooth enable");
                checkBluetoothPermission();
            } else {
                DebugLog.debug("onActivityResult", "bluetooth disable");
                requestBluetoothEnable();
            }
        } else if (requestCode == 123) {
            DebugLog.debug("onActivityResult", "Location");
            checkLocationEnable();
        }
    }

    /**
     * Timers and the controller are created only here, after all checks have passed. The button
     * handlers rely on them existing, so Scan is enabled only here.
     */
    private void bluetoothInit() {
        // Timeouts route to scanTimeout and connectTimeout, which both reset to idle.
        scanTimer = new Timer(new Timer.TimerCallback() {
            @Override
            public void timeout() {
                scanTimeout();
            }
        });

        connectTimer = new Timer(new Timer.TimerCallback() {
            @Override
            public void timeout() {
                connectTimeout();
            }
        });

        // Callbacks arrive in this order on success: scan result, connect, onConnected,
        // discoverService, servicesDiscoveredCallback, then the connected UI.
        bluetoothControl = new BluetoothControl(this, new BluetoothControlCallback() {
            @Override
            public void scanResultCallback(int errorCode, int callbackType, ScanResult result) {

                if (errorCode == BluetoothControl.SCAN_SUCCESS) {
                    String deviceName = result.getDevice().getName();
                    DebugLog.debug("deviceName", deviceName);

                    // The device name can be null, so the name advertised in the scan record is
                    // tried next.
                    if (deviceName == null) {
                        deviceName = result.getScanRecord().getDeviceName();
                        DebugLog.debug("deviceName2", deviceName);
                    }

                    // An exact name match ends the scan, starts the connection and swaps the 15000
                    // ms scan timer for the 10000 ms connect timer. Results with other or null
                    // names are ignored and the scan goes on.
                    if (deviceName != null && deviceName.equals("Watch_Demo")) {
                        bluetoothControl.stopScan();
                        bluetoothControl.connect(result.getDevice());
                        scanTimer.stopTimer();
                        connectTimer.startTimer(10000);
                        showConnecting();
                    }
                }
            }

            @Override
            public void onConnected(BluetoothDevice device) {
                // The connect timer keeps running here. It is stopped only when services are
                // discovered.
                bluetoothControl.discoverService();
            }

            @Override
            public void onDisconnected(BluetoothDevice device) {
                // A disconnect in any state tears everything down and returns to idle.
                scanTimer.stopTimer();
                connectTimer.stopTimer();
                bluetoothControl.stopScan();
                bluetoothControl.disconnect();
                showIdle();
            }

            @Override
            public void servicesDiscoveredCallback(BluetoothDevice device) {
                DebugLog.debug("servicesDiscoveredCallback", "servicesDiscoveredCallback");
                // The connecting phase ends only here, so a connection whose discovery never
                // completes still times out.
                connectTimer.stopTimer();
                showConnected();
            }

            @Override
            public void readCallback(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void writeCallback(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {
                // Only the command characteristic is matched here, and nothing is done for either
                // status.
                String uuid = characteristic.getUuid().toString();
                // write finish
                if (uuid.equals("0000fff2-0000-1000-8000-00805f9b34fb")) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                    }
                }
            }

            @Override
            public void notifyCallback(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onUpdateRSSI(BluetoothDevice device, int rssi, int status) {

            }
        });
        // Scan becomes usable only now, since its handler needs bluetoothControl and scanTimer.
        scanButton.setEnabled(true);
    }

    /**
     * Performs the same teardown as connectTimeout and the Stop button.
     */
    private void scanTimeout() {
        DebugLog.debug("scanTimeout", "scanTimeout");
        scanTimer.stopTimer();
        connectTimer.stopTimer();
        bluetoothControl.disconnect();
        bluetoothControl.stopScan();
        showIdle();
    }

    private void connectTimeout() {
        DebugLog.debug("connectTimeout", "connectTimeout");
        scanTimer.stopTimer();
        connectTimer.stopTimer();
        bluetoothControl.disconnect();
        bluetoothControl.stopScan();
        showIdle();
    }

    /**
     * Encodes a signed minute offset as four step counts, using the same byte layout as the step
     * buttons. Callers pass values in (-360, 360], so every count stays at most 90 and fits a
     * signed byte.
     */
    private void setTime(int diffMinute) {
        DebugLog.debug("setTime", String.valueOf(diffMinute));
        byte[] value = new byte[4];

        if (diffMinute > 0) {
            // The minute hand moves 3 units per minute, so a full turn is 60 * 3 = 180 units. Up
            // to 30 minutes goes forward in byte 0, more goes backward the short way in byte 1.
            int minute = diffMinute % 60;
            if (minute <= 30) {
                value[0] = (byte)((minute * 3) & 0xFF);
            } else {
                value[1] = (byte)(((60 - minute) * 3) & 0xFF);
            }

            // The hour count uses the whole offset in 4-minute units, so 720 / 4 = 180 units per
            // turn and 90 is half a turn. Example: 100 gives minute 40, hence byte 1 = (60 - 40) *
            // 3 = 60, and hour 25 in byte 3, so [0, 60, 0, 25]. An offset of 360 gives hour 90 and
            // goes to byte 2.
            int hour = diffMinute / 4;
            if (hour < 90) {
                value[3] = (byte)(hour & 0xFF);
            } else {
                value[2] = (byte)((180 - hour) & 0xFF);
            }
        } else if (diffMinute < 0){
            // Mirrors the positive case with forward and backward swapped, with minute 30 going to
            // byte 0. Example: -20 gives minute 20, so byte 1 = 60, and hour 5 in byte 2, so [0,
            // 60, 5, 0].
            int minute = -diffMinute % 60;
            if (minute < 30) {
                value[1] = (byte)((minute * 3) & 0xFF);
            } else {
                value[0] = (byte)(((60 - minute) * 3) & 0xFF);
            }

            int hour = -diffMinute / 4;
            if (hour <= 90) {
                value[2] = (byte)(hour & 0xFF);
            } else {
                value[3] = (byte)((180 - hour) & 0xFF);
            }
        }

        DebugLog.debug("write", String.format("%x, %x, %x, %x", value[0], value[1], value[2], value[3]));

        bluetoothControl.writeCharacteristicValue("0000fff2-0000-1000-8000-00805f9b34fb", value);
    }

    /**
     * Each show method sets every button's enabled state and the status text on the UI thread, so
     * they can be called from BluetoothControl and Timer callbacks as well as from click handlers.
     */
    private void showIdle() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanButton.setEnabled(true);
                // The label is reset for the connected state, but the button stays disabled while
                // idle.
                connectButton.setText("Disconnect");
                connectButton.setEnabled(false);
                increaseHourButton.setEnabled(false);
                decreaseHourButton.setEnabled(false);
                increaseMinuteButton.setEnabled(false);
                decreaseMinuteButton.setEnabled(false);
                setButton.setEnabled(false);
                currentButton.setEnabled(false);
                changeButton.setEnabled(false);
                statusTextView.setText("Idle");
            }
        });
    }

    private void showScanning() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanButton.setEnabled(false);
                // While scanning or connecting, connectButton acts as Stop.
                connectButton.setText("Stop");
                connectButton.setEnabled(true);
                increaseHourButton.setEnabled(false);
                decreaseHourButton.setEnabled(false);
                increaseMinuteButton.setEnabled(false);
                decreaseMinuteButton.setEnabled(false);
                setButton.setEnabled(false);
                currentButton.setEnabled(false);
                changeButton.setEnabled(false);
                statusTextView.setText("Scanning");
            }
        });
    }

    private void showConnecting() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanButton.setEnabled(false);
                connectButton.setText("Stop");
                connectButton.setEnabled(true);
                increaseHourButton.setEnabled(false);
                decreaseHourButton.setEnabled(false);
                increaseMinuteButton.setEnabled(false);
                decreaseMinuteButton.setEnabled(false);
                setButton.setEnabled(false);
                currentButton.setEnabled(false);
                changeButton.setEnabled(false);
                statusTextView.setText("Connecting");
            }
        });
    }

    /**
     * The connected state is the only one in which the step, Set, Current and Change buttons are
     * enabled.
     */
    private void showConnected() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanButton.setEnabled(false);
                connectButton.setText("Disconnect");
                connectButton.setEnabled(true);
                increaseHourButton.setEnabled(true);
                decreaseHourButton.setEnabled(true);
                increaseMinuteButton.setEnabled(true);
                decreaseMinuteButton.setEnabled(true);
                setButton.setEnabled(true);
                currentButton.setEnabled(true);
                changeButton.setEnabled(true);
                statusTextView.setText("Connected");
            }
        });
    }
}
