/*
 * Reads a string by key from a JSON object; a null object gives null.
 */
package rs.lib.mp.json

import json.parseStringOrNull
import org.json.JSONObject

object JsonUtil {
    fun findString(json: JSONObject?, key: String) = json?.parseStringOrNull(key)
}
