// Stand-in for the colour-extraction library the app calls as color.palette.core.ColorGenerator and
// ColorPackage; no registry serves it. Written from the app's callers over palette-v7's Palette, with
// only the members they call.
package color.palette.core

import android.graphics.Bitmap
import android.graphics.Color
import android.support.v7.graphics.Palette
import android.support.v7.graphics.Target

/**
 * The colours of one bitmap. Made by [Builder.build]; a null bitmap (no artwork) gives a generator
 * that answers with the app-wide [defaultPackage].
 */
class ColorGenerator private constructor(private val palette: Palette?) {

    /**
     * The colour package for the bitmap. The low bits of [mode] choose the primary colour's range:
     * 2 a light colour (dark text reads on it), 3 a dark one (light text reads on it). The accent comes
     * from the opposite range so it shows on the primary; the higher bits the callers add (0x10, 0x30)
     * do not change that. With no swatch at all it is [defaultPackage].
     */
    fun createPackage(mode: Int): ColorPackage {
        val palette = palette ?: return defaultPackage()
        val light = (mode and 0x0F) == 2
        val primary = palette.firstSwatch(if (light) LIGHT_RANGE else DARK_RANGE)
                ?: palette.vibrantSwatch
                ?: palette.dominantSwatch
                ?: return defaultPackage()
        val accent = palette.firstSwatch((if (light) DARK_RANGE else LIGHT_RANGE) + Target.VIBRANT, except = primary)
        // No other swatch: black or white, whichever Palette finds readable on the primary.
        return ColorPackage(primary.rgb, accent?.rgb ?: (primary.titleTextColor or OPAQUE))
    }

    /** The colour covering most of the bitmap, or the default package's primary colour. */
    val dominantColor: Int
        get() = palette?.dominantSwatch?.rgb ?: defaultPackage().primaryColor

    private fun Palette.firstSwatch(targets: List<Target>, except: Palette.Swatch? = null): Palette.Swatch? =
            targets.asSequence().mapNotNull { getSwatchForTarget(it) }.firstOrNull { it != except }

    class Builder internal constructor() {
        /** Runs the palette extraction at once: call it off the main thread. */
        fun build(bitmap: Bitmap?): ColorGenerator =
                ColorGenerator(bitmap?.let { Palette.from(it).generate() })
    }

    companion object {
        @JvmField
        val instance = Builder()

        /** The package used when there is no bitmap or no swatch; the application sets it at start. */
        var defaultPackage: () -> ColorPackage = { ColorPackage(Color.DKGRAY, Color.WHITE) }

        private const val OPAQUE = 0xFF000000.toInt()
        private val LIGHT_RANGE = listOf(Target.LIGHT_VIBRANT, Target.LIGHT_MUTED)
        private val DARK_RANGE = listOf(Target.DARK_VIBRANT, Target.DARK_MUTED)
    }
}
