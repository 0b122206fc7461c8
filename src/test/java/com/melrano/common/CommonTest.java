/*
 * Tests StringFormat's hex conversion in both directions, and Timer with the clock moved by
 * PhoneTest.pass. Each timer task appends to runs. after() moves time and returns how many tasks
 * have run so far, so the counts asserted within a test add up across the test.
 */
package com.melrano.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melrano.watch.PhoneTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTest
{
    /**
     * Synchronized because tasks add to it from the timer thread while the test thread reads it.
     */
    private final List<String> runs = Collections.synchronizedList(new ArrayList<String>());

    private Timer timer(String name)
    {
        // Records the task's name and the thread it ran on.
        return new Timer(() -> runs.add(name + " on " + Thread.currentThread().getName()));
    }

    private int after(long millis)
    {
        PhoneTest.pass(millis);
        return runs.size();
    }

    @Test
    public void hexTextBothWays()
    {
        assertEquals("0A FF", StringFormat.toHexString(new byte[] {0x0A, (byte)0xFF}));
        assertArrayEquals(new byte[] {0x1A, (byte)0xFF, (byte)0xAB}, StringFormat.toHexValue("1aFFaB"));
    }

    @Test
    public void emptyOrOddHexTextGivesNoBytes()
    {
        assertEquals(0, StringFormat.toHexValue("").length);
        // An odd-length text such as "0A1" gives no bytes at all rather than a partial result.
        assertEquals(0, StringFormat.toHexValue("0A1").length);
    }

    @Test
    public void timerRunsOnceOrRepeatsOnItsSharedThread()
    {
        new Timer(() -> runs.add("once on " + Thread.currentThread().getName()), 1000);
        assertEquals(0, after(999));
        // The task is due at 1000 ms: nothing runs at 999 ms, and it runs after one more
        // millisecond.
        assertEquals(1, after(1));
        assertEquals("once on timer_handler_thread", runs.get(0));
        // A timer made with only a delay runs once; 5000 ms later there is still only one run.
        assertEquals(1, after(5000));

        new Timer(() -> runs.add("again"), 1000, true);
        // With the repeat flag it runs every 1000 ms, bringing the count to 2 and then to 3.
        assertEquals(2, after(1000));
        assertEquals(3, after(1000));
    }

    @Test
    public void timerRestartReplacesStopCancelsAndFireRunsNow()
    {
        Timer restarted = timer("restarted");
        restarted.startTimer(1000);
        after(600);
        // Restarting at 600 ms resets the delay, so it fires only 1000 ms after the restart (600 +
        // 400).
        restarted.startTimer(1000);
        assertEquals(0, after(600));
        assertEquals(1, after(400));

        Timer stopped = timer("stopped");
        stopped.startTimer(1000, true);
        stopped.stopTimer();
        // A repeating timer stopped before its first run never runs.
        assertEquals(1, after(3000));

        Timer fired = timer("fired");
        fired.startTimer(10000, true);
        fired.fireTimer();
        // fireTimer runs the task immediately, and the 10000 ms repeat then brings no further runs
        // within 20000 ms.
        assertEquals(2, after(0));
        assertEquals(2, after(20000));

        Timer[] selfStopping = new Timer[1];
        selfStopping[0] = new Timer(() -> {
            runs.add("self-stopping");
            // Stopping from inside its own task ends the repeat after the first run.
            selfStopping[0].stopTimer();
        }, 1000, true);
        assertEquals(3, after(1000));
        assertEquals(3, after(1000));
    }
}
