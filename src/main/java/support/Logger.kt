/*
 * Writes messages to the Android log, under the tag "yo" unless the caller gives a tag.
 */
package support

import android.util.Log

object Logger {
    private const val TAG = "yo"

    fun info(msg: String) = info(TAG, msg)

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    /**
     * Formats with String.format in the default locale, then logs at info level.
     */
    fun infoFormat(tag: String, format: String, vararg args: Any?) = info(tag, String.format(format, *args))

    fun warn(msg: String) {
        Log.w(TAG, msg)
    }

    fun error(e: Throwable) {
        Log.e(TAG, e.toString(), e)
    }

    fun error(msg: String) {
        Log.e(TAG, msg)
    }

    fun log(msg: String) = info(msg)

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }
}
