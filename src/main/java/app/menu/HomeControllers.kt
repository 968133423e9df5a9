/*
 * Small helpers the home screen hands out: one opens the store page, two start landscape screens,
 * and one assigns a landscape to the current location. For a URL not yet in the landscape info
 * collection, the opener first downloads its manifest and registers a LandscapeInfo built from it,
 * and only then assigns it. Assigning tells the renderer and refreshes the home text.
 */
package app.menu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import platform.Activities
import rs.lib.mp.json.JsonDownloadTask
import support.Logger
import yo.activity.LandscapeActivity
import yo.activity.LandscapeListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

class RateHelper {
    /** Opens the app's page in its store. */
    fun rate() = Activities.openUrl(YoModel.store.pageUrl)
}

class LandscapeController(private val activity: Activity) {
    fun open() = activity.startActivity(Intent(activity, LandscapeActivity::class.java))
}

class LandscapesController(private val activity: Activity) {
    fun show(extras: Bundle) = activity.startActivity(Intent(activity, LandscapeListActivity::class.java).putExtras(extras))
}

/** Sets the landscape of the home screen's location; one opened by URL gets its manifest from the landscape server first. */
class LandscapeOpener(private val home: HomeFragment) {
    fun openUrl(url: String) {
        if (LandscapeInfoCollection.get(url) != null) return open(url)
        // Anything from '#' on is dropped before "/manifest.json" is appended, so "a/b#c" asks for
        // "a/b/manifest.json".
        val task = JsonDownloadTask(url.substringBefore('#') + "/manifest.json", false)
        task.setOnFinishCallbackFun {
            // On a failed download only an error is logged; nothing is registered or opened.
            val json = task.getJsonObject() ?: return@setOnFinishCallbackFun Logger.error("landscape manifest of $url not loaded: ${task.error}")
            val info = LandscapeInfo(url)
            info.manifest = LandscapeManifest(json)
            LandscapeInfoCollection.put(info)
            open(url)
        }
        task.start()
    }

    fun openPackage(id: String, source: String?) {
        Logger.info("LandscapeOpener", "openPackage $id, source=$source")
        open(id)
    }

    private fun open(landscapeId: String) {
        val controller = home.controller
        // The landscape is stored per location id, so it applies to whichever location the home
        // screen has selected.
        YoModel.landscapeManager.setLandscapeIdForLocationId(controller.getModel().getLocation().id, landscapeId)
        controller.renderer.onLandscapeChange()
        home.showHome()
    }
}
