/*
 * Parses a landscape manifest from JSON and classifies landscape ids by their prefix.
 */
package yo.lib.mp.model.landscape

import org.json.JSONObject

class SurpriseMenuChild(val id: String, val label: String, val emoji: String?)

class SurpriseMenuUi(val children: List<SurpriseMenuChild>)

class LandscapeManifest(json: JSONObject) {
    val type: String = json.getString("type")
    /**
     * An absent or empty name becomes null, and emoji below is handled the same way.
     */
    val name: String? = json.optString("name").ifEmpty { null }
    /**
     * The surpriseMenu object is optional. When it is present, its children array and each child's
     * id and label are required, or getString throws JSONException.
     */
    val surpriseMenuUi: SurpriseMenuUi? = json.optJSONObject("surpriseMenu")?.getJSONArray("children")?.let { list ->
        SurpriseMenuUi((0 until list.length()).map { i ->
            val child = list.getJSONObject(i)
            SurpriseMenuChild(child.getString("id"), child.getString("label"), child.optString("emoji").ifEmpty { null })
        })
    }
}

/** A landscape: native (a package id), remote (a URL), local (a file) or a content URL; the manifest once known. */
class LandscapeInfo(val id: String?) {
    lateinit var manifest: LandscapeManifest

    val hasManifest: Boolean
        get() = this::manifest.isInitialized

    companion object {
        @JvmStatic
        fun isRemote(id: String) = id.startsWith("http")

        @JvmStatic
        fun isNative(id: String) = id.startsWith("com.yowindow.")

        @JvmStatic
        fun isLocal(id: String) = id.startsWith("file:") || id.startsWith("/")

        @JvmStatic
        fun isContentUrl(id: String) = id.startsWith("content:")
    }
}
