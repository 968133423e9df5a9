package app.net

import rs.lib.mp.task.AsyncTask

/** An HTTP request task: its url and headers, how it is tracked, and the response text it delivers. */
abstract class BaseHttpTask(val url: String) : AsyncTask() {
    val headers = LinkedHashMap<String, String>()
    var taskType: String? = null
    var taskId: String? = null
    var manual = false
    var responseText: String? = null
        private set

    protected fun deliverText(text: String?) {
        responseText = text
    }
}

/** An HTTP request task that sends text. */
abstract class BaseTextHttpTask(url: String, val text: String) : BaseHttpTask(url)
