/*
 * Fills and shows the surprise chooser for the selected location, then starts whichever surprise
 * the user taps. open rebuilds the item list on every call. Landscape-declared entries come first,
 * then fixed ids 1, 2 and 3 (3 only when the host reports cloudy weather), then promotional ids 11
 * and 12 for free, non-trial licenses. The dialog and adapter are made once and share the items
 * list, so later calls refill that list and show the dialog again. A tap maps position to item id,
 * and onItemSelected either starts an external link or posts scene work to the host's thread
 * controller.
 */
package app.menu

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.app.AlertDialog
import android.widget.Toast
import core.Analytics
import core.Features
import locale.Localization as Translator
import rs.lib.mp.thread.ThreadController
import support.EventCategory
import support.Logger
import surprise.FootballSurprise
import yo.app.R
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.util.Locale

class SurpriseMenu(private val host: OverflowMenuController) {

    /**
     * The adapter holds this same list, so clearing and refilling it in open changes what the
     * reused dialog shows.
     */
    private val items = ArrayList<SurpriseMenuItem>()
    /**
     * Maps manifest item ids to the landscape's own surprise ids; it is cleared and refilled only
     * in the manifest branch of open.
     */
    private val itemIds = mutableMapOf<Int, String>()
    private var dialog: AlertDialog? = null
    private var adapter: OverflowMenuAdapter? = null


    val threadController: ThreadController
        get() = hostController.threadController

    val hostController: HomeContext
        get() = host.getFragment().controller

    fun open() {
        this.items.clear()

        // Both checks throw IllegalStateException when there is no selected location or no
        // landscape info for it.
        val selectedId = checkNotNull(YoModel.locationManager.selectedId)
        val info = checkNotNull(LandscapeInfoCollection.get(YoModel.landscapeManager.resolveLandscapeIdForLocationId(selectedId)))

        if (info.hasManifest) {
            val manifest = info.manifest
            val surpriseMenu = manifest.surpriseMenuUi
            this.itemIds.clear()
            // surprises declared by the landscape get ids from 100 up
            var itemId = 100
            // With three manifest children the ids are 100, 101 and 102, so they never collide
            // with the fixed ids 1 to 12.
            surpriseMenu?.children?.forEach { child ->
                this.itemIds[itemId] = child.id
                this.items.add(SurpriseMenuItem(itemId, -1, Translator.translate(child.label)).apply {
                    this.emoji = child.emoji
                })
                itemId++
            }

        }

        this.items.add(SurpriseMenuItem(1, -1, Translator.translate("Football")).apply {
            emoji = "⚽"
        })
        this.items.add(SurpriseMenuItem(2, -1, Translator.translate("Fiesta")).apply {
            emoji = "\uD83C\uDF88"
        })
        if (host.isCloudy()) {
            this.items.add(SurpriseMenuItem(3, -1, Translator.translate("Amelie")).apply {
                emoji = "☁"
            })
        }


        val licenseManager = YoModel.licenseManager
        // Promotional entries need a free, non-trial license and a store and feature setup that
        // allow ads and cross-promotion; the first title depends on the normalized language code.
        if (licenseManager.isFree && !licenseManager.isTrial) {
            if (YoModel.store != Store.HUAWEI && !Features.hideAds && !Features.hideCrossPromo) {
                var language = checkNotNull(Translator.getLanguage())
                language = Translator.normalizeLanguage(language)
                var title =
                    if ("ru" == language.lowercase(Locale.getDefault())) "Фрост Орб" else "Frost Orb"
                title += " - " + Translator.translate("Ad")
                this.items.add(SurpriseMenuItem(11, -1, title).apply {
                    emoji = "\uD83C\uDF84"
                })
                // The second promotional entry also needs a remote config flag, and it is
                // highlighted with a drawable icon instead of an emoji.
                if (YoModel.remoteConfig.getBoolean("fillwords_show_menu_item")) {
                    var title = "Игра в слова"
                    title += " - " + Translator.translate("Ad")
                    this.items.add(SurpriseMenuItem(12, -1, title).apply {
                        iconRes = R.drawable.fillwords_72x72
                        highlighted = true
                    })
                }
            }
        }

        // The dialog is created only once; later opens just notify the adapter, whose backing list
        // was already refilled above.
        if (dialog == null) {
            adapter = OverflowMenuAdapter(host.mainActivity, items)
            dialog = SurpriseDialog.showSurpriseDialog(host.mainActivity, adapter!!) { position ->
                val item = this.items[position]
                val itemId = item.itemId
                Analytics.trackEvent(EventCategory.CATEGORY_ACTION, hashMapOf("name" to "menu_surprise"))
                onItemSelected(itemId)
            }
        }
        else {
            adapter!!.notifyDataSetChanged()
        }
        dialog!!.show()
    }

    private fun onItemSelected(id:Int) {
        // Fixed ids start their own actions; ids with no case here, including manifest ids, fall
        // through to the landscape lookup below.
        when (id) {
            1 -> openFootball()
            2 -> openFiesta()
            3 -> openAmelie()
            11 -> openPlayStore()
            12 -> openAppMetricaLink()
        }
        // Only ids recorded in itemIds have a landscape surprise; for example, id 101 shows the
        // second manifest child's surprise through threadController.
        val landscapeId = itemIds[id]
        if (landscapeId != null) threadController.post {
            // The posted block may run after the host is torn down, so the disposed check guards
            // access to the scene.
            if (!threadController.isDisposed) {
                hostController.renderer.scene.landscape.showSurprise(landscapeId)
            }
        }
    }

    /**
     * Opens the link in whatever activity handles ACTION_VIEW; a missing handler shows a
     * translated error toast, any other failure is logged, and the tap is tracked in every case.
     */
    private fun openAppMetricaLink() {
        val context = hostController.activity
        val uri = "https://redirect.appmetrica.yandex.com/serve/TRACKING_LINK_ID"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        try {
            context.startActivity(intent)
        }
        catch (e: ActivityNotFoundException) {
            Toast.makeText(context, Translator.translate("Error"), Toast.LENGTH_SHORT).show()
        }
        catch (e: Exception) {
            Logger.error(e)
        }
        Analytics.trackEvent(EventCategory.CATEGORY_ACTION, hashMapOf("name" to "fillwords_menu_item_tap"));
    }

    /**
     * Same launch and error handling as openAppMetricaLink, but no analytics event is tracked.
     */
    private fun openPlayStore() {
        val context = hostController.activity
        val uri = "https://play.google.com/store/apps/details?id=APP_PACKAGE_ID"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        try {
            context.startActivity(intent)
        }
        catch (e: ActivityNotFoundException) {
            Toast.makeText(context, Translator.translate("Error"), Toast.LENGTH_SHORT).show()
        }
        catch (e: Exception) {
            Logger.error(e)
        }
    }

    private fun openFootball() {
        threadController.post {
            if (!threadController.isDisposed) {
                val controller = hostController.surpriseController
                // Football starts only when no surprise is running; otherwise the tap does
                // nothing.
                if (controller.currentSurprise == null) {
                    controller.startSurprise(FootballSurprise(hostController))
                }
            }
        }
    }

    /**
     * Fiesta and Amelie pass fixed landscape surprise ids, with the same disposed check as
     * manifest surprises.
     */
    private fun openFiesta() {
        threadController.post {
            if (!threadController.isDisposed) {
                hostController.renderer.scene.landscape.showSurprise("fiesta")
            }
        }
    }

    private fun openAmelie() {
        threadController.post {
            if (!threadController.isDisposed) {
                hostController.renderer.scene.landscape.showSurprise("amelie")
            }
        }
    }

}
