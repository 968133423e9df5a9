package yo.lib.mp.model

import billing.StockPurchases
import yo.lib.mp.model.options.GeneralSettings

/** The user's licence, read from the store's purchases and the remote config. */
class LicenseManager {
    val isFree: Boolean
        get() = !StockPurchases.instance.isPaid

    val isTrial: Boolean
        get() = isFree && StockPurchases.instance.isTrialRunning

    val isSaleMode: Boolean
        get() = YoModel.remoteConfig.getBoolean("sale_mode")

    val canUnlockForPeople: Boolean
        get() = YoModel.remoteConfig.getBoolean("unlock_for_people")

    /** A user whose home is in Russia, not elsewhere in the CIS. */
    val isRussianNotCisUser: Boolean
        get() = GeneralSettings.lastHomeCountryCode == "ru"
}
