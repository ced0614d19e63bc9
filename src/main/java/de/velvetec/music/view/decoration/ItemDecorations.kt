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
            // Only the first cell gets left spacing. Every cell gets it on the right, so each gap,
            // both ends included, is one spacing wide.
            if (parent.getChildAdapterPosition(view) == 0) outRect.left = spacing
            outRect.right = spacing
        }
    }

    /**
     * Equal spacing between the cells of a grid. [includeEdge] adds it around the outer cells too,
     * [includeTop] above the first row; the first [headerCount] items (full-width headers) get none.
     */
    class SpacingItemDecoration @JvmOverloads constructor(context: Context, private val spanCount: Int,
                                                          spacing: Int = DimensionUtilsKt.dpToPx(context, 4),
                                                          private val includeEdge: Boolean = false,
                                                          var headerCount: Int = 0,
                                                          private val includeTop: Boolean = false)
        : RecyclerView.ItemDecoration() {

        private val spacing = spacing

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view) - headerCount
            // Header rows and views with no adapter position (-1) get no offset.
            if (position < 0) return
            // spanCount must be positive.
            val column = position % spanCount
            if (includeEdge) {
                // The right of column c and the left of column c+1 are (c+1)*s/n and s-(c+1)*s/n,
                // which sum to s even after integer rounding. With spacing 12 over 3 columns: left
                // 12, 8, 4 and right 4, 8, 12.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                // Only the first row gets a top; every row gets a bottom, so rows are one spacing
                // apart.
                if (position < spanCount) outRect.top = spacing
            } else {
                // Outer edges get nothing. With spacing 12 over 3 columns: left 0, 4, 8 and right
                // 8, 4, 0, so each inner gap is 12.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (includeTop && position < spanCount) outRect.top = spacing
            }
            outRect.bottom = spacing
        }
    }

    /**
     * Spacing in the two-row horizontal grids. The big cell fills the first column unless
     * [bigCellLater] puts it at position 2, after two small cells.
     */
    class GridSpacingDecoration @JvmOverloads constructor(context: Context, private val bigCellLater: Boolean = false,
                                                          private val spacing: Int = DimensionUtilsKt.dpToPx(context, 8))
        : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // With bigCellLater, positions 0 and 1 are the two small cells stacked in the first
            // column.
            val firstColumn = if (bigCellLater) position < 2 else position == 0
            // Half spacing on each side makes the gap between neighbours one full spacing, and the
            // first column gets a full left. With 8 px, the first column's left is 8 and every
            // other cell's is 4.
            outRect.set(if (firstColumn) spacing else spacing / 2, spacing / 2, spacing / 2, spacing / 2)
        }
    }
}
