// Stand-in for the engine's pixi scene graph: display objects, containers, quads, textures and texture tasks, kept in memory.
package rs.lib.mp.pixi

import rs.lib.mp.color.ColorTransform
import rs.lib.mp.task.Task

open class DisplayObject {
    var y = 0f
    private var colorTransform: FloatArray? = null
    /** The transform the object is drawn with, set by applyColorTransform(). */
    var appliedColorTransform: FloatArray? = null
        private set

    fun requestColorTransform() = colorTransform ?: ColorTransform.create().also { colorTransform = it }

    fun applyColorTransform() {
        appliedColorTransform = colorTransform?.copyOf()
    }
}

open class Container : DisplayObject() {
    val children = ArrayList<DisplayObject>()

    fun addChild(child: DisplayObject) = children.add(child)

    fun removeChildren() = children.clear()
}

class Quad : DisplayObject() {
    var color = 0
    var width = 0f
    var height = 0f

    fun setSize(w: Float, h: Float) {
        width = w
        height = h
    }
}

class MpTexture(val width: Int, val height: Int, val pixels: IntArray)

abstract class TextureTask : Task() {
    var texture: MpTexture? = null
        protected set
}
