/*
 * Runs a CountdownTimer on Robolectric's main looper with a shadow clock that only the test
 * advances. Each onTick value and each onFinish is recorded as a string, in order. Because the
 * timer schedules ticks by that clock, making the first onTick advance the clock imitates a slow
 * tick without real waiting.
 */
package camera.best.libkirakriacamera.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {

    /**
     * Filled by the anonymous timer in call order. Each test starts with an empty list, and the
     * third test clears it between its two timers.
     */
    private final List<String> events = new ArrayList<>();
    /** How long the first onTick takes, in ms of the shadow clock. */
    private long firstTickCost;

    private CountdownTimer timer(long total, long interval) {
        return new CountdownTimer(total, interval) {
            @Override
            public void onFinish() {
                events.add("finish");
            }

            @Override
            public void onTick(long millisUntilFinished) {
                events.add(String.valueOf(millisUntilFinished));
                // Only the first tick costs time; later ticks leave the clock where the looper put
                // it.
                if (events.size() == 1 && firstTickCost > 0) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(firstTickCost));
                }
            }
        };
    }

    /**
     * Advances the shadow clock by ms, running every main-looper message that comes due.
     */
    private static void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void ticksEveryIntervalThenOnceForTheRemainderThenFinishes() {
        timer(1000, 300).start();
        runFor(2000);
        // Ticks at 0, 300, 600 and 900 ms report 1000, 700, 400 and 100 ms left. The last 100 ms
        // pass with no tick before the finish at 1000.
        assertEquals(Arrays.asList("1000", "700", "400", "100", "finish"), events);
    }

    @Test
    public void slowTickSkipsTheIntervalsItOverran() {
        firstTickCost = 650;
        timer(1000, 300).start();
        runFor(2000);
        // after 650 ms the next tick lands on the next interval boundary (900 ms), not at 950
        assertEquals(Arrays.asList("1000", "100", "finish"), events);
    }

    @Test
    public void nonPositiveDurationFinishesAtOnceAndCancelDropsQueuedTicks() {
        // A total of 0 calls onFinish during start itself, since this check runs before the looper
        // is idled.
        timer(0, 100).start();
        assertEquals(Arrays.asList("finish"), events);

        events.clear();
        CountdownTimer t = timer(1000, 300).start();
        // A zero-length run lets only the first tick through. After cancel, two seconds pass with
        // no further tick or finish.
        runFor(0);
        t.cancel();
        runFor(2000);
        assertEquals(Arrays.asList("1000"), events);
    }
}
