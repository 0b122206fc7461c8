/*
 * Wraps Android Bluetooth Low Energy for one peripheral at a time. It starts and stops scans,
 * opens a GATT connection, and reads, writes or subscribes to characteristics looked up by UUID
 * string. Every outcome flows back through the single BluetoothControlCallback given to the
 * constructor. Scan hits come through scanCallback; connection, discovery, read, write,
 * notification and RSSI events come through the internal BluetoothGattCallback. The bluetoothGatt
 * field set by connect is the shared state that every later operation uses, so the expected order
 * is: connect, wait for onConnected, call discoverService, wait for servicesDiscoveredCallback,
 * and only then read, write or enable notifications.
 */
package com.melrano.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.support.v4.content.ContextCompat;

import com.melrano.common.DebugLog;
import com.melrano.common.StringFormat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothControl {
    public static final int APPLE_MANUFACTURER_ID = 0x4C;
    public static final int DME_MANUFACTURER_ID = 0x1C4;

    /**
     * Same action string as the platform's BluetoothAdapter.ACTION_REQUEST_ENABLE, which asks the
     * user to turn Bluetooth on.
     */
    public static final String ACTION_REQUEST_ENABLE = "android.bluetooth.adapter.action.REQUEST_ENABLE";
    public static final int INTENT_REQUEST_ENABLE = 10001;
    public static final int CODE_REQUEST_PERMISSION = 10002;
    /**
     * Codes passed as the first argument of scanResultCallback. On either failure code,
     * callbackType is 0 and the ScanResult is null, so receivers must check the code before
     * touching the result.
     */
    public static final int SCAN_SUCCESS = 0;
    public static final int SCAN_ADAPTER_FAILED = 1;
    public static final int SCAN_SCANNER_FAILED = 2;
    /**
     * Last device reported by the API 18–20 LeScanCallback; each new hit overwrites it.
     */
    private BluetoothDevice bluetoothDevice;
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanCallback scanCallback;
    /**
     * Turns platform GATT events into BluetoothControlCallback calls for whichever connection
     * connect opened last. The platform invokes these methods on a Bluetooth binder thread rather
     * than the main thread, so receivers must hand any UI work over themselves.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            DebugLog.debug("onConnectionStateChange", "old state = " + String.valueOf(status));
            DebugLog.debug("onConnectionStateChange", "new state = " + String.valueOf(newState));
            // Only the fully connected and fully disconnected states are forwarded; the
            // transitional connecting and disconnecting states are logged and then dropped.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                bluetoothControlCallback.onConnected(gatt.getDevice());
            } else if(newState == BluetoothGatt.STATE_DISCONNECTED) {
                DebugLog.debug("onConnectionStateChange", "disconnected");
                bluetoothControlCallback.onDisconnected(gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            DebugLog.debug("onServicesDiscovered", String.valueOf(status));
            // Only a successful discovery notifies the receiver, and that is the point from which
            // findCharacteristicByUUID can see characteristics. A read-not-permitted status is
            // only logged, and any other status is ignored with no callback at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog.debug("serviceList", gatt.getServices().toString());
                bluetoothControlCallback.servicesDiscoveredCallback(gatt.getDevice());
            } else if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED) {
                DebugLog.debug("serviceList", gatt.getServices().toString());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            DebugLog.debug("onCharacteristicRead", String.valueOf(characteristic.getValue()));
            // Forwarded for every status, but the status itself is not passed on, so readCallback
            // gets the characteristic with whatever value it now holds.
            bluetoothControlCallback.readCallback(gatt.getDevice(), characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            DebugLog.debug("onCharacteristicWrite", "1");
            DebugLog.debug("value", StringFormat.toHexString(characteristic.getValue()));
            // Unlike reads, the write status is forwarded, which lets the receiver tell an
            // accepted write (GATT_SUCCESS, 0) from a rejected one.
            bluetoothControlCallback.writeCallback(gatt.getDevice(), characteristic, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            DebugLog.debug("onCharacteristicChanged", "characteristic = " + characteristic.getUuid().toString());
            DebugLog.debug("onCharacteristicChanged", "value = " + StringFormat.toHexString(characteristic.getValue()));
            // Fires for values pushed by the peripheral. These only arrive after
            // notifyCharacteristicValue has enabled them for this characteristic.
            bluetoothControlCallback.notifyCallback(gatt.getDevice(), characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            DebugLog.debug("onDescriptorWrite", "1");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Answer to updateRSSI. The rssi is in dBm and is meaningful only when status is
            // GATT_SUCCESS.
            bluetoothControlCallback.onUpdateRSSI(gatt.getDevice(), rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    };

    private Context context;
    private BluetoothControlCallback bluetoothControlCallback;

    public BluetoothControl(Context context, BluetoothControlCallback bluetoothControlCallback) {
        this.context = context;
        this.bluetoothControlCallback = bluetoothControlCallback;
        // Picks the scan callback by platform level. From API 21 the ScanCallback forwards every
        // hit with SCAN_SUCCESS; on API 18–20 the legacy LeScanCallback only records the device.
        // At most one of the two fields is set, and below API 18 both stay null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.scanCallback = new ScanCallback() {
                @Override
                @SuppressLint("NewApi")
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    bluetoothControlCallback.scanResultCallback(SCAN_SUCCESS, callbackType, result);
                }
            };
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    bluetoothDevice = device;
                }
            };
        }
    }

    public void getBluetoothAdapter() {

    }

    @SuppressLint("NewApi")
    private BluetoothLeScanner getBluetoothLeScanner() {
        BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (m_BluetoothAdapter != null) {
            return m_BluetoothAdapter.getBluetoothLeScanner();
        } else {
            return null;
        }
    }

    @SuppressLint("NewApi")
    public void startScan() {
        BluetoothAdapter m_BluetoothAdapter;
        BluetoothLeScanner m_BluetoothLeScanner;
        m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (m_BluetoothAdapter == null) {
            bluetoothControlCallback.scanResultCallback(SCAN_ADAPTER_FAILED, 0, null);
            return;
        }

        // API 18-20 have no BluetoothLeScanner; the legacy scan feeds leScanCallback instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            m_BluetoothAdapter.startLeScan(this.leScanCallback);
            return;
        }

        m_BluetoothLeScanner = m_BluetoothAdapter.getBluetoothLeScanner();
        if (m_BluetoothLeScanner == null) {
            bluetoothControlCallback.scanResultCallback(SCAN_SCANNER_FAILED, 0, null);
            return;
        }

        m_BluetoothLeScanner.startScan(this.scanCallback);
    }

    /**
     * Reports failures the same way as startScan, but scans in low-latency mode. That mode finds
     * advertisers fastest at the highest power cost, so pair it with stopScan once the wanted
     * device is seen.
     */
    public void startFastScan() {
        DebugLog.debug("startFastScan", "startFastScan");
        BluetoothAdapter m_BluetoothAdapter;
        BluetoothLeScanner m_BluetoothLeScanner;
        m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (m_BluetoothAdapter == null) {
            bluetoothControlCallback.scanResultCallback(SCAN_ADAPTER_FAILED, 0, null);
            return;
        }

        m_BluetoothLeScanner = m_BluetoothAdapter.getBluetoothLeScanner();
        if (m_BluetoothLeScanner == null) {
            bluetoothControlCallback.scanResultCallback(SCAN_SCANNER_FAILED, 0, null);
            return;
        }

        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();

        // Byte prefix that the manufacturer-specific data under DME_MANUFACTURER_ID must start
        // with for this filter to match.
        byte[] matchData = new byte[2];
        matchData[0] = 0x51;
        matchData[1] = (byte) 0x80;
        scanFilterBuilder.setManufacturerData(DME_MANUFACTURER_ID, matchData);
        List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(scanFilterBuilder.build());

        // the filter list is built but the scan runs unfiltered
        m_BluetoothLeScanner.startScan(null, scanSettingsBuilder.build(), this.scanCallback);
    }

    /**
     * Scans only for advertisers that list the given service UUID, in low-latency mode. serviceID
     * must be a full 36-character UUID string, or ParcelUuid.fromString throws
     * IllegalArgumentException. Unlike startScan, it returns silently with no callback when the
     * scanner is missing or the API level is below 21.
     */
    public void startScanByServiceUUID(String serviceID) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
            scanFilterBuilder.setServiceUuid(ParcelUuid.fromString(serviceID));
            scanFilters.add(scanFilterBuilder.build());
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // Kept in a field, although stopScan fetches the scanner again. Stopping still works
            // because the platform identifies a scan by its callback instance.
            bluetoothLeScanner = getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(scanFilters, scanSettingsBuilder.build(), scanCallback);
            }
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback;

    @SuppressLint("NewApi")
    public void stopScan() {
        BluetoothLeScanner m_bluetoothLeScanner;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            m_bluetoothLeScanner = getBluetoothLeScanner();
            if (m_bluetoothLeScanner != null) {
                DebugLog.debug("BluetoothControl", "stopScan");
                m_bluetoothLeScanner.stopScan(scanCallback);
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (m_BluetoothAdapter != null) {
                m_BluetoothAdapter.stopLeScan(this.leScanCallback);
            }
        }
    }

    /**
     * Matches only advertisers whose advertised name equals deviceName exactly. Otherwise it
     * behaves like startScanByServiceUUID, including doing nothing below API 21 or when no scanner
     * is available.
     */
    public void startScanByDeviceName(String deviceName) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
            scanFilterBuilder.setDeviceName(deviceName);
            scanFilters.add(scanFilterBuilder.build());
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            bluetoothLeScanner = getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(scanFilters, scanSettingsBuilder.build(), scanCallback);
            }
        }
    }

    private BluetoothDevice selectedDevice;
    private BluetoothGatt bluetoothGatt;

    /**
     * autoConnect false asks for an immediate direct connection instead of waiting in the
     * background. The returned handle replaces bluetoothGatt, whose old handle is closed first to
     * free its client slot, so all later discovery, reads and writes go to the most recent connect
     * call. The outcome arrives later through onConnectionStateChange.
     */
    public void connect(BluetoothDevice device) {
        DebugLog.debug("connect", device.getName());
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = device.connectGatt(this.context, false, bluetoothGattCallback);
    }

    /**
     * Same as the one-argument form, but uses the supplied context instead of the one given to the
     * constructor.
     */
    public void connect(Context context, BluetoothDevice device) {
        DebugLog.debug("connect", device.getName());
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
    }

    /**
     * Looks the device up by hardware address and keeps it in selectedDevice. getRemoteDevice
     * throws IllegalArgumentException unless the address is six colon-separated pairs of
     * upper-case hex digits.
     */
    public void connect(Context context, String deviceAddress) {
        BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        selectedDevice = m_BluetoothAdapter.getRemoteDevice(deviceAddress);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = selectedDevice.connectGatt(context, false, bluetoothGattCallback);
    }

    /**
     * Needs a prior connect. Characteristics become findable only once servicesDiscoveredCallback
     * fires.
     */
    public void discoverService() {
        bluetoothGatt.discoverServices();
    }

    /**
     * Requests a disconnect, which is reported later through onDisconnected. It then drops the
     * pairing by calling removeBond on the device, looked up by name through reflection because it
     * is not part of the public SDK; any reflection failure is logged and otherwise ignored. The
     * bluetoothGatt handle is kept.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            BluetoothDevice device = bluetoothGatt.getDevice();
            try {
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception ex) {
                DebugLog.debug("fail", ex.getMessage());
            }
        }
    }

    /**
     * Does nothing when no characteristic matches, which includes any call before service
     * discovery; otherwise the value arrives later through readCallback.
     */
    public void readCharacteristicValue(String characteristicUUID) {
        DebugLog.debug("readCharacteristicValue", characteristicUUID);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = findCharacteristicByUUID(characteristicUUID);
        if (bluetoothGattCharacteristic != null) {
            DebugLog.debug("characteristic", "found");
            bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
        }
    }

    /**
     * Wraps the byte in a one-element array (0x01 becomes {0x01}) and delegates to the byte-array
     * overload.
     */
    public void writeCharacteristicValue(String characteristicUUID, byte data) {
        byte[] writeData = new byte[1];
        writeData[0] = data;
        writeCharacteristicValue(characteristicUUID, writeData);
    }

    /**
     * Converts the text with StringFormat.toHexValue and writes the resulting bytes through the
     * byte-array overload.
     */
    public void writeCharacteristicValue(String characteristicUUID, String hexString) {
        writeCharacteristicValue(characteristicUUID, StringFormat.toHexValue(hexString));
    }

    /**
     * Sets the value on the characteristic found by findCharacteristicByUUID, then sends it; the
     * result comes back through writeCallback. Android runs one GATT request at a time, so callers
     * should wait for that callback before issuing the next read, write or descriptor write.
     */
    public void writeCharacteristicValue(String characteristicUUID, byte[] data) {
        DebugLog.debug("writeCharacteristic", characteristicUUID);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = findCharacteristicByUUID(characteristicUUID);
        if (bluetoothGattCharacteristic != null) {
            DebugLog.debug("characteristic", "found");
            bluetoothGattCharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        }
    }

    public void writeDeviceName(String deviceName) {
        DebugLog.debug("writeCharacteristic", deviceName);
    }

    public void writePassword(String password) {
        DebugLog.debug("writeCharacteristic", password);
    }

    /**
     * Needs two steps. setCharacteristicNotification only lets the local stack deliver
     * onCharacteristicChanged, while writing the descriptor tells the peripheral to start or stop
     * sending. The result of the descriptor write reaches onDescriptorWrite, which only logs it.
     */
    public void notifyCharacteristicValue(String characteristicUUID, boolean enable) {
        DebugLog.debug("notifyCharacteristic", characteristicUUID);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = findCharacteristicByUUID(characteristicUUID);
        if (bluetoothGattCharacteristic != null) {
            DebugLog.debug("characteristic", "found");
            bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enable);
            // Client Characteristic Configuration descriptor
            BluetoothGattDescriptor bluetoothGattDescriptor = bluetoothGattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // The characteristic must carry this descriptor, because getDescriptor returns null
            // when it is absent.
            bluetoothGattDescriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
        }
    }

    /**
     * Walks every discovered service and returns the first characteristic whose UUID string equals
     * the argument exactly. UUID.toString yields lower-case text, so an upper-case argument never
     * matches. With no connection, or before discovery, nothing is found and null is returned.
     */
    private BluetoothGattCharacteristic findCharacteristicByUUID(String characteristicUUID) {
        if (bluetoothGatt != null) {
            for (BluetoothGattService gattService : bluetoothGatt.getServices()) {
                for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattService.getCharacteristics()) {
                    if (bluetoothGattCharacteristic.getUuid().toString().equals(characteristicUUID)) {
                        return bluetoothGattCharacteristic;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only reports whether coarse location is granted, and does not request it. Android requires
     * this permission from 6.0 on before BLE scans return results.
     */
    public static boolean checkBluetoothPermission(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * False both when the device has no Bluetooth adapter and when Bluetooth is switched off.
     */
    public static boolean checkBluetoothEnabled() {
        BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(m_BluetoothAdapter != null && m_BluetoothAdapter.isEnabled())
            return true;
        else
            return false;
    }

    /**
     * Needs an open connection. The reading arrives asynchronously through onReadRemoteRssi and
     * then onUpdateRSSI.
     */
    public void updateRSSI() {
        bluetoothGatt.readRemoteRssi();
    }
}
