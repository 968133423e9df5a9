/*
 * An RsError with the id "httpError" that also keeps the HTTP status code.
 */
package rs.lib.mp.net

import rs.lib.mp.RsError

class HttpError(val statusCode: Int, message: String?, details: String?) : RsError("httpError", message, details)
