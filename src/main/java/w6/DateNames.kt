package w6

import java.text.DateFormatSymbols

/** Month and weekday names of the locale, from January and from Sunday. */
object DateNames {
    /**
     * Holds 13 entries, the last one empty for the calendar's thirteenth month.
     */
    fun months(): Array<String> = DateFormatSymbols.getInstance().months

    /**
     * Index 0 of weekdays is empty; entries 1 to 7 run from Sunday to Saturday.
     */
    fun weekdays(): Array<String> = DateFormatSymbols.getInstance().weekdays.copyOfRange(1, 8)
}
