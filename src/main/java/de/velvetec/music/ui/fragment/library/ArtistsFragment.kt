/*
 * Shows the library's artists in one RecyclerView grid, headed by an optional favorites row and an
 * "all" header, or by a single empty-state row when there are no artists. Two LiveData observers
 * feed it: the full artist list reaches ArtistsAdapter through a DiffUtil diff offset by the
 * header rows, and the first three or four summaries reach FavoritesAdapter, which the favorites
 * section holder shows inside row 0. ArtistsAdapter's getItemCount keeps showsFavorites and the
 * spacing decoration's header count in step. Positions, ids, view types and span sizes all follow
 * from those header rows. onViewCreated builds the adapters and layout manager, and it runs before
 * onActivityCreated registers the observers that use them.
 */
package de.velvetec.music.ui.fragment.library

import android.arch.lifecycle.Observer
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.util.DiffUtil
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.view.View
import android.view.ViewGroup
import de.velvetec.music.R
import de.velvetec.music.media.Artist
import de.velvetec.music.ui.activity.FavoritesDetailActivity
import de.velvetec.music.ui.viewholder.ArtistViewHolders
import de.velvetec.music.ui.viewholder.EmptyStateViewHolder
import de.velvetec.music.ui.viewholder.SectionViewHolders
import de.velvetec.music.ui.viewholder.ImageViewHolders.AlbumCardHolder
import de.velvetec.music.util.ThemeUtils
import de.velvetec.music.util.DimensionUtilsKt.dpToPx
import de.velvetec.music.util2.AdapterUpdateCallback
import de.velvetec.music.util2.ItemDiffCallback
import de.velvetec.music.view.decoration.ItemDecorations

class ArtistsFragment : BaseLibraryFragment() {

    override val layoutResId: Int = R.layout.fragment_library_child

    private lateinit var adapter: ArtistsAdapter

    private lateinit var layoutManager: GridLayoutManager

    private lateinit var favoritesAdapter: FavoritesAdapter

