package quran.tilawatequran.SumeyyeEddeb;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread, every {@link #BLINK_INTERVAL_MILLIS} ms, from
 * {@link #start()} until {@link #stop()}. The screens use it to make a label blink.
 */
public class BlinkTask {
    /**
     * Creates a stopped blink task.
     *
     * @param task the task run on each tick, on the main thread.
     */
    public BlinkTask(Runnable task) {
        this.task = task;
    }

    /**
     * Starts the ticks. The first one comes after one interval. Starting a running task starts its
     * interval again, so it never runs twice per tick.
     */
    public void start() {
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, BLINK_INTERVAL_MILLIS);
    }

    /**
     * Stops the ticks. The task is left in whatever state its last tick put it.
     */
    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }

    /**
     * Runs the task once and posts itself again for the next tick.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            BlinkTask.this.task.run();
            BlinkTask.this.handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    /**
     * The time between two ticks, in milliseconds.
     */
    private static final long BLINK_INTERVAL_MILLIS = 500L;
    /**
     * The handler of the main thread, which runs the ticks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The task run on each tick.
     */
    private final Runnable task;
}
