package de.velvetec.music.ui.viewholder

import android.view.View
import android.view.ViewGroup
import color.palette.core.ColorGenerator
import color.palette.core.ColorPackage
import de.velvetec.music.model.ArtworkSource
import de.velvetec.music.util.ThemeUtils
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.launchOnMain

/**
 * A clickable media row or tile that takes its colours from the item's artwork: the touch target is
 * tinted with the primary colour and the subclass applies the rest.
 */
abstract class BaseMediaViewHolder<VH, T : ArtworkSource>(layoutRes: Int, parent: ViewGroup,
        onClickListener: (VH, View, T) -> Unit, onLongClickListener: ((VH, View, T) -> Boolean)?)
    : ClickableViewHolder<VH, T>(layoutRes, parent, onClickListener, onLongClickListener) {

    /** The view that is tinted and takes the touches. */
    abstract fun getTouchTarget(): View

    /** Clears the shown item before the holder is reused. */
    abstract fun clearContent()

    /**
     * Runs on the IO pool through awaitWithContext, off the main thread, so it must not touch
     * views.
     */
    protected abstract fun createColors(item: T): ColorGenerator

    /**
     * Called on the main thread, and only while the holder still shows the item the colours were
     * made for.
     */
    protected abstract fun applyColors(colors: ColorPackage)

    override fun bind(item: T, position: Int) {
        super.bind(item, position)
        getTouchTarget().setOnClickListener(this)
        getTouchTarget().setOnLongClickListener(this)

        // Bit 0x10 is set in both themes; night gives 0x12 and day gives 0x13.
        val mode = (if (ThemeUtils.isNightMode(itemView.context)) 0x02 else 0x03) or 0x10
        launchOnMain {
            val colors = awaitWithContext { createColors(item).createPackage(mode) }
            // A recycled holder may show another item by now.
            if (getItem() == item) {
                getTouchTarget().setBackgroundColor(colors.primaryColor)
                applyColors(colors)
            }
        }
    }
}
