/*
 * Tests of two utility classes: PausableHandler must hold messages, both immediate and delayed,
 * while paused and replay them in order after resume on the main looper. TimedRepeater must run a
 * given number of ticks with real delays and then complete once.
 */
package jp.co.welrovan.uranatte.fortuneteller;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import jp.co.welrovan.uranatte.fortuneteller.util.PausableHandler;
import jp.co.welrovan.uranatte.fortuneteller.util.TimedRepeater;

import org.junit.Test;

public class UtilTest extends AppTest {

    // PausableHandler: messages held while paused are handled after resume, in order
    @Test
    public void pausableHandlerReplaysInOrder() {
        List<Integer> seen = new ArrayList<>();
        PausableHandler h = new PausableHandler() {
            @Override
            protected void processMessage(Message m) {
                seen.add(m.what);
            }
        };
        h.sendEmptyMessage(1);
        // Message 1 is handled before the pause, so it is not held.
        shadowOf(getMainLooper()).idle();
        h.pause();
        h.sendEmptyMessage(2);
        h.sendEmptyMessageDelayed(3, 1000);
        // Two seconds pass while paused, which is enough for the 1000 ms delayed message to come
        // due, yet nothing new is handled.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(1), seen);
        h.resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(1, 2, 3), seen);
    }

    // TimedRepeater: runs exactly the given number of times, each after its delay, then completes once
    @Test
    public void timedRepeaterRunsItsCount() throws Exception {
        List<Long> ticks = new CopyOnWriteArrayList<>();
        // A count of 2 means a single onComplete leaves 1, while a second call would bring it to
        // 0.
        CountDownLatch done = new CountDownLatch(2);
        long start = System.nanoTime();
        new TimedRepeater(50, 3) {
            public void onTick(TimedRepeater t) {
                ticks.add((System.nanoTime() - start) / 1000000);
                // Each tick schedules the next one 50 ms later, so the third tick comes no earlier
                // than about 150 ms after start.
                t.schedule(50);
            }

            public void onComplete() {
                done.countDown();
            }
        }.start();
        // Waits the full second unless onComplete runs twice, so extra calls have time to show up.
        done.await(1, SECONDS);
        assertEquals(1, done.getCount());
        assertEquals(3, ticks.size());
        assertTrue(ticks.toString(), ticks.get(0) >= 50 && ticks.get(2) >= 150);
    }
}
