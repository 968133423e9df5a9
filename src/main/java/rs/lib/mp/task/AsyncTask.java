package rs.lib.mp.task;

/** A task that also reports its end to one FinishListener. */
public abstract class AsyncTask extends Task {
    public interface FinishListener {
        void onFinish(TaskEvent e);
    }

    public FinishListener onFinishCallback;

    @Override
    protected void onFinish() {
        if (onFinishCallback != null) onFinishCallback.onFinish(new TaskEvent(this));
    }
}
