// Stand-in for the engine's waving flag effect: a display object showing its texture at a size.
package rs.lib.mp.gl.effect

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpTexture

class Flag(val texture: MpTexture) : DisplayObject() {
    var width = 0
        private set
    var height = 0
        private set
    var ratio = 1f
        private set

    fun setFlagSize(w: Int, h: Int) {
        width = w
        height = h
    }

    fun setPixelRatio(value: Float) {
        ratio = value
    }
}
