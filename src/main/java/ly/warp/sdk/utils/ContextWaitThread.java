/*
 * Hands the context to a callback, then polls on a worker thread until WarpUtils reports a web ID.
 * It re-runs the callback every 20 seconds and gives up after three re-runs. The outcome reaches
 * the listener on the main thread: onContextReady once the ID appears, onTimeout when the retries
 * run out. start and begin share one path, so the callback fires once before the thread starts,
 * and the stop flag and main handler are static, shared by every instance.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import callbacks.ContextWaitListener;

import app.config.WarpUtils;

import static app.constants.ConfigKeys.DEBUG;

import java.util.concurrent.atomic.AtomicBoolean;

public class ContextWaitThread extends Thread {
    private Context context;
    /**
     * Because it is static, constructing any instance sets it true, which makes a loop already
     * running in another instance return at its next check without any listener call.
     */
    private static volatile AtomicBoolean stopRequested;
    private static volatile Handler mainHandler;
    private ContextCallback callback;
    private ContextWaitListener listener;

    public interface ContextCallback {
        void onContext(Context ctx);
    }

    public ContextWaitThread(Context context, ContextWaitListener listener, ContextCallback callback) {
        this.context = context;
        this.listener = listener;
        this.callback = callback;

        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());

        if (stopRequested == null)
            stopRequested = new AtomicBoolean(true);

        stopRequested.set(true);
    }

    /**
     * Posts to the main looper so listener methods run on the main thread; with a null listener
     * the result is dropped.
     */
    private void notifyListener(final boolean timedOut) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (timedOut)
                        listener.onTimeout();
                    else
                        listener.onContextReady();
                }
            });
        }
    }

    @Override
    public synchronized void start() {
        begin();
    }

    @Override
    public void run() {
        // Cleared here rather than in begin, because begin sets it true just before starting the
        // thread.
        stopRequested.set(false);
        long last = System.currentTimeMillis();
        long count = 0;
        // The loop rechecks continuously, with no sleep. Timing: the callback runs in begin at 0 s
        // and again once more than 20 s, 40 s and 60 s have passed; count reaches 3 at the third
        // re-run, and the timeout is posted at once.
        while (!WarpUtils.hasWebId(context.getApplicationContext())) {
            if (stopRequested.get())
                return;

            long maxTimeout = 20000;
            long current = System.currentTimeMillis();
            if (current - last > maxTimeout) {
                callback.onContext(context);
                last = current;
                count += 1;
            }

            if (count >= 3) {
                notifyListener(true);
                return;
            }

        }

        // Reached only when the web ID check turns true, including when it is already true on
        // entry.
        notifyListener(false);
    }

    public synchronized void begin() {
        // A second start while the loop runs leaves it running, so its listener still hears.
        if (isAlive())
            return;
        stopRequested.set(true);
        callback.onContext(context);
        try {
            // A start after the loop has ended is caught and ignored, but the callback in begin
            // has already run again.
            super.start();
        } catch (final IllegalThreadStateException e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }
}
