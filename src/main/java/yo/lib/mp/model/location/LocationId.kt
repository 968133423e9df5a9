/*
 * Converts location ids between the "gn:" form and the bare number form, and checks a country code
 * against a set of radar countries.
 */
package yo.lib.mp.model.location

object LocationId {
    /** "123" and "gn:123" give "gn:123"; anything else null. */
    fun normalizeIdOrNull(id: String): String? {
        val number = id.removePrefix("gn:")
        // The empty check matters because all returns true on no characters, so "" and "gn:" both
        // give null.
        return if (number.isNotEmpty() && number.all { it.isDigit() }) "gn:$number" else null
    }

    /** "gn:123" gives "123". */
    fun stripGnOrNull(id: String?) = id?.takeIf { it.startsWith("gn:") }?.substring(3)
}

object LocationConstants {
    private val FORECA_RADAR_COUNTRIES = setOf("at", "be", "ch", "cz", "de", "dk", "ee", "es", "fi", "fr", "gb", "ie", "it", "lt", "lv", "nl", "no", "pl", "pt", "se")

    /**
     * Codes are lowercase; a null code gives false.
     */
    fun isForecaRadarCountry(countryId: String?) = countryId in FORECA_RADAR_COUNTRIES
}
