/*
 * Wraps an HTTP text load in a Task. doStart starts the load, and the load's finish callback ends
 * this task with the parsed object, the load's error or a parse error. doCancel passes the cancel
 * on to the load.
 */
package rs.lib.mp.json

import app.net.AndroidHttpGetTextTask
import locale.Localization
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.RsError
import rs.lib.mp.task.Task

/** Loads the url as text and parses it into a JSON object; fails with the load's error or a parse error. */
class JsonDownloadTask(val url: String, private val manual: Boolean) : Task() {
    /**
     * Kept so that doCancel can reach the running load.
     */
    private var loadTask: AndroidHttpGetTextTask? = null
    private var json: JSONObject? = null

    fun getJsonObject() = json

    override fun doStart() {
        val task = AndroidHttpGetTextTask(url)
        task.manual = manual
        loadTask = task
        task.setOnFinishCallbackFun {
            val error = task.error
            when {
                // A cancelled load does nothing here, because cancel on this task finishes it
                // itself after doCancel returns.
                task.isCancelled -> {}
                error != null -> errorFinish(error)
                else -> try {
                    json = JSONObject(task.responseText!!)
                    done()
                } catch (e: JSONException) {
                    errorFinish(RsError(e, Localization.get("Update error")))
                }
            }
        }
        task.start()
    }

    override fun doCancel() {
        loadTask?.cancel()
    }
}
