package yo.lib.mp.model.weather

import org.json.JSONObject
import json.parseStringOrNull

/**
 * Null means the value was not given; isProvided only tests for null.
 */
class WeatherValue<T> {
    var value: T? = null

    val isProvided: Boolean
        get() = value != null
}

class Sky {
    val clouds = WeatherValue<String>()
    val description = WeatherValue<String>()
}

/** The weather of one moment, as the weather server gives it. */
class MomentWeather {
    /**
     * Set only by readJson, and set even when every field is absent from the JSON.
     */
    var have = false
    val temperature = WeatherValue<Float>()
    val sky = Sky()

    /** Reads {"temperature": 12.5, "clouds": "mostlyCloudy", "description": "Mostly cloudy"}. */
    fun readJson(json: JSONObject) {
        // A missing key sets null rather than keeping an earlier value; the double is narrowed to
        // Float.
        temperature.value = if (json.has("temperature")) json.getDouble("temperature").toFloat() else null
        sky.clouds.value = json.parseStringOrNull("clouds")
        sky.description.value = json.parseStringOrNull("description")
        have = true
    }
}

class Forecast {
    /** The GMT seconds the forecast covers. */
    var gmtRange: LongRange? = null
}

class LocationWeather {
    val forecast = Forecast()

    /** Reads "forecast": {"start": gmtSeconds, "end": gmtSeconds} when given. */
    fun readJson(json: JSONObject) {
        val range = json.optJSONObject("forecast")
        // A missing "forecast" object clears the range; one without "start" or "end" makes getLong
        // throw.
        forecast.gmtRange = range?.let { it.getLong("start")..it.getLong("end") }
    }
}

object WeatherUtil {
    /**
     * checkNotNull throws IllegalStateException when no description was read.
     */
    fun formatDescription(weather: MomentWeather) = checkNotNull(weather.sky.description.value)
}
