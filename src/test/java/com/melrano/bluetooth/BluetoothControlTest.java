/*
 * Tests BluetoothControl against Robolectric's Bluetooth shadows with a StandInWatch in range,
 * with the test class itself acting as the BluetoothControlCallback. Each callback appends a short
 * line such as "scan 0 <address> -61" or "write fff2 0" to heard. heard() runs the main looper,
 * then returns and clears those lines, so each assertion sees only the events since the previous
 * call. Tests go through connect, discoverService, and then reads, writes, notifications and RSSI.
 * discovered() brings a test to the point where characteristics can be looked up.
 */
package com.melrano.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Looper;

import com.melrano.watch.stubs.StandInWatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControlTest implements BluetoothControlCallback
{
    /**
     * The same address the StandInWatch is built with, so connecting by this address reaches it.
     */
    private static final String ADDRESS = "11:22:33:44:55:66";
    /**
     * The full 128-bit form; uuid() shortens characteristic UUIDs in the event lines to the four
     * characters "fff1".
     */
    private static final String FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";

    /**
     * Filled by the callbacks in arrival order and drained by heard().
     */
    private final List<String> heard = new ArrayList<>();
    private StandInWatch watch;
    private BluetoothControl control;

    @Before
    public void setUp()
    {
        // Runs before each test, so every test starts with a freshly set up phone, a new watch and
        // a new control.
        StandInWatch.setUpPhone(RuntimeEnvironment.getApplication());
        watch = new StandInWatch(ADDRESS);
        control = new BluetoothControl(RuntimeEnvironment.getApplication(), this);
    }

    private List<String> heard()
    {
        // Work posted to the main looper runs first, so callbacks delivered there are in the list
        // before it is copied.
        shadowOf(Looper.getMainLooper()).idle();
        // The copy is returned and the list cleared, so the next call reports only later events.
        List<String> events = new ArrayList<>(heard);
        heard.clear();
        return events;
    }

    private void discovered()
    {
        // The connected and discovered events are each drained here, so a test's own assertions
        // see only what its later calls cause.
        control.connect(RuntimeEnvironment.getApplication(), ADDRESS);
        heard();
        control.discoverService();
        heard();
    }

    private String uuid(BluetoothGattCharacteristic characteristic)
    {
        // For "0000fff1-0000-1000-8000-00805f9b34fb", characters 4 to 7 give "fff1".
        return characteristic.getUuid().toString().substring(4, 8);
    }

    @Test
    public void scansPlainFastByServiceAndByNameUntilStopped()
    {
        control.startScan();
        watch.advertise(-61);
        control.stopScan();
        control.startFastScan();
        // The fast scan is the only active one here, and it uses low-latency mode.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().get(0).scanSettings().getScanMode());
        watch.advertise(-62);
        control.stopScan();
        control.startScanByServiceUUID("0000fff0-0000-1000-8000-00805f9b34fb");
        watch.advertise(-63);
        control.stopScan();
        control.startScanByServiceUUID("0000fee0-0000-1000-8000-00805f9b34fb");
        watch.advertise(-64);
        control.stopScan();
        control.startScanByDeviceName("Watch_Demo");
        watch.advertise(-65);
        control.stopScan();
        control.startScanByDeviceName("Watch");
        watch.advertise(-66);
        control.stopScan();
        watch.advertise(-67);
        // -61 (plain) and -62 (fast) are heard, and so is -63 (service fff0). -64 (service fee0)
        // is not heard, so the watch does not match that filter. Name "Watch_Demo" hears -65, but
        // "Watch" misses -66, so the name must match in full. -67 comes after the last stop and is
        // not heard.
        assertEquals(Arrays.asList("scan 0 " + ADDRESS + " -61", "scan 0 " + ADDRESS + " -62",
                "scan 0 " + ADDRESS + " -63", "scan 0 " + ADDRESS + " -65"), heard());
    }

    @Test
    public void missingScannerIsReportedWithNoResult()
    {
        // With the adapter off and BLE scanning not always available, each start reports result
        // code 2 with no ScanResult, logged as "scan 2 null".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        control.startScan();
        control.startFastScan();
        assertEquals(Arrays.asList("scan 2 null", "scan 2 null"), heard());
    }

    @Test
    public void scansTheLegacyWayBeforeApi21()
    {
        int sdk = Build.VERSION.SDK_INT;
        // The control is built again after the SDK level is lowered, so it scans through the
        // adapter's LE scan callbacks rather than the LE scanner.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try
        {
            control = new BluetoothControl(RuntimeEnvironment.getApplication(), this);
            control.startScan();
            assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
            control.stopScan();
            assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        }
        finally
        {
            // Restored in finally, so the real level returns even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void connectsByDeviceOrAddressDiscoversAndDisconnects()
    {
        control.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        assertEquals(Arrays.asList("connected " + ADDRESS), heard());
        control.discoverService();
        assertEquals(Arrays.asList("discovered " + ADDRESS), heard());
        control.disconnect();
        // After disconnecting, the same control can connect again, this time by address.
        assertEquals(Arrays.asList("disconnected " + ADDRESS), heard());

        control.connect(RuntimeEnvironment.getApplication(), ADDRESS);
        assertEquals(Arrays.asList("connected " + ADDRESS), heard());
        // The GATT opened by the first connection is closed by this point.
        assertTrue(shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void readsWritesAndNotifies()
    {
        discovered();
        control.readCharacteristicValue(FFF1);
        control.writeCharacteristicValue("0000fff2-0000-1000-8000-00805f9b34fb", new byte[] {1, 2, 3, 4});
        control.writeCharacteristicValue("0000fff3-0000-1000-8000-00805f9b34fb", (byte)0x41);
        control.writeCharacteristicValue("0000fff4-0000-1000-8000-00805f9b34fb", "1aFF");
        control.notifyCharacteristicValue(FFF1, true);
        // Status 0 is BluetoothGatt.GATT_SUCCESS. Enabling notifications adds no line of its own.
        assertEquals(Arrays.asList("read fff1 [0]", "write fff2 0", "write fff3 0", "write fff4 0"), heard());
        assertEquals("[1, 2, 3, 4]", Arrays.toString(watch.received(0xfff2).get(0)));
        assertEquals("[65]", Arrays.toString(watch.received(0xfff3).get(0)));
        // The hex text "1aFF" becomes 0x1A = 26 and 0xFF, which Arrays.toString prints as the
        // signed byte -1.
        assertEquals("[26, -1]", Arrays.toString(watch.received(0xfff4).get(0)));
        watch.sendCount(9);
        // Once notifications are on, each count the watch sends arrives as a notify event carrying
        // that value.
        assertEquals(Arrays.asList("notify fff1 [9]"), heard());
    }

    @Test
    public void failedReadOfAValueNeverReadIsStillReported()
    {
        // The watch does not answer, so no connected event is logged, and the read below is the
        // only line heard.
        watch.setAnswering(false);
        control.connect(RuntimeEnvironment.getApplication(), ADDRESS);
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        // A failure is delivered directly for a new characteristic whose value was never set, so
        // readCallback still runs and gets a null value.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, new BluetoothGattCharacteristic(UUID.fromString(FFF1),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ), BluetoothGatt.GATT_FAILURE);
        assertEquals(Arrays.asList("read fff1 null"), heard());
    }

    @Test
    public void characteristicThatIsNotThereIsNeitherReadNorWritten()
    {
        discovered();
        // fff9 is not on the watch, so neither the read nor the write produces a callback.
        control.readCharacteristicValue("0000fff9-0000-1000-8000-00805f9b34fb");
        control.writeCharacteristicValue("0000fff9-0000-1000-8000-00805f9b34fb", (byte)1);
        // Upper-case UUID text also finds nothing: reads get no callback, and the watch receives
        // nothing on fff2.
        control.readCharacteristicValue(FFF1.toUpperCase());
        control.writeCharacteristicValue("0000FFF2-0000-1000-8000-00805F9B34FB", (byte)1);
        assertEquals(new ArrayList<String>(), heard());
        assertTrue(watch.received(0xfff2).isEmpty());
    }

    @Test
    public void readsRssiAndChecksPermissionAndBluetooth()
    {
        // The advertised -58 is the RSSI that updateRSSI later reports, with status 0.
        watch.advertise(-58);
        discovered();
        control.updateRSSI();
        assertEquals(Arrays.asList("rssi -58 0"), heard());

        assertTrue(BluetoothControl.checkBluetoothPermission(RuntimeEnvironment.getApplication()));
        assertTrue(BluetoothControl.checkBluetoothEnabled());
        // Denying ACCESS_COARSE_LOCATION and turning the adapter off flip both static checks to
        // false.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(BluetoothControl.checkBluetoothPermission(RuntimeEnvironment.getApplication()));
        assertFalse(BluetoothControl.checkBluetoothEnabled());
    }

    @Override
    public void scanResultCallback(int scanResult, int callbackType, ScanResult result)
    {
        // A null result, as in the missing-scanner case, is logged as "null" in place of address
        // and RSSI.
        heard.add("scan " + scanResult + " " + (result == null ? "null" : result.getDevice().getAddress() + " " + result.getRssi()));
    }

    @Override
    public void onConnected(BluetoothDevice bluetoothDevice)
    {
        heard.add("connected " + bluetoothDevice.getAddress());
    }

    @Override
    public void onDisconnected(BluetoothDevice bluetoothDevice)
    {
        heard.add("disconnected " + bluetoothDevice.getAddress());
    }

    @Override
    public void onUpdateRSSI(BluetoothDevice bluetoothDevice, int rssi, int status)
    {
        heard.add("rssi " + rssi + " " + status);
    }

    @Override
    public void servicesDiscoveredCallback(BluetoothDevice bluetoothDevice)
    {
        heard.add("discovered " + bluetoothDevice.getAddress());
    }

    @Override
    public void readCallback(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic characteristic)
    {
        // Arrays.toString prints "null" when the characteristic holds no value.
        heard.add("read " + uuid(characteristic) + " " + Arrays.toString(characteristic.getValue()));
    }

    @Override
    public void writeCallback(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic characteristic, int status)
    {
        heard.add("write " + uuid(characteristic) + " " + status);
    }

    @Override
    public void notifyCallback(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic characteristic)
    {
        heard.add("notify " + uuid(characteristic) + " " + Arrays.toString(characteristic.getValue()));
    }
}
