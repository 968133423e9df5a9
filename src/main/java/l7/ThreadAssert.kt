/*
 * Throws IllegalStateException when called off the main looper's thread.
 */
package l7

import android.os.Looper

object ThreadAssert {
    fun assertMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not on the main thread" }
}
