/*
 * Shows the album library as a grid whose first rows are headers: a strip of favorite albums when
 * there are any, then an "All" header, or only an empty-state row when there are no albums.
 * onViewCreated builds the grid layout manager, the spacing decoration and the outer adapter.
 * onActivityCreated, which the fragment lifecycle runs afterwards, observes the album and favorite
 * lists and diffs each change into the matching adapter. The favorites strip is a nested
 * RecyclerView fed by a second adapter. The outer adapter works out from both lists how many
 * header rows exist and shifts album positions by that count.
 */
package de.velvetec.music.ui.fragment.library

import android.arch.lifecycle.Observer
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.util.DiffUtil
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import de.velvetec.music.R
import de.velvetec.music.media.Album
import de.velvetec.music.ui.activity.FavoritesDetailActivity
import de.velvetec.music.ui.viewholder.AlbumViewHolders
import de.velvetec.music.ui.viewholder.SectionViewHolders
import de.velvetec.music.ui.viewholder.EmptyStateViewHolder
import de.velvetec.music.util.ThemeUtils
import de.velvetec.music.util.DimensionUtilsKt.dpToPx
import de.velvetec.music.util2.AdapterUpdateCallback
import de.velvetec.music.util2.ItemDiffCallback
import de.velvetec.music.view.decoration.ItemDecorations
import de.velvetec.music.ui.viewholder.ImageViewHolders.AlbumCardHolder

class AlbumsFragment : BaseLibraryFragment() {
    override val layoutResId = R.layout.fragment_library_child

    /**
     * Both adapters and the layout manager are set in onViewCreated, before the observers
     * registered in onActivityCreated first use them.
     */
    private lateinit var adapter: AlbumsAdapter
    private lateinit var favoritesAdapter: FavoritesAdapter
    private lateinit var itemDecoration: ItemDecorations.SpacingItemDecoration
    private lateinit var layoutManager: GridLayoutManager

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        styleMusic.libraryModel.albums.observe(this, Observer<List<Album>> {
            // Saving the layout manager state here and restoring it after the update keeps the
            // scroll position from jumping when rows change above it.
            val state = layoutManager.onSaveInstanceState()

            // A null list counts as empty, so getItemCount reports the single empty-state row.
            val newItems = it ?: emptyList()
            val result = DiffUtil.calculateDiff(ItemDiffCallback(adapter.items,
                    newItems))

            adapter.items = newItems

            // Diff positions are album indexes, but album i sits at adapter row i + headerCount,
            // so the header count is passed along with the adapter.
            result.dispatchUpdatesTo(AdapterUpdateCallback(adapter, adapter.headerCount))

            layoutManager.onRestoreInstanceState(state)
        })

