package de.velvetec.music.view.decoration

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import de.velvetec.music.util.DimensionUtilsKt

/**
 * Spacing decorations for the app's lists.
 */
class ItemDecorations {

    /**
     * Spacing between the cells of a horizontal list, with the same space before the first one.
     */
    class ItemSpacingDecoration @JvmOverloads constructor(context: Context, private val spacing: Int = DimensionUtilsKt.dpToPx(context, 8))
        : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.getChildAdapterPosition(view) == 0) outRect.left = spacing
            outRect.right = spacing
        }
    }
}
