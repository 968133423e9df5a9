/*
 * Builds and shows the home screen's overflow popup, then routes taps on its rows and header
 * buttons to the fragment, its controller, analytics and dialogs. show() rebuilds the item list
 * from feature flags, remote config, store, license state, orientation and location, sizes the
 * list to its widest row and anchors the popup at a top corner. attach() must run before show() or
 * any click, since it creates the debug and surprise menu controllers and subscribes, on the
 * loading thread, to weather changes that keep the cloudy flag current. detach() removes that
 * subscription and the orientation listener added at construction, and an orientation change
 * closes an open popup.
 */
package app.menu

import android.annotation.SuppressLint
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import billing.StockPurchases
import compat.PopupCompat
import core.Analytics
import core.ErrorReporter
import core.Features
import rs.lib.mp.thread.ThreadManager as Threads
import host.YoApp
import locale.Localization
import support.Logger
import logging.PerformanceMonitor
import support.EventCategory as Tracking
import math.RandomUtil
import platform.Activities
import purchase.BuyDialogs
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController
import system.IntentHelper
import time.TimeUtil
import ui.MenuTimings
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions

@SuppressLint("RtlHardcoded")
class OverflowMenuController(private val myFragment: HomeFragment) : View.OnClickListener {
    private lateinit var myDebugMenuController: DebugMenuController
    private lateinit var mySurpriseMenuController: SurpriseMenu

    private var myPopup: PopupWindow? = null
    /**
     * Captured at construction so the configuration listener can tell a real orientation change
     * from other configuration changes.
     */
    private var myOrientation = myFragment.getMainActivity().resources.configuration.orientation
    /**
     * True only after the block posted by attach() has added the weather listener, so detach()
     * never removes a listener that was not added.
     */
    private var isListening = false
    private var myCloudy = false
    /**
     * Set by attach() and cleared by detach(); null means detached, which turns weather checks and
     * the video capture action into no-ops.
     */
    private var myLoadingTask: ThreadController? = null

    /**
     * Closes an open popup on rotation because the rows depend on orientation, such as Locations
     * appearing only in landscape on phones, and the popup's anchoring was computed for the old
     * layout.
     */
    private val myConfigurationListener = object : EventListener<ConfigurationChangeEvent> {
        override fun onEvent(event: ConfigurationChangeEvent) {
            if (myOrientation != event.configuration.orientation) {
                myOrientation = event.configuration.orientation
                if (myPopup != null) {
                    dismissPopup()
                }
            }
        }
    }

