package codec

import java.util.Base64

/**
 * Uses the basic alphabet, so the URL-safe '-' and '_' are rejected.
 */
object Base64Codec {
    /** Throws IllegalArgumentException on bad input. */
    fun decode(value: String): ByteArray = Base64.getDecoder().decode(value)
}
