package locale

import android.text.TextUtils
import java.util.Locale

/** The app's texts: a key is its own English text, shown as it is when no translation is loaded. */
object Localization {
    @JvmField
    val translations = HashMap<String, String>()

    val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == android.view.View.LAYOUT_DIRECTION_RTL

    /**
     * A key with no translation is shown as it is.
     */
    fun get(key: String): String = translations[key] ?: key

    fun translate(key: String) = get(key)

    /** Fills {0}, {1}... with the arguments. */
    fun format(key: String, vararg args: String): String {
        var text = get(key)
        // Each {i} is replaced everywhere, e.g. "{0} of {1}" with "2" and "5" gives "2 of 5".
        args.forEachIndexed { i, arg -> text = text.replace("{$i}", arg) }
        return text
    }

    fun getLanguage(): String? = Locale.getDefault().language

    /** "ru_RU" and "ru-RU" give "ru"; Java's old codes give the current ones. */
    fun normalizeLanguage(language: String): String {
        // The root locale keeps lowercasing independent of the device language.
        val code = language.lowercase(Locale.ROOT).substringBefore('_').substringBefore('-')
        return when (code) {
            "iw" -> "he"
            "in" -> "id"
            "ji" -> "yi"
            else -> code
        }
    }
}
