/*
 * Gathers debug actions for a HomeFragment: a small self-test, resetting a payment guide, turning
 * on debug overlays, and opening fixed landscapes or the landscape list. Each method reaches the
 * engine through the fragment's controller, which is read again on every call.
 */
package app.menu

import android.os.Bundle
import core.Features
import debug.DebugFlags
import engine.MainController
import java.util.Random
import support.Logger
import yo.host.worker.RuConfigDownloadWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class TestController(private val fragment: HomeFragment) {
    private var random = Random()

    /**
     * Only debug builds post a no-op action through the thread controller and schedule a config
     * download; the finished message is logged in all builds.
     */
    fun runTests(){
        if (Features.isDebug) {
            controller.threadController.execute(NoOpRunnable())
            runRuConfigDownload()
        }
        Logger.info("TestController", "test: finished!")
    }

    fun resetPaymentGuide() {
        GeneralOptions.getPaymentIsBackSoonRuGuide().setCountdown(0)
        GeneralOptions.getPaymentIsBackSoonRuGuide().setTimestamp(0)
    }

    fun enableDebugFlags() {
        val debug = controller.debugController
        // Only the three display flags are set on a fresh DebugFlags before it is applied.
        val flags = DebugFlags(debug)
        flags.showInfo = true
        flags.showLog = true
        flags.showStats = true
        debug.applyFlags(flags)
    }

    fun openLandscapeGuide() {
        val uri = "http://landscape." + YoModel.getRootDomain() + "/l/634" + "#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.landscapeOpener.openUrl(uri)
    }

    fun showLandscapeList() {
        val categoryUri = "http://landscape." + YoModel.getRootDomain() + "/l/2866"
        val bundle = Bundle()
        bundle.putString("extra_scroll_to_landscape", categoryUri)
        bundle.putBoolean("extra_scroll_to_middle", true)
        // Menus are closed first, and the bundle asks the list to scroll to the category URI and,
        // through the second flag, toward the middle.
        fragment.closeMenus()
        fragment.landscapesController.show(bundle)
    }

    private val controller: MainController
        get() = fragment.controller

    private fun runRuConfigDownload() {
        RuConfigDownloadWorker.scheduleDownload()
    }

    fun doNothing() {

    }

    fun openOceanLandscape() {
        fragment.landscapeOpener.openPackage("com.yowindow.ocean", null)
    }
}
