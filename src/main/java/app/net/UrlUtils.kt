package app.net

import android.net.Uri
import codec.Base64Codec

object UrlUtils {

    fun getLastPathSegment(uri: String): String {
        val result: String?
        val uri2 = Uri.parse(uri)
        result = uri2.lastPathSegment
        // Throws when the URI has no path segment, for example a bare host.
        return checkNotNull(result)
    }

    fun decodeBase64(value: String): ByteArray? {
        var result: ByteArray?
        try {
            result =  Base64Codec.decode(value)
        } catch (e: Exception) {
            result = null
        }
        return result
    }

    fun encodeValue(value: String):String {
        // This escapes a string expected to be placed in a query parameter.

        var result:String
        // Percent-escapes reserved characters, for example a space becomes %20 and & becomes %26.
        result = Uri.encode(value)
        return result
    }

}
