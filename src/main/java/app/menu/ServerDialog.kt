/*
 * Shows a single-choice dialog for the server root domain: an Auto entry, a main domain, and a
 * mirror domain only for users the license manager flags. Selecting an entry saves it through
 * GeneralSettings and closes the dialog.
 */
package app.menu

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import locale.Localization
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

object ServerDialog {
    fun showServerPicker(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(Localization.get("Server"));

        val domains = arrayListOf(Localization.get("Auto"), "main-server.example")
        if (YoModel.licenseManager.isRussianNotCisUser) {
            domains.add("mirror-server.example")
        }
        // With no saved domain, or one missing from the list, indexOf gives -1, so Auto is
        // preselected.
        var checkedItem = domains.indexOf(GeneralSettings.getUserRootDomain())
        if (checkedItem == -1) {
            checkedItem = 0
        }
        builder.setSingleChoiceItems(domains.toTypedArray(), checkedItem) { di: DialogInterface, i: Int ->
            var domain: String? = domains[i]
            // the first entry means automatic choice
            if (i == 0) {
                domain = null
            }
            GeneralSettings.setUserRootDomain(domain)
            di.dismiss()
        }
        val serverDialog = builder.create()
        serverDialog.show()
    }
}
