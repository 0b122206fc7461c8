/*
 * Listener for DeviceControl: receives name-filtered scan results, scan and connect timeouts,
 * successful signal readings, connection changes and the unsigned first byte of each notification.
 */
package com.melrano.watch.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public interface DeviceControlCallback {
    public void scanResultCallback(ScanResult result);
    public void scanTimeout();
    public void connectTimeout();
    public void updateRSSI(BluetoothDevice device, int rssi);
    public void onConnected(BluetoothDevice device);
    public void onDisconnected(BluetoothDevice device);
    public void onNotify(int value);
}
