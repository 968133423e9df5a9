/*
 * Tracks one unit of work through its running, finished and cancelled flags and an optional error.
 * Subclasses supply doStart and may override doCancel, doRetry and onFinish. Every ending goes
 * through finish, which acts only while running is set, so the first of done, errorFinish or
 * cancel wins and later calls do nothing. Finishing notifies in a fixed order: the onFinish hook,
 * then the onFinishSignal listeners, then the single callback function.
 */
package rs.lib.mp.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/** The task base: start() runs doStart(), which ends in done() or errorFinish(); cancel() finishes it cancelled. */
public abstract class Task {
    public final Signal<Event> onStartSignal = new Signal<>();
    public final Signal<Event> onFinishSignal = new Signal<>();
    private boolean running;
    private boolean cancelled;
    private boolean finished;
    private boolean silent;
    private int priority;
    private RsError error;
    private Function0<Unit> onFinishCallbackFun;

    public void start() {
        // Set before the start signal and doStart, so a doStart that finishes at once still passes
        // the running check in finish.
        running = true;
        onStartSignal.fire(new TaskEvent(this));
        doStart();
    }

    protected abstract void doStart();

    public void done() {
        finish();
    }

    public void errorFinish(RsError e) {
        if (!running) return;
        error = e;
        finish();
    }

    public void cancel() {
        if (!running) return;
        // Set before doCancel and finish, so subclass code and finish listeners already see the
        // task as cancelled and isSuccess as false.
        cancelled = true;
        doCancel();
        finish();
    }

    protected void doCancel() {
    }

    public void retry(boolean isManual) {
        error = null;
        finished = false;
        running = true;
        doRetry(isManual);
    }

    protected void doRetry(boolean isManual) {
    }

    protected void onFinish() {
    }

    private void finish() {
        if (!running) return;
        // Cleared before any notification, so a listener that calls done, errorFinish or cancel
        // again returns early.
        running = false;
        finished = true;
        onFinish();
        onFinishSignal.fire(new TaskEvent(this));
        if (onFinishCallbackFun != null) onFinishCallbackFun.invoke();
    }

    public void setOnFinishCallbackFun(Function0<Unit> callback) {
        onFinishCallbackFun = callback;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSuccess() {
        return finished && !cancelled && error == null;
    }

    public RsError getError() {
        return error;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
