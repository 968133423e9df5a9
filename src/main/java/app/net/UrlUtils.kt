package app.net

import android.net.Uri
import codec.Base64Codec

object UrlUtils {

    fun getLastPathSegment(uri: String): String {
        // Throws when the URI has no path segment, for example a bare host.
        return checkNotNull(Uri.parse(uri).lastPathSegment)
    }

    fun decodeBase64(value: String): ByteArray? {
        return try {
            Base64Codec.decode(value)
        } catch (e: Exception) {
            null
        }
    }

    fun encodeValue(value: String):String {
        // This escapes a string expected to be placed in a query parameter.

        // Percent-escapes reserved characters, for example a space becomes %20 and & becomes %26.
        return Uri.encode(value)
    }

}
