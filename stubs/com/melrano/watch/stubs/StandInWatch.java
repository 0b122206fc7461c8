/*
 * Stand-in for the watch, not the watch itself: a Bluetooth LE peripheral that advertises as
 * "Watch_Demo" and answers the app through Robolectric's Bluetooth shadows, which play the phone.
 * It offers one service with fff1 (the pedometer count: read, notify) and fff2 to fff4 (write),
 * keeps every value written to it, and sends fff1 notifications once the app has switched them
 * on. As a phone's stack does from its own thread, it hands each GATT event to the app later, on
 * the main looper, and reports a disconnect only while connected.
 */
package com.melrano.watch.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInWatch
{
    private static final String NAME = "Watch_Demo";
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final Handler phone = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(uuid(0xfff0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic count = new BluetoothGattCharacteristic(uuid(0xfff1),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final Map<UUID, List<byte[]>> received = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean answering = true;
    private boolean notifying;
    private int rssi;

    /**
     * The phone as the app needs it: BLE present, Bluetooth on, coarse location granted, location on.
     */
    public static void setUpPhone(Application application)
    {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(application.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static UUID uuid(int shortUuid)
    {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public StandInWatch(String address)
    {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        count.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        count.setValue(new byte[] {0});
        service.addCharacteristic(count);
        for (int id = 0xfff2; id <= 0xfff4; id++)
        {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
    }

    /**
     * One advertisement (flags, name, service fff0), heard by each running scan whose filters let
     * it through.
     */
    public void advertise(int rssi)
    {
        this.rssi = rssi;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {2, 0x01, 0x06, (byte)(NAME.length() + 1), 0x09});
        record.writeBytes(NAME.getBytes(StandardCharsets.US_ASCII));
        record.writeBytes(new byte[] {3, 0x03, (byte)0xf0, (byte)0xff});
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans())
        {
            boolean heard = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters())
            {
                heard |= filter.matches(result);
            }
            if (heard && scan.scanCallback() != null)
            {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * Whether the watch takes a connection that the app opens; it does unless told otherwise.
     */
    public void setAnswering(boolean answering)
    {
        this.answering = answering;
    }

    private void accept(BluetoothGatt newGatt)
    {
        if (!answering)
        {
            return;
        }
        gatt = newGatt;
        notifying = false;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        shadow.addDiscoverableService(service);
        shadow.setRssi(rssi);
        shadow.notifyConnection(device.getAddress());
    }

    /**
     * A new count on fff1, sent when the app has switched its notifications on.
     */
    public void sendCount(int value)
    {
        if (gatt != null && shadowOf(gatt).isConnected() && notifying)
        {
            final byte[] bytes = {(byte)value};
            phone.post(() -> {
                count.setValue(bytes);
                app.onCharacteristicChanged(gatt, count, bytes);
            });
        }
    }

    /**
     * The link dropped from the watch's side, e.g. out of range.
     */
    public void dropLink()
    {
        if (gatt != null)
        {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /**
     * Every value written to the characteristic, in the order the watch received them.
     */
    public List<byte[]> received(int shortUuid)
    {
        List<byte[]> values = received.get(uuid(shortUuid));
        return values == null ? new ArrayList<byte[]>() : values;
    }

    /**
     * Passes the shadow's direct calls on to the app's callback, each later on the main looper.
     */
    private class Relay extends BluetoothGattCallback
    {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
        {
            phone.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
        {
            phone.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status)
        {
            phone.post(() -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            if (!received.containsKey(characteristic.getUuid()))
            {
                received.put(characteristic.getUuid(), new ArrayList<byte[]>());
            }
            received.get(characteristic.getUuid()).add(characteristic.getValue().clone());
            phone.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status)
        {
            if (descriptor.getUuid().equals(CONFIG) && descriptor.getCharacteristic() == count)
            {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            phone.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status)
        {
            phone.post(() -> app.onReadRemoteRssi(gatt, rssi, status));
        }
    }
}
