/*
 * Shows BLE scan results as list rows, one row per device address, each with the device name, the
 * signal strength and a gray highlight on the selected row. Each result is wrapped in a DeviceData
 * before it is stored. add() puts a repeat result for a known address back at that address's
 * existing position, so a row's position does not change once its device appears. The selected
 * position is kept in selectedIndex: getView reads it to color rows, and getSelectedDevice reads
 * it to return the device.
 */
package com.melrano.watch.ArrayAdapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrano.common.DebugLog;
import com.melrano.watch.R;

import java.util.ArrayList;

public class ScanArrayAdapter extends ArrayAdapter {
    private static final String CLASS_TAG = "ScanArrayAdapter";
    /**
     * Reassigned from the row view on every getView call, so these hold only the last row drawn.
     */
    private TextView deviceNameTextView, rssiTextView;

    /**
     * Row position of the selected device; -1 means nothing is selected.
     */
    private int selectedIndex = -1;

    public ScanArrayAdapter(Context context) {
        this(context, new ArrayList<DeviceData>());
    }

    public ScanArrayAdapter(Context context, ArrayList devices) {
        super(context, R.layout.scan_list_layout, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // convertView is null when no recycled row is available, so a new row is inflated without
        // being attached to parent.
        if (null == view){
            int layoutResource = R.layout.scan_list_layout;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(layoutResource, parent, false);
        }

        DebugLog.debug(CLASS_TAG, "position = " + String.valueOf(position));
        DebugLog.debug(CLASS_TAG, "selected = " + String.valueOf(selectedIndex));

        DeviceData item = (DeviceData)getItem(position);

        String deviceName = item.getScanResult().getDevice().getName();
        String rssi = String.valueOf(item.getScanResult().getRssi());

        // A device that advertises no name gets a placeholder instead of an empty label.
        if (deviceName == null){
            deviceName = "Unknown device";
        }

        deviceNameTextView = (TextView)view.findViewById(R.id.deviceNameText);
        deviceNameTextView.setText(deviceName);

        rssiTextView = (TextView)view.findViewById(R.id.rssiText);
        rssiTextView.setText(rssi);

        // Both branches set the background because a recycled row keeps the color of the row it
        // last showed.
        if (position == selectedIndex){
            view.setBackgroundColor(Color.LTGRAY);
        }
        else{
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
    }

    public void add(ScanResult result){
        int position = -1;

        // Checks every row for the same device address; -1 after the loop means the device is new.
        for (int i = 0; i < getCount(); i++){
            DeviceData data = (DeviceData)getItem(i);

            if ( data.getScanResult().getDevice().getAddress().equals(result.getDevice().getAddress())){
                position = i;
            }
        }

        DebugLog.debug(CLASS_TAG, String.format("position = %d", position));

        // Replacing in place keeps the row's position, so selectedIndex still points at the same
        // device. A new device is appended at the end, so no existing position shifts.
        if (position >= 0){
            remove(getItem(position));
            insert(new DeviceData(result), position);
        }
        else{
            super.add(new DeviceData(result));
        }
    }

    public BluetoothDevice getDevice(int index){
        DeviceData data = (DeviceData)getItem(index);
        return data.getScanResult().getDevice();
    }

    public void setSelectedItem(int index){
        selectedIndex = index;
    }

    /**
     * Expects setSelectedItem to have been called with a valid position, because the index is
     * passed straight to getItem.
     */
    public BluetoothDevice getSelectedDevice(){
        return getDevice(selectedIndex);
    }

    /**
     * Holds one scan result together with the wall-clock time in milliseconds at which it was
     * wrapped.
     */
    private class DeviceData{
        private BluetoothDevice bluetoothDevice;
        private ScanRecord scanRecord;
        private ScanResult scanResult;
        private long scanTime;

        public DeviceData(ScanResult result){
            this.scanResult = result;
            this.bluetoothDevice = result.getDevice();
            this.scanRecord = result.getScanRecord();
            this.scanTime = System.currentTimeMillis();
        }

        public ScanResult getScanResult(){
            return scanResult;
        }

        public BluetoothDevice getBluetoothDevice(){
            return bluetoothDevice;
        }

        public ScanRecord getScanRecord(){
            return scanRecord;
        }

        public long getTime(){
            return scanTime;
        }
    }
}
