package app.net

/** The latest requests the HTTP tasks made, newest last. */
object NetTracker {
    private const val MAX = 50
    val requests = ArrayList<String>()

    @Synchronized
    fun track(url: String, taskType: String?, taskId: String?, manual: Boolean) {
        requests.add("$url type=$taskType id=$taskId manual=$manual")
        // The oldest entry is dropped once the list passes MAX, so at most 50 are kept.
        if (requests.size > MAX) requests.removeAt(0)
    }
}
