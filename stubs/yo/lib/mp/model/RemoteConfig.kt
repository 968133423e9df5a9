// Stand-in for the remote-config service: it answers the values set on it, false, null or 0 otherwise.
package yo.lib.mp.model

class RemoteConfig {
    @JvmField
    val values = HashMap<String, Any>()

    fun getBoolean(key: String) = values[key] as? Boolean ?: false

    fun getString(key: String) = values[key] as? String

    val discountPercent: Int
        get() = values["discount_percent"] as? Int ?: 0
}