    private val myWeatherListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            onWeatherChanged()
        }
    }

    /**
     * Separate if blocks test the ids outside the else-if chain; once the action runs,
     * dismissPopup() closes the menu, while the rate branch that opens the rate screen returns
     * before reaching it.
     */
    private val myOnItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
        val item = myItems[position]
        // separators are not clickable
        if (item.kind == 1) return@OnItemClickListener

        val itemId = item.itemId
        val home = myFragment.getController()

        // Map or Radar
        if (itemId == 12) {
            Analytics.logEvent("radar_menu_action", null)
            home.getRadarController().getOnOpen().invoke()
        }

        // Store shots
        if (itemId == 14) {
            home.getStoreShotsController().start()
        }

        // Video capture
        if (itemId == 15) {
            // Runs on the loading thread; after detach() the task is null and the tap starts
            // nothing.
            myLoadingTask?.post {
                home.getVideoCaptureController().start()
            }
        }

        // Landscape
        if (itemId == 17) {
            val data = HashMap<String, String>()
            data["name"] = "menu_open_landscape"
            Analytics.logEvent(Tracking.CATEGORY_ACTION, data)
            Analytics.logEvent("landscape_menu_action", null)
            myFragment.getLandscapeController().open()
        }

        // Weather
        if (itemId == 20) {
            myFragment.openWeather()
        }

        // Locations
        if (itemId == 21) {
            myFragment.openLocations()
        }

        // Chat
        if (itemId == 22) {
            openChat()
        }

        // Settings
        if (itemId == 1) {
            myFragment.openSettings()
        }

        if (itemId == 2) {
            share()
        } else if (itemId == 4) {
            updateWeather()
        } else if (itemId == 5) {
            val data = HashMap<String, String>()
            data["name"] = "menu_open_wallpaper"
            Analytics.logEvent(Tracking.CATEGORY_ACTION, data)
            myFragment.openWallpaperSetup()
        } else if (itemId == 10) {
            val data = HashMap<String, String>()
            data["name"] = "menu_rate"
            Analytics.logEvent(Tracking.CATEGORY_ACTION, data)
            // Stored in GMT before either rate path runs, so the click time is recorded even when
            // the rate screen branch returns early.
            GeneralOptions.rateClickedGmt = TimeUtil.gmtNow()
            // With the remote flag off the rate screen opens; with it on, the fragment's rate
            // helper handles rating.
            if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                myFragment.openRate()
                return@OnItemClickListener
            } else {
                myFragment.getRateHelper().rate()
            }
        } else if (itemId == 11) {
            myFragment.openProblem()
        } else if (itemId == 16) {
            // Same remote notification as the text row built with id 16; with no URL the tap only
            // closes the menu, and with no handler for the URL a localized error toast is shown.
            val url = YoModel.remoteConfig.getString("overflow_notification_url")
            if (url != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                try {
                    mainActivity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(mainActivity, Localization.get("Error"), Toast.LENGTH_SHORT).show()
                }
            }
        } else if (itemId == 18) {
            val licenseManager = YoModel.licenseManager
            // In sale mode the sale dialog opens; otherwise the untranslated title kept in the
            // item's extra is logged, so analytics gets the same label in every language.
            if (licenseManager.isSaleMode) {
                BuyDialogs.openSale(myFragment.requireActivity(), false)
            } else {
                val data = HashMap<String, String>()
                data["label"] = item.getExtra() ?: ""
                Analytics.logEvent("menu_buy_unlimited_click", data)
                BuyDialogs.openBuy(myFragment.requireActivity(), 0)
            }
        }

        // Test
        if (itemId == 101) {
            myFragment.getTestMenu().open()
        }

        // Debug
        if (itemId == 102) {
            myDebugMenuController.open()
        }

        dismissPopup()
    }

    init {
        myFragment.getMainActivity().onConfigurationChange.add(myConfigurationListener)
    }
    val mainActivity: MainActivity
        get() = myFragment.getMainActivity()

    /**
     * Reached from row clicks, header buttons, rotation and the window's own dismiss listener, so
     * an outside tap that closes the popup also tells the fragment the menu closed.
     */
    private fun dismissPopup() {
        val popup = myPopup
        if (popup != null) {
            popup.dismiss()
        }
        myPopup = null
        myFragment.onOverflowMenuClosed()
    }

    /**
     * Written only from the main thread, via the post in onWeatherChanged().
     */
    fun isCloudy(): Boolean {
        return myCloudy
    }

    fun setCloudy(cloudy: Boolean) {
        myCloudy = cloudy
    }

    /**
     * Refilled in place by buildMenuItems() and handed to the adapter in show(), so the position
     * in a click indexes the same list the rows were drawn from.
     */
    private val myItems: ArrayList<OverflowItem> = ArrayList()

    /**
     * The order of add() calls is the on-screen order: test and debug rows, capture rows,
     * Locations, Chat, Landscape, Weather, Map or Radar, Settings, a separator, then Share,
     * Wallpaper, Rate, Problem, Buy and the remote notification row.
     */
    private fun buildMenuItems() {
        val orientation = myFragment.requireActivity().resources.configuration.orientation
        myItems.clear()

        // icon 🚀
        if (Features.isTest ||DebugOptions.isDebugMode) {
            val testItem = OverflowItem(101, -1, "Test")
            testItem.emoji = "\uD83D\uDE80"
            myItems.add(testItem)
        }
        // icon 🍞
        if (DebugOptions.isDebugMode || Features.isTest) {
            val debugItem = OverflowItem(102, -1, "Debug")
            debugItem.emoji = "\uD83C\uDF5E"
            myItems.add(debugItem)
        }


        if (Features.isCaptureEnabled) {
            // photo capture
            if (Features.isStoreShots) {
                myItems.add(OverflowItem(14, -1, Localization.get("Store shots")))
            }
            // video capture
            if (Features.isVideoCapture) {
                myItems.add(OverflowItem(15, -1, Localization.get("Video capture")))
            }
        }

        // Location on landscape screen orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && Activities.isPhone()) {
            myItems.add(
                OverflowItem(
                    21,
                    R.drawable.ic_location_city_grey_24dp,
                    Localization.get("Locations")
                )
            )
        }

        // Chat
        if (getChatUrl() != null) {
            myItems.add(OverflowItem(22, -1, Localization.get("Chat")))
        }

        if (YoModel.remoteConfig.getBoolean("show_landscape_menu_item")) {
            myItems.add(
                OverflowItem(
                    17,
                    R.drawable.ic_landscape_gray600_24dp,
                    Localization.get("Landscape")
                )
            )
        }

        // Weather
        myItems.add(
            OverflowItem(
                20,
                R.drawable.ic_cloud_queue_grey_24dp,
                Localization.get("Weather")
            )
        )
        // Map or Radar
        val info = myFragment.getLocationInfo()
        // Example: a non-US location with foreca_radar_enabled true gets the row, but keeps the
        // Map icon and label unless its country is a Foreca radar country; on the Amazon store the
        // row is never added.
        var showMap = info.isUsa
        val shouldShowForecaRadar = YoModel.remoteConfig.getBoolean("foreca_radar_enabled")
        if (shouldShowForecaRadar) {
            showMap = true
        }
        if (YoModel.store == Store.AMAZON) {
            showMap = false
        }

        var mapIcon = R.drawable.ic_map_grey600_24dp
        var mapLabel = Localization.get("Map")
        if (showMap) {
            if (info.isUsa || LocationConstants.isForecaRadarCountry(info.countryId)) {
                mapIcon = R.drawable.ic_radar_grey600_24dp
                mapLabel = Localization.get("Radar")
            }
            myItems.add(OverflowItem(12, mapIcon, mapLabel))
        }

        // Settings
        val optionsTitle = Localization.get("Options")
        // When the translation returns the key unchanged, the English label "Settings" is shown
        // instead of "Options".
        val label = if (optionsTitle == "Options") "Settings" else optionsTitle
        myItems.add(
            OverflowItem(
                1,
                R.drawable.ic_settings_vector_grey600_24dp,
                label
            )
        )

        // Separator
        myItems.add(OverflowItem.createSeparator())

        // Share
        myItems.add(
            OverflowItem(
                2,
                R.drawable.ic_share_grey600_24dp,
                Localization.get("Share")
            )
        )
        // Wallpaper
        if (YoModel.store != Store.AMAZON) {
            // The wallpaper row appears only when this app's live wallpaper is not already
            // running, the change-live-wallpaper intent resolves, and the platform allows and
            // supports wallpapers.
            val wm = WallpaperManager.getInstance(myFragment.activity)
            if (wm != null) {
                // A failure while reading the current wallpaper info is treated as no live
                // wallpaper being set.
                val wallpaperInfo = try {
                    @Suppress("DEPRECATION")
                    wm.wallpaperInfo
                } catch (throwable: Exception) {
                    null
                }

                var isYoServiceActive = false
                if (wallpaperInfo != null) {
                    // Running state is checked only when the active live wallpaper is this app's
                    // service; any other wallpaper leaves the flag false.
                    if ("yo.wallpaper.Wallpaper" == wallpaperInfo.serviceName) {
                        isYoServiceActive = YoApp.getInstance().isWallpaperRunning()
                    }
                }
                val componentName = ComponentName(myFragment.requireActivity().packageName, "yo.wallpaper.Wallpaper")
                val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName)

                val haveIntentHandler = IntentHelper.canResolve(myFragment.requireActivity(), intent)
                var doSupportLiveWallpapers = !isYoServiceActive && haveIntentHandler

                try {
                    // isSetWallpaperAllowed exists from API 24 and isWallpaperSupported from API
                    // 23, hence the version guards; any exception from these checks hides the row.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (!wm.isSetWallpaperAllowed) {
                            doSupportLiveWallpapers = false
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!wm.isWallpaperSupported) {
                            doSupportLiveWallpapers = false
                        }
                    }
                } catch (e: Exception) {
                    doSupportLiveWallpapers = false
                }
                if (doSupportLiveWallpapers) {
                    myItems.add(
                        OverflowItem(
                            5,
                            R.drawable.ic_now_wallpaper_grey600_24dp,
                            Localization.get("Set As Wallpaper")
                        )
                    )
                }
            }
        }

        // Rate
        if (!YoModel.avoidStoreLinking) {
            // Shown while a rating is still required, or while the last rate click has not
            // expired.
            if (GeneralOptions.isRateRequired || !GeneralOptions.isRateClickedExpired) {
                val rateTitle = Localization.get("Rate YoWindow")
                val rateItem = OverflowItem(10, R.drawable.ic_heart_outline_grey600_24dp, rateTitle)
                myItems.add(rateItem)
            }
        }

        // Problem
        myItems.add(
            OverflowItem(
                11,
                R.drawable.ic_ambulance,
                Localization.get("Problem?")
            )
        )

        val licenseManager = YoModel.licenseManager
        // Buy unlimited
        if (licenseManager.isFree && !licenseManager.isTrial && !licenseManager.canUnlockForPeople
                && !Features.isStoreShots
                && !Features.isVideoCapture) {
            // A random title is picked on every build; its English key is stored as the item's
            // extra and logged on click.
            val titles = arrayOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version")
            val titleIndex = RandomUtil.randomIndex(titles)
            val title = titles[titleIndex]
            val titleLocalized = Localization.get(title)
            val item = OverflowItem(18, 2, R.drawable.ic_yowindow_circle_icon, titleLocalized)
            item.setExtra(title)
            val discountPercent = YoModel.remoteConfig.discountPercent
            // Sale styling and the discount label apply only in sale mode to users who have not
            // tried the introductory subscription, for example the label becomes the formatted
            // "Sale! {0}% off" with the remote discount percent.
            if (licenseManager.isSaleMode && !StockPurchases.instance.hasUserTriedIntroductorySubscription) {
                item.label = Localization.format("Sale! {0}% off", "" + discountPercent)
                item.setBackgroundColor(0xff2fa900L)
                item.setTextColor(0xffffffffL)
                item.enabled = true
            }
            myItems.add(item)
        }
        val adText = YoModel.remoteConfig.getString("overflow_notification_text")
        if (!adText.isNullOrEmpty()) {
            // Example: text set and overflow_notification_not_ad false makes isAd true, so only
            // free users see the row; with the flag true every user sees it.
            val isAd = !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad")
            // ads are only shown to free users
            if (!isAd || licenseManager.isFree) {
                myItems.add(
                    OverflowItem(
                        16,
                        if (isAd) 2 else 0,
                        R.drawable.ic_yowindow_24,
                        Localization.get(adText)
                    )
                )
            }
        }
    }

    private fun updateWeather() {
        Logger.info("OverflowMenuController.onUpdateWeather()")
        val data = HashMap<String, String>()
        data["name"] = "menu_update_weather"
        Analytics.logEvent(Tracking.CATEGORY_ACTION, data)
        myFragment.getController().reloadWeather()
    }

    /**
     * Resolves the main location to a city id, strips its GeoNames prefix and maps three ids to
     * chat links; any other location returns null, which also keeps the Chat row out of the menu.
     */
    private fun getChatUrl(): String? {
        val id = myFragment.getController().getModel().getLocation().mainResolvedId
        // chat links for some GeoNames city ids
        val geoId = LocationId.stripGnOrNull(YoApp.getInstance().getModel().getLocationManager().resolveCityIdOrNull(id))
        if ("498817" == geoId) {
            return "https://t.me/joinchat/example-chat-1"
        }
        if ("524901" == geoId) {
            return "https://t.me/joinchat/example-chat-2"
        }
        if ("703448" == geoId) {
            return "https://t.me/joinchat/example-chat-3"
        }
        return null
    }

    /**
     * When no link resolves at tap time the problem is reported and nothing opens, instead of
     * passing null to openUrl.
     */
    private fun openChat() {
        val url = getChatUrl()
        if (url == null) {
            ErrorReporter.reportException(IllegalStateException("chat url is null"))
            return
        }
        Activities.openUrl(url)
    }

    /**
     * Returns early once detached or when the loading task is disposed; the cloudiness is computed
     * here from the moment model and handed to the main thread, where myCloudy is written.
     */
    private fun onWeatherChanged() {
        val task = myLoadingTask ?: return
        if (task.isDisposed()) return
        val controller = myFragment.getController()
        val sky = controller.getModel().getMomentModel().weather.sky
        val clouds = sky.clouds
        val conditionId = clouds.value

        // Example: "mostlyCloudy" gives true; any other clouds value, including null, gives false.
        val isCloudy = conditionId == "partlyCloudy" || conditionId == "fair" || conditionId == "mostlyCloudy"
        Threads.mainThread().post {
            setCloudy(isCloudy)
        }
    }

    fun attach() {
        val home = myFragment.getController()
        myDebugMenuController = DebugMenuController(home)
        mySurpriseMenuController = SurpriseMenu(this)
        val loadingTask = home.getThread()
        // Subscription happens on the loading thread; isListening marks that it did, so detach()
        // removes the listener only when it was added. The task is assigned before post(), so a
        // block that finds none runs after detach() and neither checks the weather nor subscribes.
        myLoadingTask = loadingTask
        loadingTask.post {
            val task = myLoadingTask
            if (task == null || task.isDisposed()) return@post
            onWeatherChanged()
            isListening = true
            home.getModel().getMomentModel().onChange.add(myWeatherListener)
        }
    }

    /**
     * Also clears myLoadingTask, so blocks already posted by attach() and later video capture taps
     * find no task and do nothing.
     */
    fun detach() {
        myFragment.getMainActivity().onConfigurationChange.remove(myConfigurationListener)
        if (isListening) {
            isListening = false
            myFragment.getController().getModel().getMomentModel().onChange.remove(myWeatherListener)
        }
        myLoadingTask = null
    }

    /**
     * Each header button closes the popup before acting, so the menu is gone when the alarm list,
     * refresh or surprise menu starts.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.alarm -> {
                dismissPopup()
                openAlarmSettings()
            }
            R.id.refresh -> {
                dismissPopup()
                updateWeather()
            }
            R.id.surprise -> {
                dismissPopup()
                mySurpriseMenuController.open()
            }
        }
    }

    fun openAlarmSettings() {
        Logger.info("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.start(mainActivity)
    }

    private fun share() {
        val data = HashMap<String, String>()
        data["name"] = "menu_share"
        Analytics.logEvent(Tracking.CATEGORY_ACTION, data)
        myFragment.share()
    }

    fun getFragment() = myFragment

    fun show() {
        Logger.info("OverflowMenuController.open()")

        buildMenuItems()

        // Only one popup is kept; a second call logs and returns while the first is open.
        if (myPopup != null) {
            Logger.warn("Popup menu is already open")
            return
        }

        PerformanceMonitor.getInstance().getTracker().start()
        val inflater = myFragment.layoutInflater
        val view = inflater.inflate(R.layout.overflow_menu_layout, null)
        view.findViewById<View>(R.id.refresh).setOnClickListener(this)
        view.findViewById<View>(R.id.alarm).setOnClickListener(this)
        view.findViewById<View>(R.id.surprise).setOnClickListener(this)
        val listView = view.findViewById<ListView>(R.id.overflow_menu_list)
        val itemAdapter = OverflowMenuAdapter(mainActivity, myItems)
        listView.adapter = itemAdapter
        listView.setOnItemClickListener(myOnItemClickListener)

        // The list is widened by 5% over the widest measured row, for example 400 px becomes 420
        // px.
        val size = measureMaxWidth(myFragment.requireActivity(), itemAdapter)
        listView.layoutParams.width = (size * 1.05f).toInt()

        val popup = PopupWindow(myFragment.activity)
        popup.setContentView(view)
        // These fixed sizes are superseded by the WRAP_CONTENT layout mode set below, which is
        // what the window manager receives.
        popup.setWidth(500)
        popup.setHeight(500)
        popup.isFocusable = true
        val drawable = myFragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect)
        popup.setBackgroundDrawable(drawable)
        // Focusable and outside-touchable together let a tap outside close the popup, which fires
        // the dismiss listener and so dismissPopup().
        popup.isOutsideTouchable = true
        PopupCompat.setElevation(popup, 8f)
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        popup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                dismissPopup()
            }
        })
        val parentView = myFragment.requireActivity().findViewById<View>(R.id.main_content)
        // Offset is 4 scaled by the renderer's DPI scale, for example a scale of 2.5 gives 10 px
        // from the top and side.
        val offset = (4 * myFragment.getController().getGlView().getRenderer().getUiManager().getDpiScale()).toInt()
        popup.setAnimationStyle(R.style.PopupAnimation)
        try {
            // In right-to-left layouts the popup goes to the top-left corner instead of the
            // top-right.
            val gravity = if (Localization.isRtl) Gravity.LEFT else Gravity.RIGHT
            popup.showAtLocation(parentView, Gravity.TOP or gravity, offset, offset)
            // Assigned only after a successful showAtLocation, so a failed show leaves myPopup
            // null and a later show() can try again.
            myPopup = popup
        } catch (t: Exception) {
            Logger.error(t)
        }

        MenuTimings.overflowOpen.finish()
    }

    companion object {

        /**
         * Returns the widest unconstrained measured width over all adapter rows, or 0 for an empty
         * adapter.
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            var maxWidth = 0
            var view: View? = null
            val fakeParent = FrameLayout(context)
            for (i in 0 until adapter.count) {
                // The previous row view goes back in as the convert view so the adapter can rebind
                // rather than inflate each row; the FrameLayout is only a parent for inflation and
                // is never attached.
                view = adapter.getView(i, view, fakeParent)
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val width = view.measuredWidth
                if (width > maxWidth) {
                    maxWidth = width
                }
            }
            return maxWidth
        }
    }

}
