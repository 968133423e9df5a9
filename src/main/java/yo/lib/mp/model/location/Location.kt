/*
 * Holds the selected location id of one screen, starting from the manager's selected id. It
 * answers its resolved id and info through the manager, so "#home" maps to the home.
 */
package yo.lib.mp.model.location

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.mp.model.weather.LocationWeather

/** The location a screen shows; selecting another fires onChange with a switched delta. */
class Location(private val manager: LocationManager) {
    val onChange = Signal<Event>()
    val weather = LocationWeather()
    var id: String? = manager.selectedId
        private set

    val mainResolvedId: String?
        get() = manager.resolveId(id)

    val mainInfo: LocationInfo?
        get() = manager.getInfo(id)

    fun requireInfo() = checkNotNull(mainInfo)

    fun select(id: String) {
        // Selecting the same id again fires nothing.
        if (this.id == id) return
        this.id = id
        // Written back so that Locations created later start on this id.
        manager.selectedId = id
        onChange.fire(DeltaEvent(LocationDelta(switched = true)))
    }
}

class LocationDelta(@JvmField val switched: Boolean)
