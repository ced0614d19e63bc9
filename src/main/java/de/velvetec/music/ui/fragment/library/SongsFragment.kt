/*
 * Shows the library's songs in one RecyclerView, with an optional favorites grid above them. Two
 * observers on the library model feed two adapters. Song changes are diffed and dispatched to
 * SongsAdapter, shifted down by its header rows. Summary changes are cut to a few favorites,
 * diffed into FavoritesAdapter (nested inside the outer list's first row), and row 0 of the outer
 * list is inserted or removed. SongsAdapter reads favoritesAdapter.items to choose its rows, and
 * onViewCreated must create both adapters and the layout manager before the observers added in
 * onActivityCreated run.
 */
package de.velvetec.music.ui.fragment.library

import android.arch.lifecycle.Observer
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.util.DiffUtil
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import de.velvetec.music.R
import de.velvetec.music.media.Song
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.activity.AudioActivity
import de.velvetec.music.ui.activity.FavoritesDetailActivity
import de.velvetec.music.ui.viewholder.EmptyStateViewHolder
import de.velvetec.music.ui.viewholder.SectionViewHolders.HeaderSectionViewHolder
import de.velvetec.music.ui.viewholder.SectionViewHolders.ListSectionViewHolder
import de.velvetec.music.ui.viewholder.SongViewHolders.SongFavoriteViewHolder
import de.velvetec.music.ui.viewholder.SongViewHolders.SongNormalViewHolder
import de.velvetec.music.util.ThemeUtils
import de.velvetec.music.util.DimensionUtilsKt.fragmentDpToPx
import de.velvetec.music.util2.AdapterUpdateCallback
import de.velvetec.music.util2.ItemDiffCallback
import de.velvetec.music.util2.ItemMenuHelper
import de.velvetec.music.view.decoration.ItemDecorations.SpacingItemDecoration

class SongsFragment : BaseLibraryFragment() {

    override val layoutResId = R.layout.fragment_library_child

    private lateinit var adapter: SongsAdapter
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * SongsAdapter reads this in getItemCount and getItemViewType, so it has to be set before the
     * first layout pass.
     */
    private lateinit var favoritesAdapter: FavoritesAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout's root view is cast directly; the cast fails if that root is not a
        // RecyclerView.
        val recyclerView = view as RecyclerView
        adapter = SongsAdapter()
        layoutManager = LinearLayoutManager(context)
        favoritesAdapter = FavoritesAdapter()

        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        styleMusic.libraryModel.songs.observe(this, Observer { songs ->
            val state = layoutManager.onSaveInstanceState()
            val dataSet = songs ?: emptyList()
            // The diff compares the old list still held by the adapter, so it has to run before
            // items is replaced.
            val result = DiffUtil.calculateDiff(ItemDiffCallback(adapter.items, dataSet))
            val wasEmpty = adapter.items.isEmpty()

            adapter.items = dataSet
            // The callback shifts each diff position by the header rows. With favorites shown,
            // headerCount is 2, so song 0 is row 2.
            result.dispatchUpdatesTo(AdapterUpdateCallback(
                    adapter,
                    adapter.headerCount
            ))
            // The empty state stands alone: leaving or entering it changes the header rows too.
            if (wasEmpty != dataSet.isEmpty()) adapter.notifyDataSetChanged()
            layoutManager.onRestoreInstanceState(state)
        })

