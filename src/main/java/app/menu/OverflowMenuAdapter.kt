/*
 * Turns a list of SurpriseMenuItems into rows for an adapter view. Kind 1 rows are disabled
 * separators from their own layout. Every other row is filled from the item's icon, emoji, label,
 * weight and colours.
 */
package app.menu

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import yo.app.R

/** Rows of the overflow and surprise menus: icon, emoji and label, the item's colours; kind 1 is a separator. */
class OverflowMenuAdapter(context: Context, private val items: List<SurpriseMenuItem>) : BaseAdapter() {
    private val inflater = LayoutInflater.from(context)

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = items[position].itemId.toLong()

    /**
     * Two view types keep separator rows and item rows in separate recycling pools.
     */
    override fun getViewTypeCount() = 2

    override fun getItemViewType(position: Int) = if (items[position].kind == 1) 1 else 0

    override fun areAllItemsEnabled() = false

    override fun isEnabled(position: Int) = items[position].kind != 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        // Separators are inflated fresh each time, and convertView is not reused for them.
        if (item.kind == 1) return inflater.inflate(R.layout.overflow_menu_separator, parent, false)
        // A recycled view is reused only if it has a label, meaning it is an item row and not a
        // separator.
        val view = convertView?.takeIf { it.findViewById<View>(R.id.label) != null }
            ?: inflater.inflate(R.layout.overflow_menu_item, parent, false)
        val icon = view.findViewById<ImageView>(R.id.icon)
        // An iconRes of -1 means no icon; visibility is set on every bind because rows are
        // recycled.
        icon.visibility = if (item.iconRes == -1) View.GONE else View.VISIBLE
        if (item.iconRes != -1) icon.setImageResource(item.iconRes)
        val emoji = view.findViewById<TextView>(R.id.emoji)
        emoji.visibility = if (item.emoji == null) View.GONE else View.VISIBLE
        emoji.text = item.emoji
        val label = view.findViewById<TextView>(R.id.label)
        label.text = item.label
        label.setTypeface(null, if (item.highlighted) Typeface.BOLD else Typeface.NORMAL)
        // Colours are ARGB values held in a Long; toInt keeps the low 32 bits, so 0xff212121
        // becomes a negative Int with full alpha.
        label.setTextColor((item.textColor ?: TEXT_COLOR).toInt())
        // A missing background colour gives 0, which is fully transparent.
        view.setBackgroundColor((item.backgroundColor ?: 0L).toInt())
        return view
    }

    private companion object {
        const val TEXT_COLOR = 0xff212121L
    }
}
