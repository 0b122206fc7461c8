/*
 * Tests ScanActivity's path through the fragments in R.id.fragmentView. Scanning lists watches;
 * choosing one and tapping connect shows progress, then SelectFragment. From there the watch, time
 * and pedometer buttons send values the watch receives on fff2, fff3 and fff4. A cancel, a
 * timeout, the time button's final disconnect and a lost link each end in assertScanningAfresh:
 * ScanFragment shown, an empty list and one active scan. connect() reaches SelectFragment by
 * advertising, clicking the first row and tapping connect.
 */
package com.melrano.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrano.watch.stubs.StandInWatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.TimeZone;

public class ScanActivityTest extends PhoneTest
{
    private ScanActivity activity;

    private Fragment screen()
    {
        // Whichever fragment is in the container at the moment.
        return activity.getFragmentManager().findFragmentById(R.id.fragmentView);
    }

    private ListView list()
    {
        return (ListView)activity.findViewById(R.id.scanList);
    }

    private String row(int position)
    {
        // The row view is built through the adapter, and the name and RSSI are joined with a
        // space.
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView)row.findViewById(R.id.deviceNameText)).getText() + " " + ((TextView)row.findViewById(R.id.rssiText)).getText();
    }

    private void connect()
    {
        activity = launch(ScanActivity.class);
        watch.advertise(-60);
        shadowOf(list()).performItemClick(0);
        // tap() idles, so the connect attempt has run before connect() returns.
        tap(activity, R.id.connectButton);
    }

    private void assertScanningAfresh()
    {
        assertTrue(screen() instanceof ScanFragment);
        assertEquals(0, list().getCount());
        assertEquals(1, scans().size());
    }

    @Test
    public void startUpChainAsksAgainUntilEachStepIsDone()
    {
        activity = startUpChain(ScanActivity.class);
        assertTrue(screen() instanceof ScanFragment);
        // Once every request is answered, exactly one scan is running.
        assertEquals(1, scans().size());
    }

    @Test
    public void permissionDeniedForGoodIsNotAskedAgain()
    {
        activity = deniedForGood(ScanActivity.class);
        // After a denial for good, no scan is started.
        assertTrue(scans().isEmpty());
    }

    @Test
    public void scanListsEachWatchOnceWithItsLatestRssi()
    {
        activity = launch(ScanActivity.class);
        watch.advertise(-70);
        new StandInWatch("AA:BB:CC:DD:EE:FF").advertise(-80);
        watch.advertise(-55);
        BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("01:02:03:04:05:06");
        shadowOf(band).setName("Watch_Demo2");
        for (ShadowBluetoothLeScanner.ScanParams scan : scans())
        {
            // A device named "Watch_Demo2" is offered to every active scan at -40.
            scan.scanCallback().onScanResult(1, new ScanResult(band, null, -40, 0));
        }

        assertEquals(2, list().getCount());
        assertEquals("Watch_Demo -55", row(0));
        // The first watch appears once, with its later RSSI -55 replacing -70. The second address
        // gets its own row, and "Watch_Demo2" is not listed.
        assertEquals("Watch_Demo -80", row(1));
    }

    @Test
    public void connectShowsProgressThenSelectScreenAndSwitchesNotificationsOn()
    {
        activity = launch(ScanActivity.class);
        watch.advertise(-60);
        // Connect stays disabled until a row is chosen.
        assertFalse(activity.findViewById(R.id.connectButton).isEnabled());
        shadowOf(list()).performItemClick(0);
        assertTrue(activity.findViewById(R.id.connectButton).isEnabled());
        // performClick without idle, so the progress dialog and the stopped scan are checked
        // before posted work runs.
        activity.findViewById(R.id.connectButton).performClick();

        assertTrue(scans().isEmpty());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idle();
        assertFalse(progress.isShowing());
        assertTrue(screen() instanceof SelectFragment);
        // Descriptor 0x2902 of fff1 in service fff0 is the client configuration descriptor, and
        // connecting writes ENABLE_NOTIFICATION_VALUE to it.
        byte[] config = gatt().getService(StandInWatch.uuid(0xfff0)).getCharacteristic(StandInWatch.uuid(0xfff1))
                .getDescriptor(StandInWatch.uuid(0x2902)).getValue();
        assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config));
    }

    @Test
    public void cancelOrNoAnswerClearsTheListAndScansAgain()
    {
        watch.setAnswering(false);
        connect();
        // Cancelling the progress dialog while the watch does not answer returns to a fresh scan.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertScanningAfresh();

        watch.advertise(-60);
        shadowOf(list()).performItemClick(0);
        tap(activity, R.id.connectButton);
        Dialog progress = ShadowDialog.getLatestDialog();
        pass(29000);
        assertTrue(progress.isShowing());
        // With no answer, the progress dialog is still up at 29 s and gone at 30 s.
        pass(1000);
        assertFalse(progress.isShowing());
        assertScanningAfresh();
    }

    @Test
    public void refreshStartsANewScan()
    {
        activity = launch(ScanActivity.class);
        ShadowBluetoothLeScanner.ScanParams before = scans().get(0);
        tap(activity, R.id.refreshButton);
        assertEquals(1, scans().size());
        // Refresh replaces the running scan rather than adding one.
        assertNotSame(before, scans().get(0));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        // With no scanner available, refresh still leaves ScanFragment shown.
        tap(activity, R.id.refreshButton);
        assertTrue(screen() instanceof ScanFragment);
    }

    @Test
    public void timedScanStoppedByHandStopsNoLaterScan()
    {
        activity = launch(ScanActivity.class);
        activity.deviceControl.startScan(5000);
        activity.deviceControl.stopScan();
        tap(activity, R.id.refreshButton);
        pass(5000);
        // The new scan started by refresh is still running 5 s later, so the timed stop cancelled
        // by hand does not end it.
        assertEquals(1, scans().size());
    }

    @Test
    public void watchButtonEntersAlignModeAndShowsWatchScreen()
    {
        connect();
        tap(activity, R.id.watchButton);
        // Entering watch mode writes the single byte 65 to fff3.
        assertEquals("[65]", seen(watch.received(0xfff3)));
        assertTrue(screen() instanceof WatchFragment);
    }

    @Test
    public void alignSnapsToFiveMinutesAndDrivesHandsToNoon()
    {
        connect();
        tap(activity, R.id.watchButton);
        tap(activity, R.id.alignButton);
        TimePickerDialog dialog = (TimePickerDialog)ShadowDialog.getLatestDialog();
        // 3:11 is picked so that the snap shows: 3:10 gives 10 × 3 = 30 minute steps, where 3:11
        // would give 33.
        dialog.updateTime(3, 11);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // 3:10 is 190 minutes back: 10 minutes (30 steps) and 190 / 4 = 47 hour steps.
        assertEquals("[0, 30, 0, 47]", seen(watch.received(0xfff2)));
    }

    @Test
    public void minuteAndHourButtonsStepOnce()
    {
        connect();
        tap(activity, R.id.watchButton);
        tap(activity, R.id.minuteMinusButton);
        tap(activity, R.id.minutePlusButton);
        tap(activity, R.id.hourMinusButton);
        tap(activity, R.id.hourPlusButton);
        // Minus and plus for each hand send single steps in opposite entries.
        assertEquals("[0, 1, 0, 0] [1, 0, 0, 0] [0, 0, 0, 1] [0, 0, 1, 0]", seen(watch.received(0xfff2)));
    }

    @Test
    public void timeButtonSetsNoonClockAndLeavesAlignModeThenDisconnects()
    {
        TimeZone zone = TimeZone.getDefault();
        // A fixed offset of eight hours is used so the expected local seconds below can add 8 *
        // 3600.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try
        {
            connect();
            tap(activity, R.id.watchButton);
            tap(activity, R.id.timeButton);
            // The time button sends a second value to fff3, the byte 0x80, which prints as -128.
            assertEquals("[65] [-128]", seen(watch.received(0xfff3)));
            pass(1000);
            long local = System.currentTimeMillis() / 1000 + 8 * 3600;
            byte[] clock = watch.received(0xfff3).get(2);
            // The third fff3 value is four big-endian bytes of local seconds. 0xFFL on the top
            // byte keeps the result from sign-extending into a negative long.
            long sent = ((clock[0] & 0xFFL) << 24) | ((clock[1] & 0xFF) << 16) | ((clock[2] & 0xFF) << 8) | (clock[3] & 0xFF);
            // Two seconds of slack allow for the pass() calls around the send.
            assertTrue(Math.abs(sent - local) <= 2);
            pass(1000);
            // One second later a fourth value, [64], follows.
            assertEquals("[64]", seen(watch.received(0xfff3).subList(3, 4)));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            assertTrue(shadowOf(gatt()).isConnected());
            pass(1000);
            assertFalse(progress.isShowing());
            // The link is still up while progress shows, and one more second later it is dropped
            // and a fresh scan begins.
            assertFalse(shadowOf(gatt()).isConnected());
            assertScanningAfresh();
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pedometerShowsFirstByteOfEachNotification()
    {
        connect();
        watch.sendCount(7);
        idle();
        tap(activity, R.id.pedometer_button);
        // Opening the pedometer writes [6] to fff4.
        assertEquals("[6]", seen(watch.received(0xfff4)));
        assertTrue(screen() instanceof PedometerFragment);
        // The count 7 was sent before this screen existed, and it is shown once the screen
        // appears.
        assertEquals("7", text(activity, R.id.stepText));
        watch.sendCount(200);
        idle();
        // 200 does not fit a signed byte yet is shown as 200, so the first byte is read as
        // unsigned.
        assertEquals("200", text(activity, R.id.stepText));
    }

    @Test
    public void linkLostReturnsToAFreshScan()
    {
        connect();
        assertTrue(screen() instanceof SelectFragment);
        watch.dropLink();
        idle();
        // A lost link leads straight back to a fresh scan.
        assertScanningAfresh();
    }
}