    /**
     * Shared with ArtistsAdapter, which changes its header count whenever the favorites row
     * appears or disappears.
     */
    private lateinit var itemDecoration: ItemDecorations.SpacingItemDecoration

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        styleMusic.libraryModel.artists
                .observe(this, Observer {
                    // The scroll state is saved before the update and restored after it, so the
                    // grid keeps its place while the diff is dispatched.
                    val layoutManagerState = layoutManager.onSaveInstanceState()
                    // A null list counts as empty, which leaves only the empty-state row.
                    val artists = it.orEmpty()
                    // The diff compares the old items with the new ones, so it must run before
                    // adapter.items is replaced.
                    val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(adapter.items, artists))

                    adapter.items = artists

                    // The header count is passed on because diff positions count from the first
                    // artist, while adapter positions also count the one or two header rows.
                    diffResult.dispatchUpdatesTo(AdapterUpdateCallback(adapter, adapter.getHeaderCount()))

                    layoutManager.onRestoreInstanceState(layoutManagerState)
                })
        styleMusic.libraryModel.artistSummaries
                .observe(this, Observer<List<Artist>> {
                    // Keeps 3 favorites in portrait and 4 otherwise, the same numbers the grids
                    // use as span counts.
                    val artists = it.orEmpty().take(
                            if (ThemeUtils.isPortraitFragment(this)) {
                                3
                            } else {
                                4
                            })
                    val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(favoritesAdapter.items, artists))
                    // showsFavorites is brought up to the rows shown so far: a second list before the next layout inserts no second row
                    adapter.itemCount

                    favoritesAdapter.items = artists

                    diffResult.dispatchUpdatesTo(favoritesAdapter)

                    // The favorites section occupies position 0 only while it has items
                    if (artists.isNotEmpty() && !adapter.showsFavorites) {
                        // Because showsFavorites is still false, the row count grows by exactly
                        // one here; the next getItemCount then sets showsFavorites to true.
                        adapter.notifyItemInserted(0)
                        // Only when the top row was already visible does the list return to
                        // position 0, so the new row comes into view.
                        if (layoutManager.findFirstVisibleItemPosition() == 0) {
                            scrollToPosition(0, true)
                        }
                    } else if (artists.isEmpty() && adapter.showsFavorites) {
                        // Dropping position 0 removes the favorites row, and the "all" header
                        // moves up to position 0.
                        adapter.notifyItemRemoved(0)
                    }
                })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view as RecyclerView

        // 3 columns in portrait, 4 otherwise; the same value goes to the spacing decoration.
        val spanCount = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 4

        adapter = ArtistsAdapter()
        layoutManager = GridLayoutManager(activity, spanCount).also {
            // Header rows span the full width, artist items take a single cell
            it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // With favorites shown, positions 0 and 1 each fill a whole row and position 2 is
                // the first artist cell. Without favorites only position 0 spans, and that
                // includes the empty-state row.
                override fun getSpanSize(position: Int) =
                        if (position == 0 || (position == 1 && adapter.showsFavorites))
                            it.spanCount
                        else 1
            }
        }
        favoritesAdapter = FavoritesAdapter()
        itemDecoration = ItemDecorations.SpacingItemDecoration(activity, spanCount, 0, true, 1)

        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(itemDecoration)
    }

    /**
     * Rows are either favorites section, header, artists or header, artists, or else one
     * empty-state row; artist i sits at position i plus getHeaderCount().
     */
    private inner class ArtistsAdapter : RecyclerView.Adapter<ViewHolder>() {
        var items = listOf<Artist>()

        /**
         * Only getItemCount changes this, so it reflects the favorites list as of the last count
         * query.
         */
        var showsFavorites = false
            private set

        init {
            setHasStableIds(true)
        }

        private fun setShowsFavorites(shown: Boolean) {
            showsFavorites = shown
            // Keeps the decoration's header count equal to getHeaderCount().
            itemDecoration.headerCount = if (shown) 2 else 1
        }

        fun getHeaderCount() = if (showsFavorites) 2 else 1

        /**
         * Deciding the header row count has the side effect of updating showsFavorites and the
         * decoration's header count. Empty artists return 1 without touching either, so showsFavorites
         * keeps its last value while only the empty-state row is shown.
         */
        override fun getItemCount(): Int = when {
            items.isEmpty() -> 1
            favoritesAdapter.items.isNotEmpty() -> {
                setShowsFavorites(true)
                2 + items.size
            }
            else -> {
                setShowsFavorites(false)
                1 + items.size
            }
        }

        /**
         * With two header rows, position 0 gives -2, position 1 gives -1 and position 3 gives
         * items[1].id. With one header row, position 0 gives -1, and the empty-state row gets the
         * same id.
         */
        override fun getItemId(position: Int) = when {
            position + 1 <= getHeaderCount() -> when {
                (getHeaderCount() == 2 && position == 0) -> -2L
                else -> -1L
            }
            else -> items[position - getHeaderCount()].id
        }

        /**
         * Only artist holders are cleared before reuse; header holders are left as they are.
         */
        override fun onViewRecycled(holder: ViewHolder?) {
            if (holder is ArtistViewHolders.ArtistNormalViewHolder) {
                holder.clearContent()
            }
        }

        override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
            when(holder) {
                is SectionViewHolders.ListSectionViewHolder -> {
                    // Row 0 hosts the nested favorites adapter, and its button opens the favorites
                    // detail screen with a transition from this section holder.
                    holder.bindSectionWithButton(favoritesAdapter, R.string.favorites, R.string.more) { sectionHolder, _ ->
                        FavoritesDetailActivity.startWithTransition(activity, sectionHolder, 3L)
                    }
                }
                is SectionViewHolders.HeaderSectionViewHolder -> {
                    holder.setTitle(R.string.all)
                }
                is ArtistViewHolders.ArtistNormalViewHolder -> {
                    // Subtracting the header rows gives the artist index, which is also passed to
                    // bind.
                    val artist = items[position - getHeaderCount()]

                    // The artist id serves as the transition name, so names stay distinct as long
                    // as artist ids do.
                    ViewCompat.setTransitionName(holder.itemView, artist.id.toString())

                    holder.bind(artist, position - getHeaderCount())
                }
            }
        }

        /**
         * Type 0 is an artist, 1 the favorites section, 2 the "all" header and 3 the empty state.
         * With favorites, position 0 is 1 and position 1 is 2; without them, the header is at 0
         * and position 1 is already an artist. These types read favoritesAdapter.items directly
         * rather than showsFavorites.
         */
        override fun getItemViewType(position: Int) = when(position) {
            0 -> when {
                items.isEmpty() -> 3
                favoritesAdapter.items.isNotEmpty() -> 1
                else -> 2
            }
            1 -> if (favoritesAdapter.items.isEmpty()) 0 else 2
            else -> 0
        }

        /**
         * Type 1 builds its own grid manager and spacing decoration for the nested favorites list,
         * using the same 3 or 4 columns as the outer grid.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when(viewType) {
            0 -> ArtistViewHolders.ArtistNormalViewHolder(parent, { _, _, artist ->
                artist.attachContext(activity)
            }, null)
            1 -> {
                val spanCount = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 4
                val manager = GridLayoutManager(activity, spanCount)
                val decoration = ItemDecorations.SpacingItemDecoration(activity, if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 4, 0, true)
                // The height is one column width plus 8 dp, taken from the screen width less 16 dp
                // (20 dp in landscape) split into 3 (or 4) columns. For example, at 1080 px wide,
                // where 16 dp is 48 px and 8 dp is 24 px, (1080 − 48) / 3 + 24 = 368 px.
                val sectionHeight = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Math.round((resources.displayMetrics.widthPixels.toFloat() - dpToPx(this@ArtistsFragment, 16)) / 3 + dpToPx(this@ArtistsFragment, 8))
                } else {
                    Math.round((resources.displayMetrics.widthPixels.toFloat() - dpToPx(this@ArtistsFragment, 20)) / 4 + dpToPx(this@ArtistsFragment, 8))
                }

                SectionViewHolders.ListSectionViewHolder(parent, manager, decoration, sectionHeight)
            }
            2 -> SectionViewHolders.HeaderSectionViewHolder(parent)
            3 -> EmptyStateViewHolder(parent, R.drawable.empty_state_no_music, R.string.no_music)
            else -> null
        }
    }

    /**
     * Backs the nested favorites grid in row 0 with one card per summary artist, in list order.
     */
    private inner class FavoritesAdapter : RecyclerView.Adapter<ViewHolder>() {
        var items = listOf<Artist>()

        init {
            setHasStableIds(true)
        }

        override fun getItemCount() = items.size

        override fun getItemId(position: Int) = items[position].id

        /**
         * viewType is ignored: every item gets the same card holder, and its callback calls
         * attachContext(activity) on the artist it receives.
         */
        fun createCardHolder(parent: ViewGroup, viewType: Int) = AlbumCardHolder<Artist>(parent, { _, _, artist ->
            artist.attachContext(activity)
        })

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createCardHolder(parent, viewType)

        override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
            (holder as AlbumCardHolder<Artist>?)?.bind(items[position], position)
        }

        /**
         * The card's image is unloaded when the holder is recycled, before it is bound to another
         * artist.
         */
        override fun onViewRecycled(holder: ViewHolder?) {
            (holder as AlbumCardHolder<Artist>?)?.unloadImage()
        }
    }
}
