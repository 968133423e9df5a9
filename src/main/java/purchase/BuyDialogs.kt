/*
 * Shows a plain alert whose only button is Cancel, with a localized title. The sale title fills
 * {0} with the remote config's discount percent, so a discount of 30 reads "Sale! 30% off" when
 * untranslated.
 */
package purchase

import android.app.Activity
import android.app.AlertDialog
import locale.Localization
import yo.lib.mp.model.YoModel

/** The buy dialogs: the full version, or the same at the sale's discount. */
object BuyDialogs {
    fun openBuy(activity: Activity, source: Int) = show(activity, Localization.get("Get Full Version"))

    fun openSale(activity: Activity, isRepeat: Boolean) =
        show(activity, Localization.format("Sale! {0}% off", "" + YoModel.remoteConfig.discountPercent))

    private fun show(activity: Activity, title: String) = AlertDialog.Builder(activity).setTitle(title)
        .setMessage(Localization.get("No limits, no ads."))
        .setNegativeButton(Localization.get("Cancel"), null).show()
}
