package de.velvetec.music.ui.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import de.velvetec.music.R
import de.velvetec.music.util.DimensionUtilsKt.dpToPx

/**
 * This [RecyclerView.ViewHolder] is used for RecyclerView-in-RecyclerView usages.
 *
 * The `height` can either be passed manually (in pixels).
 * If not, it defaults to 192dp.
 */
class HorizontalListHolder @JvmOverloads constructor(parent: ViewGroup, layoutManager: RecyclerView.LayoutManager, itemDecoration: RecyclerView.ItemDecoration, height: Int = dpToPx(parent, 192)) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_nested_recycler_view, parent, false)) {

    /**
     * Layout manager and decoration are set once per holder, so decorations don't stack when the
     * holder is reused. Height is in pixels.
     */
    init {
        getRecyclerView().layoutManager = layoutManager
        getRecyclerView().addItemDecoration(itemDecoration)
        getRecyclerView().layoutParams.height = height
    }

    /**
     * The root of item_nested_recycler_view must itself be a RecyclerView.
     */
    fun getRecyclerView(): RecyclerView = itemView as RecyclerView

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        getRecyclerView().adapter = adapter
    }

}
