/*
 * Wraps a BluetoothControl to scan for a watch over BLE, connect to it and send it commands, and
 * passes the low-level callbacks on to a DeviceControlCallback. Scan and connect timeouts each run
 * on their own Timer. A timer started with a positive duration stops the scan or drops the
 * connection when it fires and then reports the timeout; a successful connection cancels the
 * connect timer. After connecting, service discovery starts, and once services are found,
 * notifications are enabled on characteristic fff1, whose first byte is then passed on through
 * onNotify. Commands are byte writes to characteristics fff2, fff3 and fff4, named by full UUID
 * strings.
 */
package com.melrano.watch.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.melrano.bluetooth.BluetoothControl;
import com.melrano.bluetooth.BluetoothControlCallback;
import com.melrano.common.DebugLog;
import com.melrano.common.Timer;

import java.util.TimeZone;

public class DeviceControl implements BluetoothControlCallback {
    private static final String CLASS_TAG = "DeviceControl";

    /**
     * Request codes and the enable action string for callers; the action string equals the
     * platform's BluetoothAdapter.ACTION_REQUEST_ENABLE value.
     */
    public static final int INTENT_REQUEST_ENABLE = 10001;
    public static final String ACTION_REQUEST_ENABLE = "android.bluetooth.adapter.action.REQUEST_ENABLE";
    public static final int CODE_REQUEST_PERMISSION = 10002;

    private DeviceControlCallback deviceControlCallback;
    private BluetoothControl bluetoothControl;

    private Timer scanTimer;
    private Timer connectTimer;
    private Timer rssiTimer;

    private String targetDeviceAddress;

    public DeviceControl(Context context, DeviceControlCallback deviceControlCallback){
        this(context, deviceControlCallback, null);
    }

    public DeviceControl(Context context, DeviceControlCallback deviceControlCallback, String targetDeviceAddress){
        DebugLog.debug(CLASS_TAG, "init");

        bluetoothControl = new BluetoothControl(context, this);
        this.deviceControlCallback = deviceControlCallback;
        this.targetDeviceAddress = targetDeviceAddress;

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

        // When this timer fires it asks BluetoothControl for a signal reading, and the result
        // comes back through onUpdateRSSI.
        rssiTimer = new Timer(new Timer.TimerCallback() {
            @Override
            public void timeout() {
                bluetoothControl.updateRSSI();
            }
        });
    }

    public static boolean checkBluetoothEnabled(){
        return BluetoothControl.checkBluetoothEnabled();
    }

    public static boolean checkBluetoothPermission(Context context){
        return BluetoothControl.checkBluetoothPermission(context);
    }

    /**
     * Starts a fast scan without arming scanTimer, so within this class only stopScan ends it.
     */
    public void startScan(){
        DebugLog.debug(CLASS_TAG, "startScan");
        bluetoothControl.startFastScan();
    }

    public void startScan(long startScanForTime){
        DebugLog.debug(CLASS_TAG, String.format("startScanForTime = %dms", startScanForTime));
        bluetoothControl.startScan();

        // A duration of zero or less starts the scan with no timeout.
        if (startScanForTime > 0){
            scanTimer.startTimer(startScanForTime);
        }
    }

    public void stopScan(){
        DebugLog.debug(CLASS_TAG, "stopScan");
        // Cancelling the timer here keeps it from running scanTimeout for a scan that has already
        // been stopped.
        scanTimer.stopTimer();
        bluetoothControl.stopScan();
    }

    public void connectDevice(Context context, BluetoothDevice bluetoothDevice){
        bluetoothControl.connect(context, bluetoothDevice);
    }

    /**
     * Works like the two-argument form, but a positive timeout arms connectTimer. onConnected
     * cancels the timer; if it fires first, connectTimeout disconnects and reports the timeout.
     */
    public void connectDevice(Context context, BluetoothDevice bluetoothDevice, long timeout){
        bluetoothControl.connect(context, bluetoothDevice);

        if (timeout > 0){
            connectTimer.startTimer(timeout);
        }
    }

