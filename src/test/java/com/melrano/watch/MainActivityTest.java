/*
 * Drives MainActivity through PhoneTest's helpers: the start-up requests, scanning for and
 * connecting to the watch, teardown, and the time controls. Hand moves are checked as the
 * four-byte values the watch received on fff2, printed by seen(). connect() launches the activity,
 * taps scan and lets the watch advertise, reaching the connected state that the time controls
 * need.
 */
package com.melrano.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.util.TimeZone;

public class MainActivityTest extends PhoneTest
{
    /**
     * Disabled until a watch is connected, and disabled again after a disconnect.
     */
    private static final int[] TIME_CONTROLS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.setButton, R.id.currentButton, R.id.changeButton};

    private MainActivity activity;

    private void connect()
    {
        activity = launch(MainActivity.class);
        tap(activity, R.id.scanButton);
        watch.advertise(-60);
        idle();
    }

    /**
     * The picker is set first because the tapped button acts on the time it shows.
     */
    private void pick(int hour, int minute, int button)
    {
        TimePicker picker = (TimePicker)activity.findViewById(R.id.watchTimePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        tap(activity, button);
    }

    @Test
    public void startUpChainAsksAgainUntilEachStepIsDoneThenIdles()
    {
        activity = startUpChain(MainActivity.class);
        assertEquals("Idle", text(activity, R.id.statusTextView));
        tap(activity, R.id.scanButton);
        // Once the chain is done the activity is idle, and a tap on scan starts scanning.
        assertEquals("Scanning", text(activity, R.id.statusTextView));
    }

    @Test
    public void permissionDeniedForGoodStopsTheChainWithScanOff()
    {
        activity = deniedForGood(MainActivity.class);
        // After a denial for good, the scan button stays disabled.
        assertFalse(activity.findViewById(R.id.scanButton).isEnabled());
    }

    @Test
    public void scanConnectsToTheFirstWatchAndEnablesTheTimeControls()
    {
        activity = launch(MainActivity.class);
        assertEquals("Idle", text(activity, R.id.statusTextView));
        tap(activity, R.id.scanButton);
        assertEquals("Scanning", text(activity, R.id.statusTextView));
        assertFalse(activity.findViewById(R.id.setButton).isEnabled());
        watch.advertise(-60);
        // The scan has already stopped before idle() runs, so the first advertisement ends
        // scanning.
        assertTrue(scans().isEmpty());
        idle();
        assertEquals("Connected", text(activity, R.id.statusTextView));
        for (int id : TIME_CONTROLS)
        {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        // Ten seconds later the link is still up, so no timeout applies once connected.
        pass(10000);
        assertEquals("Connected", text(activity, R.id.statusTextView));
    }

    @Test
    public void noWatchOrNoDiscoveryGoesBackToIdle()
    {
        activity = launch(MainActivity.class);
        tap(activity, R.id.scanButton);
        pass(14000);
        // With no watch advertising, the scan is still on at 14 s and gives up at 15 s, stopping
        // the scan.
        assertEquals("Scanning", text(activity, R.id.statusTextView));
        pass(1000);
        assertEquals("Idle", text(activity, R.id.statusTextView));
        assertTrue(scans().isEmpty());

        watch.setAnswering(false);
        tap(activity, R.id.scanButton);
        watch.advertise(-60);
        idle();
        assertEquals("Connecting", text(activity, R.id.statusTextView));
        // A watch that does not answer leaves the status at Connecting for 9 s, and it falls back
        // to Idle at 10 s.
        pass(9000);
        assertEquals("Connecting", text(activity, R.id.statusTextView));
        pass(1000);
        assertEquals("Idle", text(activity, R.id.statusTextView));
    }

    @Test
    public void stopAndDisconnectTearDownToIdle()
    {
        activity = launch(MainActivity.class);
        tap(activity, R.id.scanButton);
        // The same button reads Stop while scanning and Disconnect while connected, and each tap
        // returns the activity to Idle.
        assertEquals("Stop", text(activity, R.id.connectButton));
        tap(activity, R.id.connectButton);
        assertEquals("Idle", text(activity, R.id.statusTextView));
        assertTrue(scans().isEmpty());

        tap(activity, R.id.scanButton);
        watch.advertise(-60);
        idle();
        assertEquals("Disconnect", text(activity, R.id.connectButton));
        tap(activity, R.id.connectButton);
        assertEquals("Idle", text(activity, R.id.statusTextView));
        // The GATT of the latest connection is disconnected.
        assertFalse(shadowOf(gatt()).isConnected());
        for (int id : TIME_CONTROLS)
        {
            assertFalse(activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void hourAndMinuteButtonsStepOnce()
    {
        connect();
        for (int id : new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4})
        {
            tap(activity, id);
        }
        // Buttons 1 to 4 each send one step, in the fourth, third, first and second entry
        // respectively.
        assertEquals("[0, 0, 0, 1] [0, 0, 1, 0] [1, 0, 0, 0] [0, 1, 0, 0]", seen(watch.received(0xfff2)));
    }

    /**
     * The app's classes are instrumented here, so their System.currentTimeMillis follows the
     * clock that pass() moves.
     */
    @Test
    @Config(instrumentedPackages = "com.melrano.watch")
    public void setChangeAndCurrentDriveTheHandsTheShortWay()
    {
        connect();
        pick(11, 50, R.id.setButton);
        // Set only records the watch's time; nothing is sent.
        assertTrue(watch.received(0xfff2).isEmpty());
        // 11:50 to 0:10 folds to 20 minutes forward: 60 minute steps, 20 / 4 = 5 hour steps.
        pick(0, 10, R.id.changeButton);
        // 0:10 to 0:55 is 45 minutes forward: the minute hand goes 15 minutes back instead.
        pick(0, 55, R.id.changeButton);
        // 0:55 to 0:15 is 40 minutes back: the minute hand goes 20 minutes forward instead.
        pick(0, 15, R.id.changeButton);
        // In these values the first two entries move the minute hand forward and back, three steps
        // per minute. The third and fourth entries carry hour steps, one per four minutes: a
        // backward move here counts in the third, a forward one in the fourth.
        assertEquals("[60, 0, 0, 5] [0, 45, 0, 11] [60, 0, 10, 0]", seen(watch.received(0xfff2)));

        // The watch runs on: 25 hours later it reads 1:15, so 0:15 is one hour back.
        pass(25 * 3600000L);
        pick(0, 15, R.id.changeButton);
        // This is the fourth value. With the minute unchanged, 60 minutes back gives 60 / 4 = 15
        // hour steps and no minute steps.
        assertEquals("[0, 0, 15, 0]", seen(watch.received(0xfff2).subList(3, 4)));

        TimeZone zone = TimeZone.getDefault();
        // A zone whose offset is not a whole number of hours checks that local minutes are handled
        // as well as hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try
        {
            long now = ShadowSystem.currentTimeMillis();
            now += TimeZone.getDefault().getOffset(now);
            // The local millis give the hour on the 12-hour dial (/ 3600000 % 12) and the minute
            // (/ 60000 % 60).
            pick((int)(now / 3600000 % 12), (int)(now / 60000 % 60), R.id.setButton);
            // Set to the local time and left running for 49 hours, the watch still reads it.
            pass(49 * 3600000L);
            tap(activity, R.id.currentButton);
            // The fifth value, all zeros: the watch needs no correction.
            assertEquals("[0, 0, 0, 0]", seen(watch.received(0xfff2).subList(4, 5)));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }
}
