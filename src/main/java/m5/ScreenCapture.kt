package m5

import android.graphics.Bitmap
import yo.lib.gl.Renderer

object ScreenCapture {
    /** The given area of the last frame drawn. */
    fun capture(x: Int, y: Int, w: Int, h: Int): Bitmap {
        val frame = checkNotNull(Renderer.lastFrame) { "No frame drawn" }
        // Start offset of row y, column x in the row-major frame, with the frame width as the row
        // stride.
        return Bitmap.createBitmap(frame.pixels, y * frame.width + x, frame.width, w, h, Bitmap.Config.ARGB_8888)
    }
}
