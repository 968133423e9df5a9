package app.menu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import engine.MainController
import platform.Activities
import support.Logger
import yo.activity.LandscapeActivity
import yo.activity.LandscapeListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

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

/** Sets the landscape of the home screen's location. */
class LandscapeOpener(private val controller: MainController) {
    fun openUrl(url: String) {
        if (LandscapeInfoCollection.get(url) == null) LandscapeInfoCollection.put(LandscapeInfo(url))
        open(url)
    }

    fun openPackage(id: String, source: String?) {
        Logger.info("LandscapeOpener", "openPackage $id, source=$source")
        open(id)
    }

    private fun open(landscapeId: String) {
        val location = controller.getModel().getLocation()
        YoModel.landscapeManager.setLandscapeIdForLocationId(location.id, landscapeId)
        controller.renderer.onLandscapeChange()
    }
}
