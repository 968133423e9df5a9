package yo.wallpaper

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import host.YoApp
import yo.lib.gl.Renderer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

/** The app's live wallpaper: the home location's landscape; the app knows while it is shown. */
class Wallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = LandscapeEngine()

    /**
     * Reports its visibility to YoApp; while the engine is shown, the overflow menu drops its
     * wallpaper row.
     */
    inner class LandscapeEngine : Engine() {
        override fun onVisibilityChanged(visible: Boolean) {
            YoApp.getInstance().setWallpaperRunning(visible)
            if (visible) draw()
        }

        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) = draw()

        override fun onDestroy() {
            // Cleared here as well, so a destroyed engine never leaves the running flag set.
            YoApp.getInstance().setWallpaperRunning(false)
            super.onDestroy()
        }

        /** One frame, as the renderer draws the landscape. */
        private fun draw() {
            val holder = surfaceHolder
            // lockCanvas gives null when the surface cannot be drawn on; the frame is skipped.
            val canvas = holder.lockCanvas() ?: return
            canvas.drawColor(Renderer.landscapeColor(YoModel.landscapeManager.resolveLandscapeIdForLocationId(LocationManager.HOME)))
            holder.unlockCanvasAndPost(canvas)
        }
    }
}
