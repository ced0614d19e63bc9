/*
 * Shows the library's genres in a grid with one column in portrait and two otherwise, fed by an
 * observed genre list. onViewCreated builds the adapter, grid manager and spacing decoration and
 * attaches them to the RecyclerView. onActivityCreated subscribes to the list afterwards, so the
 * lateinit fields are set before any update arrives. Each update is diffed against the current
 * items and dispatched while the saved scroll state is kept. An empty list shows a single
 * empty-state row, and a genre row's shuffle button loads that genre's members off the main thread
 * before handing them to playback.
 */
package de.velvetec.music.ui.fragment.library

import android.arch.lifecycle.Observer
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.util.DiffUtil
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import de.velvetec.music.R
import de.velvetec.music.media.Genre
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.viewholder.EmptyStateViewHolder
import de.velvetec.music.ui.viewholder.GenreViewHolders
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.launchOnMain
import de.velvetec.music.util2.ItemDiffCallback
import de.velvetec.music.view.decoration.ItemDecorations

private const val layoutId = R.layout.fragment_library_child

class LibraryGridFragment : BaseLibraryFragment() {
    override val layoutResId = layoutId

    private lateinit var adapter: ItemAdapter
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var itemDecoration: ItemDecorations.SpacingItemDecoration

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        styleMusic.libraryModel.genres.observe(this, Observer { list ->
            // keep the scroll position while the new data set is dispatched
            val scrollState = layoutManager.onSaveInstanceState()
            // A null emission is treated as an empty list, which the adapter then shows as the
            // single empty-state row.
            val newList = list ?: listOf()
            // The diff must run against the old items before they are replaced, or it would
            // compare the new list with itself.
            val diff = DiffUtil.calculateDiff(ItemDiffCallback(adapter.items, newList))
            adapter.items = newList
            diff.dispatchUpdatesTo(adapter)
            layoutManager.onRestoreInstanceState(scrollState)
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Portrait gives one column and any other orientation gives two; the same span goes to the
        // layout manager and the spacing decoration so the gaps match the column count.
        val span = when {
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT -> 1
            else -> 2
        }

        adapter = ItemAdapter()
        layoutManager = GridLayoutManager(activity, span)
        itemDecoration = ItemDecorations.SpacingItemDecoration(activity, span, includeEdge = true)

        view.run {
            // The smart cast sends the next assignments to the RecyclerView's own adapter and
            // layoutManager properties, and the qualified this reads the fragment's fields of the
            // same names.
            this as RecyclerView
            adapter = this@LibraryGridFragment.adapter
            layoutManager = this@LibraryGridFragment.layoutManager
            addItemDecoration(itemDecoration)
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        init {
            // With stable ids on, getItemId must give each row its own id: the id for genres, -1
            // for the lone empty-state row.
            setHasStableIds(true)
        }

        var items = listOf<Genre>()

        // an empty data set shows a single empty-state item
        override fun getItemCount(): Int = when {
            items.isEmpty() -> 1
            else -> items.size
        }

        override fun getItemId(position: Int): Long = when {
            items.isEmpty() -> -1
            else -> items[position].id
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is GenreViewHolders.GenreNormalViewHolder) holder.clearContent()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is GenreViewHolders.GenreNormalViewHolder) {
                holder.bind(items[position], position)
            }
        }

        /**
         * Type 1 marks the empty-state row and type 0 a genre row; onCreateViewHolder maps these
         * same numbers to holders.
         */
        override fun getItemViewType(position: Int): Int = when {
            items.isEmpty() -> 1
            else -> 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            return when (viewType) {
                // A click on the shuffle view loads the genre's members inside awaitWithContext
                // and, back in launchOnMain, passes them to PlaybackController.play; a click on
                // any other view hands the activity to the genre.
                0 -> GenreViewHolders.GenreNormalViewHolder(parent, { _, view, item ->
                    when (view.id) {
                        R.id.item_shuffle -> {
                            launchOnMain {
                                val members = awaitWithContext {
                                    item.loadMembers(view.context)
                                }
                                PlaybackController.play(members, 0, 1)
                            }
                        }
                        else -> item.attachContext(activity)
                    }
                }, null)
                1 -> EmptyStateViewHolder(parent, R.drawable.empty_state_no_music, R.string.no_music)
                else -> null
            }
        }
    }
}
