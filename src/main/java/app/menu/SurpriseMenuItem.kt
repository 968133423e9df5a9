/*
 * Holds one row of the surprise menu: id, kind, icon or emoji, label, optional colors and timing
 * values, and an extra string read through Java-style accessors. Kind 1 marks a separator made by
 * createSeparator, and the three-argument constructor gives kind 0.
 */
package app.menu

class SurpriseMenuItem {
    /**
     * Both times start at -1 and change only through their setters.
     */
    private var endTime: Long = -1
    private var startTime: Long = -1
    @JvmField
    var highlighted: Boolean = false
    @JvmField
    var itemId: Int = 0
    @JvmField
    var kind: Int = 0
    @JvmField
    var enabled: Boolean = false
    @JvmField
    var iconRes = 0
    @JvmField
    var emoji: String? = null
    private var extra: String? = null
    @JvmField
    var label: String? = null
    @JvmField
    var subtitle: String? = null
    @JvmField
    var backgroundColor: Long? = null
    @JvmField
    var textColor: Long? = null

    fun setBackgroundColor(color: Long) { backgroundColor = color }

    fun setTextColor(color: Long) { textColor = color }

    /**
     * SurpriseMenu passes -1 as iconRes here and sets an emoji or a drawable afterwards.
     */
    constructor(itemId: Int, iconRes: Int, title: String) : this(itemId, 0, iconRes, title)

    constructor(itemId: Int, kind: Int, iconRes: Int, title: String?) {
        this.itemId = itemId
        this.kind = kind
        this.iconRes = iconRes
        this.label = title
    }

    fun getEndTime(): Long {
        return endTime
    }

    fun getStartTime(): Long {
        return startTime
    }

    fun getExtra(): String? {
        return extra
    }

    fun setEndTime(endTime: Long) {
        this.endTime = endTime
    }

    fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }

    fun setExtra(extra: String?) {
        this.extra = extra
    }

    override fun toString(): String {
        return "item id=$itemId"
    }

    companion object {
        /**
         * A separator has id 0 and icon 0, and its label is the literal text "separator".
         */
        fun createSeparator(): SurpriseMenuItem {
            val separator = SurpriseMenuItem(0, 0, "separator")
            separator.kind = 1
            return separator
        }
    }
}
