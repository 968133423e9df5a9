/*
 * Builds an AlertDialog, without showing it, that lists the given adapter's rows under the
 * translated title "Surprises". Tapping a row dismisses the dialog and then passes the tapped
 * position to the callback.
 */
package app.menu

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import locale.Localization as Translator
import yo.app.R

object SurpriseDialog {
  @JvmStatic
  fun showSurpriseDialog(activity: Activity, adapter: OverflowMenuAdapter, callback: (Int) -> Unit): AlertDialog {
    val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // The layout is inflated with a null parent because the dialog, not an existing view
    // hierarchy, hosts it.
    val view = inflater.inflate(R.layout.surprise_list_layout, null)
    val list = view.findViewById<ListView>(R.id.list)
    list.adapter = adapter


    val builder = AlertDialog.Builder(activity)
    builder.setTitle(Translator.translate("Surprises"))
    builder.setView(view)
    val dialog = builder.create()
    // The listener is attached after create() because it needs the dialog to dismiss it; position
    // indexes the adapter's rows.
    list.onItemClickListener = object : AdapterView.OnItemClickListener {
      override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        dialog.dismiss()
        callback(position)
      }
    }

    return dialog
  }
}
