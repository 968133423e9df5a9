/*
 * Keeps the app's settings in the private SharedPreferences file "yo", fetched again from
 * ContextHolder's context on each access, so that context must be set before any setting is read.
 * GeneralSettings and GeneralOptions map single properties to keys, Guide builds its keys from its
 * name, and DebugOptions holds one flag. Writes use apply, which changes the in-memory values at
 * once and saves to disk in the background.
 */
package yo.lib.mp.model.options

import android.content.Context
import android.content.SharedPreferences
import support.ContextHolder
import time.TimeUtil

internal val prefs: SharedPreferences
    get() = ContextHolder.context.getSharedPreferences("yo", Context.MODE_PRIVATE)

private fun string(key: String) = prefs.getString(key, null)

/**
 * A null value removes the key, so the getter returns null again.
 */
private fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

object GeneralSettings {
    // Reads "ru_locale" until another value is stored.
    var ruConfigFetchPolicy: String?
        get() = prefs.getString("ru_config_fetch_policy", "ru_locale")
        set(value) = putString("ru_config_fetch_policy", value)

    var ruConfigLastDownloadGmt: Long
        get() = prefs.getLong("ru_config_last_download_gmt", 0)
        set(value) = prefs.edit().putLong("ru_config_last_download_gmt", value).apply()

    var lastHomeCountryCode: String?
        get() = string("last_home_country_code")
        set(value) = putString("last_home_country_code", value)

    /** The root domain the ru config gave. */
    var serverRootDomain: String?
        get() = string("server_root_domain")
        set(value) = putString("server_root_domain", value)

    /** The root domain the user picked; null for automatic. */
    fun getUserRootDomain() = string("user_root_domain")

    fun setUserRootDomain(domain: String?) = putString("user_root_domain", domain)
}

object GeneralOptions {
    /**
     * This is 30 days. 30*24*60*60 is 2,592,000 as an Int, and the final 1000L makes the product
     * the Long 2,592,000,000, which is above the Int maximum.
     */
    private const val RATE_EXPIRY_MS = 30 * 24 * 60 * 60 * 1000L
    private val paymentIsBackSoonRuGuide = Guide("payment_is_back_soon_ru")

    var rateClickedGmt: Long
        get() = prefs.getLong("rate_clicked_gmt", 0)
        set(value) = prefs.edit().putLong("rate_clicked_gmt", value).apply()

    /** Rating is asked for until the user first taps Rate. */
    val isRateRequired: Boolean
        get() = rateClickedGmt == 0L

    /**
     * Before any tap rateClickedGmt is 0, so the difference is the whole current time and this is
     * true.
     */
    val isRateClickedExpired: Boolean
        get() = TimeUtil.currentGmtMillis() - rateClickedGmt > RATE_EXPIRY_MS

    fun getPaymentIsBackSoonRuGuide() = paymentIsBackSoonRuGuide
}

/** A guide shown a number of times, counted down, and last shown at a time. */
class Guide(private val name: String) {
    /**
     * For the guide "payment_is_back_soon_ru" the keys are "payment_is_back_soon_ru_countdown" and
     * "payment_is_back_soon_ru_timestamp", both 0 until set.
     */
    fun getCountdown() = prefs.getInt("${name}_countdown", 0)

    fun setCountdown(value: Int) = prefs.edit().putInt("${name}_countdown", value).apply()

    fun getTimestamp() = prefs.getLong("${name}_timestamp", 0)

    fun setTimestamp(value: Long) = prefs.edit().putLong("${name}_timestamp", value).apply()
}

object DebugOptions {
    var isDebugMode: Boolean
        get() = prefs.getBoolean("debug_mode", false)
        set(value) = prefs.edit().putBoolean("debug_mode", value).apply()
}
