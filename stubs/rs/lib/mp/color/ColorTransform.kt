// Stand-in for the engine's colour transforms: 8 floats, r g b a multipliers then r g b a offsets (0..1).
package rs.lib.mp.color

object ColorTransform {
    fun create() = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /** Mixes the colour rgb in by alpha. */
    fun setTint(ct: FloatArray, rgb: Int, alpha: Float) {
        for (i in 0..2) {
            ct[i] = 1 - alpha
            ct[i + 4] = (rgb shr (16 - 8 * i) and 0xff) / 255f * alpha
        }
        ct[3] = 1f
        ct[7] = 0f
    }

    /** out = a applied after b; out may be a or b. */
    fun concat(a: FloatArray, b: FloatArray, out: FloatArray) {
        for (i in 0..3) {
            val m = a[i] * b[i]
            out[i + 4] = a[i] * b[i + 4] + a[i + 4]
            out[i] = m
        }
    }
}
