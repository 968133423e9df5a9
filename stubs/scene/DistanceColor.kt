// Stand-in for the engine's scene colouring: the haze of distance and the deltas of a landscape context change.
package scene

import rs.lib.mp.color.ColorTransform
import yo.lib.mp.gl.landscape.core.LandscapeContext

class LandscapeContextDelta(val all: Boolean = false, val light: Boolean = false, val weather: Boolean = false)

object DistanceColor {
    /** Farther things take more of the sky's colour, which darkens with the light; all dims at night. */
    fun computeTransform(context: LandscapeContext, ct: FloatArray, distance: Float) {
        val light = context.light
        var sky = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val c = (0x1a2238 shr shift and 0xff) * (1 - light) + (0xd0dcea shr shift and 0xff) * light
            sky = sky or (c.toInt() shl shift)
        }
        ColorTransform.setTint(ct, sky, distance / (distance + 1000f))
        for (i in 0..2) ct[i] *= 0.3f + 0.7f * light
    }
}
