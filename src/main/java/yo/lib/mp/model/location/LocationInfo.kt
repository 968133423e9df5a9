package yo.lib.mp.model.location

import org.json.JSONObject

class LocationInfo(json: JSONObject) {
    /**
     * These getString keys are required, and a missing one throws JSONException.
     */
    val id: String = json.getString("id")
    val name: String = json.getString("name")
    val countryId: String = json.getString("country")
    /**
     * Optional; empty when missing.
     */
    private val countryName = json.optString("countryName")
    val timeZone: String = json.getString("tz")
    private val questionable = json.optBoolean("questionable")

    val isUsa: Boolean
        get() = countryId == "us"

    fun formatTitle() = "$name, $countryName"

    /**
     * Never null here despite the type; for example, "US" gives "us".
     */
    fun findCountryCode(): String? = countryId.lowercase()

    /** A place whose country is disputed, so no country is shown for it. */
    fun isQuestionableCountry() = questionable
}
