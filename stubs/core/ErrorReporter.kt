// Stand-in for the crash-reporting service: it logs what it is given.
package core

import support.Logger

object ErrorReporter {
    private val values = HashMap<String, String>()

    fun setValue(key: String, value: String) {
        values[key] = value
    }

    fun reportException(e: Throwable) = Logger.error(e)

    fun report(e: Throwable) = reportException(e)

    fun report(msg: String) = Logger.error("$msg $values")
}