        styleMusic.libraryModel.albumSummaries.observe(this, Observer<List<Album>> {
            // Only a few favorites fit in one strip: 3 in portrait, otherwise 4.
            val newItems = (it ?: emptyList()).take(if (ThemeUtils.isPortraitFragment(this@AlbumsFragment)) 3 else 4)
            val result = DiffUtil.calculateDiff(ItemDiffCallback(favoritesAdapter.items,
                    newItems))
            // showsFavorites is brought up to the rows shown so far: a second list before the next layout inserts no second row
            adapter.itemCount

            favoritesAdapter.items = newItems

            result.dispatchUpdatesTo(favoritesAdapter)

            // showsFavorites still holds the value from before this update, so these branches fire
            // only when the favorites section appears or disappears, and adapter row 0 is inserted
            // or removed to match.
            if (newItems.isNotEmpty()
                    && !adapter.showsFavorites) {
                // The favorites strip takes row 0 and pushes the "All" header down to row 1.
                adapter.notifyItemInserted(0)

                // Keep the newly inserted favorites section in view when already at the top
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    scrollToPosition(0, true)
                }
            } else if (newItems.isEmpty()
                    && adapter.showsFavorites) {
                adapter.notifyItemRemoved(0)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view as RecyclerView

        // Three columns in portrait and four otherwise, the same counts used for the favorites
        // strip.
        val spanCount = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 4

        adapter = AlbumsAdapter()

        layoutManager = GridLayoutManager(activity, spanCount).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // For example, in portrait with favorites, rows 0 and 1 take all 3 spans and
                    // each album takes 1. Without favorites, only row 0 (the header or the empty
                    // state) is full width.
                    return if (position == 0 || (position == 1 && adapter.showsFavorites)) {
                        this@apply.spanCount
                    } else {
                        1
                    }
                }
            }
        }

        favoritesAdapter = FavoritesAdapter()

        // The header count starts at 1, and the showsFavorites setter then keeps it in step with
        // the adapter.
        itemDecoration = ItemDecorations.SpacingItemDecoration(activity, spanCount, includeTop = true, headerCount = 1)

        recyclerView.apply {
            adapter = this@AlbumsFragment.adapter
            layoutManager = this@AlbumsFragment.layoutManager
            addItemDecoration(itemDecoration)
        }
    }

    private inner class AlbumsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<Album> = emptyList()

        var showsFavorites: Boolean = false
            private set(value) {
                field = value

                // The decoration must skip as many header rows as the adapter shows: 2 with the
                // favorites strip and 1 without.
                itemDecoration.headerCount = if (value) 2 else 1
            }

        val headerCount
            get() = if (showsFavorites) 2 else 1

        init {
            // Stable ids come from getItemId and let RecyclerView match rows across diff updates.
            setHasStableIds(true)
        }

        /**
         * getItemCount also sets showsFavorites, and with it the decoration's header count, so
         * headerCount and getItemId are only current after RecyclerView has asked for the count.
         */
        override fun getItemCount(): Int =
                when {
                    // With no albums, only the empty-state row exists whatever the favorites hold,
                    // and showsFavorites keeps its previous value.
                    items.isEmpty() -> 1
                    favoritesAdapter.items.isNotEmpty() -> {
                        showsFavorites = true
                        // The rows are the favorites strip, the "All" header, and then one row per
                        // album.
                        items.size + 2
                    }
                    else -> {
                        showsFavorites = false
                        items.size + 1
                    }
                }

        /**
         * The view types are 0 for an album, 1 for the favorites strip, 2 for the "All" header and
         * 3 for the empty state. Row 1 is the header when favorites exist and otherwise the first
         * album.
         */
        override fun getItemViewType(position: Int): Int = when (position) {
            0 -> when {
                items.isEmpty() -> 3
                favoritesAdapter.items.isNotEmpty() -> 1
                else -> 2
            }
            1 -> if (favoritesAdapter.items.isEmpty()) 0 else 2
            else -> 0
        }

        override fun getItemId(position: Int): Long = when {
            // position >= headerCount means an album row. For example, with headerCount 2,
            // position 2 maps to items[0]. With headerCount 1, position 1 also maps to items[0].
            position + 1 > headerCount -> items[position - headerCount].id
            headerCount == 2 && position == 0 -> -2 // ID for the "Favorites" list section on top
            else -> -1 // ID for the "All" header or the empty state
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            return when (viewType) {
                0 -> AlbumViewHolders.AlbumNormalViewHolder(parent, { _, _, item ->
                    item.attachContext(activity)
                }, null)
                1 -> {
                    // This gives 3 columns in portrait and 4 otherwise, matching how many
                    // favorites the summaries observer keeps.
                    val spanCount = 4 - if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 1 else 0

                    // The strip height is the 8 dp margin plus one column's share of the screen
                    // width after padding. For example, with margin 24 px, padding 48 px and width
                    // 1080 px, it is round(24 + 1032 / 3) = 368.
                    val sectionHeight = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Math.round(dpToPx(this@AlbumsFragment, 8) + (resources.displayMetrics.widthPixels.toFloat() - dpToPx(this@AlbumsFragment, 16)) / 3.0f)
                    } else {
                        Math.round(dpToPx(this@AlbumsFragment, 8) + (resources.displayMetrics.widthPixels.toFloat() - dpToPx(this@AlbumsFragment, 20)) / 4.0f)
                    }

                    SectionViewHolders.ListSectionViewHolder(parent, GridLayoutManager(activity,
                            spanCount), ItemDecorations.SpacingItemDecoration(activity, spanCount, includeTop = true), sectionHeight)
                }
                2 -> SectionViewHolders.HeaderSectionViewHolder(parent)
                3 -> EmptyStateViewHolder(parent, R.drawable.empty_state_no_music, R.string.no_music)
                else -> null
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
            if (holder is AlbumViewHolders.AlbumNormalViewHolder) {
                // Recycled album cells drop their content so a reused holder does not keep the
                // previous album's data.
                holder.clearContent()
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            if (holder is SectionViewHolders.ListSectionViewHolder) {
                // The nested list is fed by favoritesAdapter, and its "more" button opens
                // FavoritesDetailActivity with a transition starting from this section holder.
                holder.bindSectionWithButton(favoritesAdapter, R.string.favorites, R.string.more) { sectionHolder, _ ->
                    FavoritesDetailActivity.startWithTransition(activity, sectionHolder, 2L)
                }
            } else if (holder is SectionViewHolders.HeaderSectionViewHolder) {
                holder.setTitle(R.string.all)
            } else if (holder is AlbumViewHolders.AlbumNormalViewHolder) {
                val item = items[position - headerCount]

                // The album id gives each cell a distinct transition name for shared-element
                // transitions.
                ViewCompat.setTransitionName(holder.itemView, item.id.toString())

                holder.bind(item, position - headerCount)
            }
        }
    }

    /**
     * Feeds the nested favorites strip. The summaries observer replaces its items and dispatches
     * diffs to it directly, with no header offset.
     */
    private inner class FavoritesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<Album> = emptyList()

        init {
            setHasStableIds(true)
        }

        override fun getItemCount() = items.size

        /**
         * The album id serves as the stable id, as it does for album rows in the outer adapter.
         */
        override fun getItemId(position: Int) = items[position].id

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                AlbumCardHolder<Album>(parent, { _, _, item -> item.attachContext(activity) })

        /**
         * Recycled cards unload their image so a reused holder does not keep showing the previous
         * album's artwork.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
            (holder as AlbumCardHolder<Album>?)?.unloadImage()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            (holder as AlbumCardHolder<Album>?)?.bind(items[position], position)
        }
    }
}
