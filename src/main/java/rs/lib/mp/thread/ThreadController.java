/*
 * Wraps a started HandlerThread and a Handler on its looper. Work posted before dispose runs in
 * order on that one thread, and posts after dispose are ignored.
 */
package rs.lib.mp.thread;

import android.os.Handler;
import android.os.HandlerThread;

/** A worker thread of its own that runs posted work in order until disposed. */
public class ThreadController {
    private final HandlerThread thread;
    private final Handler handler;
    /**
     * Volatile, so a dispose on one thread is seen by posts made from other threads.
     */
    private volatile boolean disposed;

    public ThreadController(String name) {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void post(Runnable runnable) {
        if (!disposed) handler.post(runnable);
    }

    public void execute(Runnable action) {
        post(action);
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
        // quitSafely lets the messages that are already due run, then ends the looper.
        thread.quitSafely();
    }
}
