package time

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** GMT time helpers; moments are in seconds, clock readings in milliseconds, UNSET marks no value. */
object TimeUtil {
    /**
     * Returned for a null or unparsable text.
     */
    const val UNSET = -1L

    fun currentGmtMillis() = System.currentTimeMillis()

    fun gmtNow() = currentGmtMillis()

    fun isUnset(value: Long) = value == UNSET

    /** "2024-05-31" gives the GMT milliseconds of that day's start. */
    fun parseDate(text: String?) = parse(text, "yyyy-MM-dd")

    /** "14:30" gives the milliseconds from the day's start. */
    fun parseTime(text: String?) = parse(text, "HH:mm")

    /**
     * For example, "14:30" as HH:mm gives 52_200_000 ms, which is 14.5 hours.
     */
    private fun parse(text: String?, pattern: String): Long {
        if (text == null) return UNSET
        // A new format is made for each call, because SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        // Strict parsing: "2024-02-30" and "25:00" give UNSET rather than rolling over.
        format.isLenient = false
        return try {
            // Parses from the start of the text, and any text after the match is ignored.
            format.parse(text)!!.time
        } catch (e: ParseException) {
            UNSET
        }
    }

    /**
     * Takes seconds, hence the times 1000 for Calendar; for example, 86400 is 2 January 1970 GMT.
     */
    private fun calendar(gmtSeconds: Long) = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { timeInMillis = gmtSeconds * 1000 }

    /** 0 for January. */
    fun monthOf(gmtSeconds: Long) = calendar(gmtSeconds).get(Calendar.MONTH)

    /** 1 for Sunday. */
    fun dayOfWeek(gmtSeconds: Long) = calendar(gmtSeconds).get(Calendar.DAY_OF_WEEK)

    /** The day of the month, "15"; callers put the month's name before it. */
    fun formatTime(gmtSeconds: Long) = calendar(gmtSeconds).get(Calendar.DAY_OF_MONTH).toString()
}
