package yo.lib.mp.model.location.moment

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import time.TimeUtil
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather
import java.util.TimeZone

/** The moment a screen shows at its location, with the weather of that moment. */
class MomentModel(val location: Location) {
    val moment = Moment(location)
    val weather = MomentWeather()
    val onChange = Signal<Event>()
}

/** Now, or a fixed time; local times are in the location's time zone. */
class Moment(private val location: Location) {
    private var fixedGmtSeconds = TimeUtil.UNSET

    val gmtSeconds: Long
        get() = if (isNow()) TimeUtil.currentGmtMillis() / 1000 else fixedGmtSeconds

    val localSeconds: Long
        get() = toLocal(gmtSeconds)

    fun isNow() = fixedGmtSeconds == TimeUtil.UNSET

    /**
     * Days are counted in the location's zone, not the device's.
     */
    fun isToday() = localDay(gmtSeconds) == localDay(TimeUtil.currentGmtMillis() / 1000)

    fun isTomorrow() = localDay(gmtSeconds) == localDay(TimeUtil.currentGmtMillis() / 1000) + 1

    /**
     * Sets the local date (milliseconds of the day's start) and time of day (milliseconds), each
     * UNSET for today and the current time of day; both UNSET makes the moment now.
     */
    fun setLocal(date: Long, time: Long) {
        if (TimeUtil.isUnset(date) && TimeUtil.isUnset(time)) {
            fixedGmtSeconds = TimeUtil.UNSET
            return
        }
        // The local clock reading now, in milliseconds.
        val nowLocalMs = toLocal(TimeUtil.currentGmtMillis() / 1000) * 1000
        // The start of today in local time, when no date is given.
        val day = if (TimeUtil.isUnset(date)) nowLocalMs - nowLocalMs % DAY_MS else date
        val localMs = day + if (TimeUtil.isUnset(time)) nowLocalMs % DAY_MS else time
        // For example, date 1_717_113_600_000 ("2024-05-31") plus time 52_200_000 ("14:30") gives
        // local 1_717_165_800 s. At an offset of +10_800 s the fixed moment is 1_717_155_000,
        // which is 11:30 GMT. The offset is read at the local reading taken as a GMT instant.
        fixedGmtSeconds = localMs / 1000 - offsetSeconds(localMs / 1000)
    }

    private fun offsetSeconds(gmtSeconds: Long): Long {
        // Without a location info, or with an unknown zone id, the offset is zero, as in GMT.
        val zone = TimeZone.getTimeZone(location.mainInfo?.timeZone ?: "GMT")
        return zone.getOffset(gmtSeconds * 1000) / 1000L
    }

    private fun toLocal(gmtSeconds: Long) = gmtSeconds + offsetSeconds(gmtSeconds)

    /**
     * floorDiv keeps moments before 1970 in the right day.
     */
    private fun localDay(gmtSeconds: Long) = Math.floorDiv(toLocal(gmtSeconds), DAY_MS / 1000)

    companion object {
        // 86_400_000 ms.
        private const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
