package app.net

import rs.lib.mp.task.AsyncTask
import rs.lib.mp.thread.MainThread
import rs.lib.mp.thread.ThreadManager

/** An HTTP request task: its url and headers, how it is tracked, and the response text it delivers. */
abstract class BaseHttpTask(val url: String) : AsyncTask() {
    /**
     * LinkedHashMap keeps the headers in the order they were added.
     */
    val headers = LinkedHashMap<String, String>()
    var taskType: String? = null
    var taskId: String? = null
    var manual = false
    var responseText: String? = null
        private set
    private val mainThread = MainThread()

    /** The task's own queue on the main thread, so that its clear() drops only this task's pending posts. */
    protected fun ThreadManager.main() = mainThread

    protected fun deliverText(text: String?) {
        // Only subclasses set the response text; everyone else can only read it.
        responseText = text
    }
}

/** An HTTP request task that sends text. */
abstract class BaseTextHttpTask(url: String, val text: String) : BaseHttpTask(url)