    public void disconnect(){
        bluetoothControl.disconnect();
    }

    /**
     * Runs when scanTimer fires: the scan is stopped before the listener is told, so the listener
     * always sees a stopped scanner.
     */
    private void scanTimeout(){
        DebugLog.debug(CLASS_TAG, "scanTimeout");
        bluetoothControl.stopScan();

        deviceControlCallback.scanTimeout();
    }

    /**
     * Runs when connectTimer fires before onConnected: the pending connection is dropped, and then
     * the listener is told.
     */
    private void connectTimeout(){
        DebugLog.debug(CLASS_TAG, "connectTimeout");
        bluetoothControl.disconnect();

        deviceControlCallback.connectTimeout();
    }

    /**
     * The four bytes written to fff2 follow moveHand's order: minute clockwise, minute
     * counter-clockwise, hour clockwise, hour counter-clockwise. Here only the first byte is 1.
     */
    public void moveMinuteCW(){
        byte[] bytes = {0x01, 0x00, 0x00, 0x00};
        String value = String.format("%x, %x, %x, %x", bytes[0], bytes[1], bytes[2], bytes[3]);
        DebugLog.debug("write", value);
        bluetoothControl.writeCharacteristicValue("0000fff2-0000-1000-8000-00805f9b34fb", bytes);
    }

    public void moveMinuteCCW(){
        byte[] bytes = {0x00, 0x01, 0x00, 0x00};
        String value = String.format("%x, %x, %x, %x", bytes[0], bytes[1], bytes[2], bytes[3]);
        DebugLog.debug("write", value);
        bluetoothControl.writeCharacteristicValue("0000fff2-0000-1000-8000-00805f9b34fb", bytes);
    }

    public void moveHourCW(){
        byte[] bytes = {0x00, 0x00, 0x01, 0x00};
        String value = String.format("%x, %x, %x, %x", bytes[0], bytes[1], bytes[2], bytes[3]);
        DebugLog.debug("write", value);
        bluetoothControl.writeCharacteristicValue("0000fff2-0000-1000-8000-00805f9b34fb", bytes);
    }

    public void moveHourCCW(){
        byte[] bytes = {0x00, 0x00, 0x00, 0x01};
        String value = String.format("%x, %x, %x, %x", bytes[0], bytes[1], bytes[2], bytes[3]);
        DebugLog.debug("write", value);
        bluetoothControl.writeCharacteristicValue("0000fff2-0000-1000-8000-00805f9b34fb", bytes);
    }

    /**
     * Sends all four values to fff2 in one write; for example, moveHand(0, 0, 1, 0) sends the same
     * bytes as moveHourCW.
     */
    public void moveHand(byte m_cw, byte m_ccw, byte h_cw, byte h_ccw){
        byte[] bytes = {m_cw, m_ccw, h_cw, h_ccw};
        // The hex text is only for the log; a negative byte prints as its unsigned value, so
        // (byte)0xFF shows as ff.
        String value = String.format("%x, %x, %x, %x", bytes[0], bytes[1], bytes[2], bytes[3]);
        DebugLog.debug("write", value);
        bluetoothControl.writeCharacteristicValue("0000fff2-0000-1000-8000-00805f9b34fb", bytes);
    }

    /**
     * Writes a single byte to fff3; enterAlignMode and setNoon write to the same characteristic
     * with the values 0x41 and 0x80.
     */
    public void exitAlignMode(){
        bluetoothControl.writeCharacteristicValue("0000fff3-0000-1000-8000-00805f9b34fb", (byte)0x40);
    }

    public void enterAlignMode(){
        bluetoothControl.writeCharacteristicValue("0000fff3-0000-1000-8000-00805f9b34fb", (byte)0x41);
    }

    public void enterPedometerMode(){
        bluetoothControl.writeCharacteristicValue("0000fff4-0000-1000-8000-00805f9b34fb", (byte)0x06);
    }

    public void setNoon(){
        bluetoothControl.writeCharacteristicValue("0000fff3-0000-1000-8000-00805f9b34fb", (byte)0x80);
    }

