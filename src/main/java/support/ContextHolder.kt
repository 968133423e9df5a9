package support

import android.content.Context

/** Holds the Application context. */
object ContextHolder {
    /**
     * Must be set before the first read, because reading it unset throws.
     */
    lateinit var context: Context

    fun getInstance() = this

    fun get() = context
}
