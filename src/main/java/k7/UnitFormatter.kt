package k7

import kotlin.math.roundToInt

object UnitFormatter {
    private val UNITS = mapOf("temperature" to "°C")

    /** 12.6 as a temperature gives "13°C", or "13°" without the unit. */
    fun format(type: String, value: Float?, showUnit: Boolean): String {
        // A null value throws. Halves round up, e.g. -0.5 gives 0.
        val text = checkNotNull(value).roundToInt().toString()
        return if (showUnit) text + UNITS.getValue(type) else "$text°"
    }
}
