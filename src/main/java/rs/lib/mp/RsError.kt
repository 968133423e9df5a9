/*
 * An error with an id, a message and changeable details; the Throwable constructor uses the id
 * "error" and the throwable's text as its details.
 */
package rs.lib.mp

open class RsError @JvmOverloads constructor(val id: String, val message: String?, private var details: String? = null) {
    constructor(e: Throwable, message: String?) : this("error", message, e.toString())

    fun setDetails(value: String?) {
        details = value
    }

    fun getDetails() = details

    override fun toString() = "RsError(id=$id, message=$message, details=$details)"
}