        // Portrait keeps 4 favorites and other cases keep 6. For example, 10 summaries in portrait
        // give 4 items, which fill two rows of the 2-column grid.
        styleMusic.libraryModel.songSummaries.observe(this, Observer<List<Song>> { songs ->
            val favorites = (songs ?: emptyList()).take(
                    if (ThemeUtils.isPortraitFragment(this)) 4 else 6
            )
            val result = DiffUtil.calculateDiff(ItemDiffCallback(
                    favoritesAdapter.items,
                    favorites
            ))

            favoritesAdapter.items = favorites
            // The nested list has no header rows, so updates go to it without an offset.
            result.dispatchUpdatesTo(favoritesAdapter)

            // showsFavorites still reflects the last count, so comparing it with the new
            // favorites tells whether row 0 has to be inserted or removed. The following notify
            // call makes the adapter recount, which updates the flag.
            // Without songs only the empty state shows, whatever the favorites.
            if (!favorites.isEmpty() && !adapter.showsFavorites && adapter.items.isNotEmpty()) {
                adapter.notifyItemInserted(0)
                // Only when row 0 is the first visible row is position 0 requested, so the new
                // favorites row can come into view instead of sitting above it.
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    scrollToPosition(0, true)
                }
            } else if (favorites.isEmpty() && adapter.showsFavorites && adapter.items.isNotEmpty()) {
                adapter.notifyItemRemoved(0)
            }
        })
    }

    private inner class SongsAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * With stable ids, the header rows need fixed ids of their own; getItemId gives -2 to the
         * favorites row and -1 to the other header or empty row.
         */
        init { setHasStableIds(true) }

        var items = emptyList<Song>()
        var showsFavorites = false
            private set

        /**
         * This is the number of rows before the first song: the "all" header alone, or the
         * favorites row plus that header. It depends on showsFavorites, which is set in
         * getItemCount.
         */
        val headerCount: Int
            get() = if (showsFavorites) 2 else 1

        /**
         * Besides counting rows, this getter sets showsFavorites, so the header flag is only
         * current after RecyclerView has asked for the count. With favorites and 10 songs the
         * count is 12: favorites section, "all" header, then the songs.
         */
        override fun getItemCount() =
                when {
                    items.isEmpty() -> {
                        1
                    }
                    favoritesAdapter.items.isNotEmpty() -> {
                        showsFavorites = true
                        items.size + 2
                    }
                    else -> {
                        showsFavorites = false
                        items.size + 1
                    }
                }

        /**
         * A position below headerCount is a header row. With headerCount 2, position 0 gives -2,
         * position 1 gives -1, and position 2 gives the id of items[0].
         */
        override fun getItemId(position: Int) =
                if (position + 1 <= headerCount) {
                    if (headerCount == 2 && position == 0) -2L
                    else -1L
                } else {
                    items[position - headerCount].id
                }

        // View types: 0 = song, 1 = favorites section, 2 = "all" header, 3 = empty state
        override fun getItemViewType(position: Int) =
                when (position) {
                    // Without favorites, position 0 is the "all" header, and position 1 is the
                    // first song.
                    0 -> if (items.isEmpty()) 3 else if (favoritesAdapter.items.isNotEmpty()) 1 else 2
                    1 -> if (favoritesAdapter.items.isEmpty()) 0 else 2
                    else -> 0
                }

        /**
         * Only song rows are unbound when recycled; section and empty-state rows keep their
         * content.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
            when (holder) {
                is SongNormalViewHolder -> holder.unbind()
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            when (holder) {
                is ListSectionViewHolder -> {
                    // The favorites row hosts favoritesAdapter, and its button starts
                    // FavoritesDetailActivity with a transition from this section's holder.
                    holder.bindSectionWithButton(favoritesAdapter,
                            R.string.favorites,
                            R.string.more,
                            { sectionHolder, _ ->
                                FavoritesDetailActivity
                                        .startWithTransition(activity, sectionHolder, 1L)
                            }
                    )
                }
                is HeaderSectionViewHolder -> {
                    // The shuffle button hands the whole song list to PlaybackController, starting
                    // at index 0.
                    holder.bindHeader(R.string.all,
                            R.string.shuffle,
                            { _, _ ->
                                PlaybackController.play(items, 0, 1)
                            }
                    )
                }
                is SongNormalViewHolder -> {
                    // Removing the header rows from the position gives the song index. The
                    // transition name is the song id, so it stays with the song when rows move.
                    val item = items[position - headerCount]
                    ViewCompat.setTransitionName(holder.itemView, "${item.id}")
                    holder.bind(item, position - headerCount)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? =
                when (viewType) {
                    1 -> {
                        // The grid and its spacing both use 2 columns in portrait and 3 otherwise,
                        // and 148 dp is converted to pixels for this fragment.
                        ListSectionViewHolder(parent,
                                GridLayoutManager(
                                        activity,
                                        if (resources.configuration.orientation == ORIENTATION_PORTRAIT) 2
                                        else 3
                                ),
                                SpacingItemDecoration(
                                        activity,
                                        if (resources.configuration.orientation == ORIENTATION_PORTRAIT) 2
                                        else 3,
                                        includeEdge = true
                                ),
                                fragmentDpToPx(this@SongsFragment, 148)
                        )
                    }
                    2 -> HeaderSectionViewHolder(parent)
                    0 -> SongNormalViewHolder(parent, { holder, view, item ->
                        when (view) {
                            holder.itemView -> {
                                // adapterPosition is read at click time, so it reflects later
                                // inserts. With headerCount 2, a tap on row 5 plays song 3.
                                PlaybackController.play(items, holder.adapterPosition - headerCount)
                            }
                            holder.menu -> {
                                // The item menu needs the host activity to be an AudioActivity;
                                // the cast fails otherwise.
                                ItemMenuHelper.show(
                                        view,
                                        item,
                                        activity as AudioActivity,
                                        true
                                )
                            }
                        }
                    }, null)
                    // This type is returned only for position 0 when there are no songs, so it is
                    // the only row.
                    3 -> {
                        EmptyStateViewHolder(parent,
                                R.drawable.empty_state_no_music,
                                R.string.no_music
                        )
                    }
                    else -> null
                }

    }

    /**
     * Backs the nested favorites grid with a flat list of songs; each row's id is the song id.
     */
    private inner class FavoritesAdapter: RecyclerView.Adapter<SongFavoriteViewHolder>() {

        init { setHasStableIds(true) }

        var items = emptyList<Song>()

        override fun getItemCount() = items.size

        override fun getItemId(position: Int) = items[position].id

        override fun onViewRecycled(holder: SongFavoriteViewHolder?) {
            // Clears the favorite holder's content when its row is recycled.
            holder?.clearContent()
        }

        override fun onBindViewHolder(holder: SongFavoriteViewHolder?, position: Int) {
            holder?.bind(items[position], position)
            // In this list the transition name is the row position, while SongsAdapter uses the
            // song id.
            ViewCompat.setTransitionName(holder!!.itemView, "$position")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongFavoriteViewHolder {
            // A tap plays the favorites list, not the full song list, starting at the tapped
            // position.
            return SongFavoriteViewHolder(parent, { holder, _, _ ->
                PlaybackController.play(items, holder.adapterPosition)
            }, null)
        }
    }
}
