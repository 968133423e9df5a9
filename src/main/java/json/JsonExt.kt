package json

import org.json.JSONObject

/** The value under the key as text (a number gives its digits), or null when absent or null. */
fun JSONObject.parseStringOrNull(key: String): String? {
    if (!has(key) || isNull(key)) return null
    return when (val value = get(key)) {
        is Double -> if (value % 1 == 0.0) value.toLong().toString() else value.toString()
        else -> value.toString()
    }
}
