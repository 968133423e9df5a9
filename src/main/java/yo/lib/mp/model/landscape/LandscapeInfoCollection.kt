package yo.lib.mp.model.landscape

import org.json.JSONObject
import yo.lib.mp.model.YoModel

/** The landscapes known to the app: the native ones shipped with it, and those opened since. */
object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()

    fun load(json: JSONObject) {
        // Drops every landscape, including those added by put().
        infos.clear()
        val list = json.getJSONArray("landscapes")
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            val info = LandscapeInfo(item.getString("id"))
            info.manifest = LandscapeManifest(item.getJSONObject("manifest"))
            // A later entry with the same id replaces the earlier one.
            put(info)
            // Records the server id of this native landscape for LandscapeServer.getShortId.
            NativeLandscapeIds.shortIds[item.getString("id")] = item.getString("shortId")
        }
        // Requires "default": a file without it throws JSONException after the landscapes are in.
        YoModel.landscapeManager.reset(json.getString("default"))
    }

    /**
     * A null id finds nothing.
     */
    fun get(id: String?) = infos[id]

    fun put(info: LandscapeInfo) {
        // Keyed by id, so an info without one throws.
        infos[checkNotNull(info.id)] = info
    }
}

object NativeLandscapeIds {
    internal val shortIds = HashMap<String, String>()

    fun findShortId(id: String) = shortIds[id]
}

object LandscapeServer {
    val LANDSCAPE_BASE_URL: String
        get() = "http://landscape." + YoModel.getRootDomain() + "/l"

    /** The server's id of a landscape: a native one's short id, else the last segment of the URL without its #fragment. */
    fun getShortId(landscapeId: String) = NativeLandscapeIds.findShortId(landscapeId) ?: landscapeId.substringBefore('#').substringAfterLast('/')
}

/** Which landscape each location shows. */
class LandscapeManager {
    private val landscapeIds = HashMap<String, String>()
    /**
     * Set by reset(), so resolving before the first load throws.
     */
    private lateinit var defaultLandscapeId: String

    fun reset(defaultId: String) {
        landscapeIds.clear()
        defaultLandscapeId = defaultId
    }

    fun resolveLandscapeIdForLocationId(locationId: String?): String {
        // Resolves "#home", so it and the home's own id share one choice.
        val id = YoModel.locationManager.resolveId(locationId)
        return landscapeIds[id] ?: defaultLandscapeId
    }

    fun setLandscapeIdForLocationId(locationId: String?, landscapeId: String) {
        // Throws when the id resolves to null, for example "#home" before any home is set.
        landscapeIds[checkNotNull(YoModel.locationManager.resolveId(locationId))] = landscapeId
    }
}
