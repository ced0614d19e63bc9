/*
 * Shows the library's playlists in a grid with one column in portrait and two otherwise, and shows
 * a single placeholder row when there are no playlists. onViewCreated builds the adapter, grid
 * layout manager and spacing decoration. onActivityCreated then observes the playlist list and
 * applies each change as a diff, so those lateinit fields must already be set. Row taps load a
 * playlist's members and start playback, and a long press offers deletion.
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
import com.afollestad.materialdialogs.MaterialDialog
import de.velvetec.music.R
import de.velvetec.music.database.MetadataStore
import de.velvetec.music.media.Playlist
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.viewholder.EmptyStateViewHolder
import de.velvetec.music.ui.viewholder.PlaylistViewHolders
import de.velvetec.music.util.PlayCountUpdater
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.launchOnMain
import de.velvetec.music.util.launchInBackground
import de.velvetec.music.util2.ItemDiffCallback
import de.velvetec.music.util2.PlaylistManager
import de.velvetec.music.view.decoration.ItemDecorations

class PlaylistsFragment : BaseLibraryFragment() {

    private lateinit var adapter: PlaylistAdapter
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var itemDecoration: ItemDecorations.SpacingItemDecoration
    override val layoutResId: Int = R.layout.fragment_library_child

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        styleMusic.libraryModel.playlists.observe(this, Observer {
            // Saving the scroll state before the diff and restoring it afterwards keeps the list
            // from jumping when rows are inserted or removed.
            val state = layoutManager.onSaveInstanceState()
            // A null list is treated as empty, which switches the adapter to its placeholder row.
            val new = it ?: emptyList()
            // The diff must be computed against the old items before they are replaced; otherwise
            // it would compare the new list with itself and dispatch no changes.
            val diff = DiffUtil.calculateDiff(ItemDiffCallback(adapter.items, new))
            adapter.items = new
            diff.dispatchUpdatesTo(adapter)
            layoutManager.onRestoreInstanceState(state)
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view as RecyclerView

        val orientation = resources.configuration.orientation
        // For example, portrait gives 1 span and landscape gives 2; the decoration below is built
        // with the same count so spacing matches the columns.
        val spanCount = if (orientation == Configuration.ORIENTATION_PORTRAIT) 1 else 2

        adapter = PlaylistAdapter()
        layoutManager = GridLayoutManager(activity, spanCount)
        itemDecoration = ItemDecorations.SpacingItemDecoration(activity, spanCount, includeEdge = true)

        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(itemDecoration)
    }

    private inner class PlaylistAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * When empty, the adapter shows one placeholder row instead of playlist rows.
         */
        var items: List<Playlist> = emptyList()

        init {
            // Item ids come from getItemId, which uses the playlist id.
            setHasStableIds(true)
        }

        /**
         * With 0 playlists the count is 1 (the placeholder); with 5 playlists it is 5.
         */
        override fun getItemCount(): Int = if (items.isEmpty()) 1 else items.size

        /**
         * View type 1 is the placeholder and 0 is a playlist row; onCreateViewHolder switches on
         * the same values.
         */
        override fun getItemViewType(position: Int): Int = if (items.isEmpty()) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? = when (viewType) {
            0 -> PlaylistViewHolders.NormalPlaylistViewHolder(parent, { _, view, item ->
                when (view.id) {
                    R.id.item_play -> launchOnMain {
                        // Members are loaded through awaitWithContext before the play count is
                        // updated and playback starts. The shuffle branch below differs only in
                        // the third argument to play.
                        val data = awaitWithContext(block = { item.loadMembers(view.context) })
                        PlayCountUpdater.updatePlayCountAsync(item, activity)
                        PlaybackController.play(data, 0, 0)
                    }
                    R.id.item_shuffle -> launchOnMain {
                        val data = awaitWithContext(block = { item.loadMembers(view.context) })
                        PlayCountUpdater.updatePlayCountAsync(item, activity)
                        PlaybackController.play(data, 0, 1)
                    }
                    else -> {
                        // A tap anywhere else on the row passes the activity to the playlist.
                        item.attachContext(activity)
                    }
                }
            }, { _, _, item ->
                MaterialDialog.Builder(activity)
                        .title(R.string.delete_playlist)
                        .content(R.string.delete_playlist_description)
                        .positiveText(R.string.delete)
                        .onPositive { _, _ ->
                            launchInBackground {
                                // Stored metadata, keyed by the id and the lowercased simple class
                                // name, is removed before the playlist itself, in the background.
                                MetadataStore.INSTANCE.deleteMetadata(activity, item.id, Playlist::class.java.simpleName.toLowerCase())
                                PlaylistManager.instance.deletePlaylist(activity, item.id)
                            }
                        }
                        .negativeText(R.string.cancel)
                        .show()
                // The long-press handler returns true once the dialog is shown, whichever button
                // is chosen later.
                true
            })
            1 -> EmptyStateViewHolder(parent, R.drawable.empty_state_playlists, R.string.no_playlists)
            else -> null
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
            if (holder is PlaylistViewHolders.NormalPlaylistViewHolder) {
                // Only playlist rows hold content to clear; the placeholder has none.
                holder.clearContent()
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            if (holder is PlaylistViewHolders.NormalPlaylistViewHolder) {
                // The placeholder is never bound, so items[position] is only read when the list is
                // not empty.
                holder.bind(items[position], position)
            }
        }

        /**
         * The placeholder has no playlist, so it gets NO_POSITION as its id.
         */
        override fun getItemId(position: Int): Long = if (items.isEmpty()) RecyclerView.NO_POSITION.toLong() else items[position].id
    }
}
