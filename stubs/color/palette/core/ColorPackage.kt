// Stand-in for the colour-extraction library's colour package, color.palette.core.ColorPackage; no
// registry serves it. Written from the app's callers.
package color.palette.core

import android.graphics.Color
import android.support.v4.graphics.ColorUtils

/**
 * A primary and an accent colour, with text colours that read on the primary: dark text on a light
 * primary, light text on a dark one.
 */
class ColorPackage(val primaryColor: Int, val accent: Int) {
    val textPrimary: Int
    val textSecondary: Int

    init {
        // Above this luminance black text has more contrast than white (the two are equal at ~0.18).
        val lightPrimary = ColorUtils.calculateLuminance(primaryColor) > 0.179
        textPrimary = if (lightPrimary) 0xDE000000.toInt() else Color.WHITE
        textSecondary = if (lightPrimary) 0x8A000000.toInt() else 0xB3FFFFFF.toInt()
    }
}
