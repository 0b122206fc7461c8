/*
 * Receives every event from BluetoothControl: scan outcomes (a SCAN_* code, with a null result on
 * failure), connection changes, service discovery, read, write and notification results, and RSSI
 * readings. GATT events arrive on the platform's Bluetooth thread, not the main thread.
 */
package com.melrano.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;

public interface BluetoothControlCallback {
    void scanResultCallback(int scanResult, int callbackType, ScanResult result);
    void onConnected(BluetoothDevice bluetoothDevice);
    void onDisconnected(BluetoothDevice bluetoothDevice);
    void onUpdateRSSI(BluetoothDevice bluetoothDevice, int rssi, int status);
    void servicesDiscoveredCallback(BluetoothDevice bluetoothDevice);
    void readCallback(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic characteristic);
    void writeCallback(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic characteristic, int status);
    void notifyCallback(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic characteristic);
}