    /**
     * Converts the current time to local-zone seconds since the epoch by adding the zone offset in
     * milliseconds, which includes daylight time, before dividing by 1000.
     */
    public void setRTC(){
        // local time in seconds, sent big-endian
        long time = System.currentTimeMillis();
        time += TimeZone.getDefault().getOffset(time);
        time /= 1000;

        byte bytes[] = new byte[4];
        // Each byte holds 8 bits, high byte first: for a time of 0x12345678 (305419896) the bytes
        // are 0x12, 0x34, 0x56, 0x78. The byte cast keeps only the low 8 bits of time/2^24, so
        // only the low 32 bits of time are sent.
        bytes[0]=(byte)(time/256/256/256);
        bytes[1]=(byte)(time/256/256%256);
        bytes[2]=(byte)(time/256%256);
        bytes[3]=(byte)(time%256);

        bluetoothControl.writeCharacteristicValue("0000fff3-0000-1000-8000-00805f9b34fb", bytes);
    }


    // Bluetooth Callback
    @Override
    public void scanResultCallback(int error, int type, ScanResult result) {
        DebugLog.debug(CLASS_TAG, "scanResultCallback");
        DebugLog.debug(CLASS_TAG, String.format("error = %d, type = %d, address = %s", error, type, result == null ? null : result.getDevice().getAddress()));

        // Only successful results whose advertised name equals the fixed name below are passed on;
        // the listener never sees any other device.
        if (error == BluetoothControl.SCAN_SUCCESS){
            String deviceName = "Watch_Demo";
            if (deviceName.equals(result.getDevice().getName())){
                if (deviceControlCallback != null){
                    deviceControlCallback.scanResultCallback(result);
                }
            }
        }
    }

    @Override
    public void onConnected(BluetoothDevice bluetoothDevice) {
        DebugLog.debug(CLASS_TAG, "onConnected");

        // The connection succeeded in time, so the pending connect timeout is cancelled before
        // service discovery begins.
        connectTimer.stopTimer();
        bluetoothControl.discoverService();

        if (deviceControlCallback != null){
            deviceControlCallback.onConnected(bluetoothDevice);
        }
    }

    @Override
    public void onDisconnected(BluetoothDevice bluetoothDevice) {
        DebugLog.debug(CLASS_TAG, "onDisconnected");

        if (deviceControlCallback != null){
            deviceControlCallback.onDisconnected(bluetoothDevice);
        }
    }

    @Override
    public void servicesDiscoveredCallback(BluetoothDevice bluetoothDevice) {
        DebugLog.debug(CLASS_TAG, "servicesDiscoveredCallback");
        // Turning on notifications for fff1 after discovery is what makes notifyCallback, and so
        // onNotify, receive values.
        bluetoothControl.notifyCharacteristicValue("0000fff1-0000-1000-8000-00805f9b34fb", true);
        if (deviceControlCallback != null){

        }
    }

    @Override
    public void readCallback(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        DebugLog.debug(CLASS_TAG, "readCallback");
        if (deviceControlCallback != null){

        }
    }

    @Override
    public void writeCallback(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {
        DebugLog.debug(CLASS_TAG, "writeCallback");

        if (deviceControlCallback != null){

        }
    }

    @Override
    public void notifyCallback(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        DebugLog.debug(CLASS_TAG, "notifyCallback");
        if (deviceControlCallback != null){
            // Reads the first byte of the value as unsigned, so the listener gets a number from 0
            // to 255.
            deviceControlCallback.onNotify(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        }
    }

    @Override
    public void onUpdateRSSI(BluetoothDevice bluetoothDevice, int rssi, int status) {
        DebugLog.debug(CLASS_TAG, "onUpdateRSSI");
        // Failed readings are dropped, so updateRSSI only ever carries a successful value.
        if (status == BluetoothGatt.GATT_SUCCESS && deviceControlCallback != null){
            deviceControlCallback.updateRSSI(bluetoothDevice, rssi);
        }
    }
}
