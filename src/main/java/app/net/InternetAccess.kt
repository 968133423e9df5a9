package app.net

/** While locked, the HTTP tasks send nothing. */
object InternetAccess {
    /**
     * Volatile, so a change made on one thread is seen by others.
     */
    @Volatile
    var locked = false

    fun isLocked() = locked
}
