/*
 * Reads a launching Intent into a location id, a date, a time, a plain-launch flag and a private
 * file Uri. parseIntent first takes the id from the "locationId" extra. Failing that, it tries the
 * "geoname_id" of a JSON view payload, then the location_id query of an http weather URL. View
 * data that is not JSON, not a web URL and not a file path is checked as a file or content Uri.
 * Notification categories are tracked and may turn the id into "#home", so read the public fields
 * only after parseIntent returns.
 */
package app.menu

import host.YoApp
import android.content.Context
import android.content.Intent
import android.net.Uri
import content.ContentUriParser
import core.Analytics
import json.parseStringOrNull
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.file.FileUtils
import support.ContextHolder
import support.Logger
import time.TimeUtil
import yo.activity.YoActivityInputException
import yo.lib.mp.model.location.LocationId

class ActivityInputParser {

  @JvmField
  var locationId: String? = null
  /**
   * Set for file-scheme Uris, for content Uris ending in .yla, or for content the ContentUriParser
   * reports openable or importable; parseIntent never resets it first, and any non-null value
   * makes isLaunch false.
   */
  private var fileUri: Uri? = null
  private val context: Context
  @JvmField
  var date: Long = 0
  @JvmField
  var time: Long = 0
  @JvmField
  var isLaunch: Boolean = false

  init {
    this.context = ContextHolder.getInstance().context
  }

  @Throws(YoActivityInputException::class)
  fun parseIntent(intent: Intent) {
    var parsedJson: JSONObject? = null
    val action = intent.action
    val intentUri = intent.dataString
    locationId = intent.getStringExtra("locationId")
    // An extra id must start with "#" or "gn:"; for example "gn:2643743" passes, while "2643743"
    // throws IllegalStateException before anything else is parsed.
    if (locationId != null && !(locationId!!.startsWith("#") || locationId!!.startsWith("gn:"))) throw IllegalStateException("gn missing, id=" + locationId!!)

    // The literal data string "error" is skipped just like missing data.
    if (Intent.ACTION_VIEW == action && intentUri != null && intentUri != "error") {
      if (locationId == null) {
        try {
          // JSON is tried first; a JSONException means the data is a plain Uri string, so
          // parsedJson stays null and the file and content branch below runs.
          parsedJson = JSONObject(intentUri)
          locationId = parsedJson.parseStringOrNull("geoname_id")
          // A geoname id without the "gn:" prefix goes through LocationId.normalizeIdOrNull, whose
          // result may be null.
          if (locationId != null && !locationId!!.startsWith("gn:")) {
            locationId = LocationId.normalizeIdOrNull(locationId!!)
          }
        }
        catch (e: JSONException) {
          parsedJson = null
        }

        if (locationId == null && intentUri.indexOf("http://") != -1) {
          val uri = Uri.parse(intentUri)
          if (WEATHER_URL_PATTERN.matcher(intentUri).matches()) {
            locationId = uri.getQueryParameter("location_id")
            if (locationId != null && !locationId!!.startsWith("gn:")) throw IllegalStateException("gn missing, id=" + locationId!!)
          }
        }
      }
      // This also runs when the id came from the extra, because parsedJson is then never assigned.
      if (parsedJson == null) {
        var normalizedIntentUri: String? = intentUri
        if (intentUri.indexOf("http://") == 0 || intentUri.indexOf("https://") == 0 || FileUtils.isFilePath(intentUri)) {
          normalizedIntentUri = null
        }

        if (normalizedIntentUri != null) {
          Logger.infoFormat("YoActivityInput", "parse: view %s", normalizedIntentUri)
          // Throws IllegalStateException if the intent has a data string but no parsed data Uri.
          val uri = checkNotNull(intent.data)
          val scheme = uri.scheme
          if (scheme != null && scheme.startsWith("file")) {
            fileUri = uri
          }
          if (scheme != null && scheme.startsWith("content")) {
            val uriString = uri.toString()
            val info = ContentUriParser.parse(uriString)
            val lastPathSegment = uri.lastPathSegment
            // A .yla last segment is accepted without looking at the parser result; an
            // unrecognized content Uri clears fileUri and throws, and a recognized one that is
            // neither openable nor importable leaves fileUri unchanged.
            if (lastPathSegment != null && lastPathSegment.endsWith(".yla")) {
              fileUri = uri
            }
            else if (info == null) {
              fileUri = null
              throw YoActivityInputException("Can not open uri")
            }
            else if (info.isOpenable || info.isImportable) {
              fileUri = uri
            }
          }
        }
      }
    }
    // Each matching category tracks its own event; only on this path is an id equal to the
    // resolved home id rewritten to "#home".
    if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
      if (intent.hasCategory("rain_notification")) {
        Analytics.trackEvent("morning_rain_notification_app_opened", null)
      }
      if (intent.hasCategory("temperature_leap_notification")) {
        Analytics.trackEvent("temperature_leap_notification_app_opened", null)
      }
      if (locationId != null) {
        val homeLocationId = YoApp.getInstance().model.locationManager.resolveHomeId()
        if (locationId == homeLocationId) {
          locationId = "#home"
        }
      }
    }
    date = TimeUtil.parseDate(intent.getStringExtra("date"))
    time = TimeUtil.parseTime(intent.getStringExtra("time"))
    // A plain launch needs no action or ACTION_MAIN, no id or "#home", unset date and time, no
    // file Uri and no "origin" extra; a launch that carries an "origin" extra is therefore never a
    // plain launch.
    isLaunch = ((action == null || Intent.ACTION_MAIN == action) && (locationId == null || "#home" == locationId) && TimeUtil.isUnset(time) && TimeUtil.isUnset(date) && fileUri == null && intent.getStringExtra("origin") == null)
  }

  companion object {

    /**
     * Matches the whole string case-insensitively: an http URL whose path starts with /weather
     * right after the host. https URLs do not match.
     */
    private val WEATHER_URL_PATTERN = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
  }
}
