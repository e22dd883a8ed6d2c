package cloud.lornevia.quranghassanshorbajy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable about every 500 ms on the main thread between start and stop.
 */
public class Blinker implements Runnable {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;

    public Blinker(Runnable runnable) {
        this.runnable = runnable;
    }

    /** Starts, or restarts, the ticks; the first runs after one interval. */
    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        runnable.run();
        handler.postDelayed(this, INTERVAL_MS);
    }
}
