package jp.co.welrovan.uranatte.fortuneteller.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs onTick after a delay, up to maxCount times, then calls onComplete once. Each tick is a
 * single shot, so onTick must call start, schedule or scheduleImmediately on the repeater it is
 * passed to get the next tick.
 */
public abstract class TimedRepeater {
    
    private int delayMs, maxCount, count;

    public TimedRepeater(int delayMs, int maxCount) {
        this.delayMs = delayMs;
        this.maxCount = maxCount;
        this.count = 0;
    }

    public void start() {
        schedule(delayMs);
    }

    public void schedule(long ms) {
        // A negative maxCount repeats without limit.
        if (count++ >= maxCount && maxCount >= 0) {
            onComplete();
            return;
        }

        // Each call makes a new daemon Timer, so a pending tick does not keep the process alive;
        // the Timer ends its thread once its tick runs.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                onTick(TimedRepeater.this);
            }

        }, ms);
    }
    
    public void scheduleImmediately() {
        schedule(0);
    }

    public abstract void onTick(TimedRepeater timer);

    public abstract void onComplete();
}
