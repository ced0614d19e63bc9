/*
 * Shows one playlist and its songs, which a view model loads from the id passed in the intent, and
 * lets the user play them, rename the playlist, pick an image for it, reorder songs by long-press
 * drag and remove them by swiping. Each new song list from the view model is diffed against the
 * adapter's current list, and the diff is dispatched back through the adapter's ListUpdateCallback
 * methods so that shifted rows get their numbers refreshed with an "index" payload. The touch
 * callback changes the local list at once and writes moves and removals through PlaylistManager.
 * It also sets isDragging, which the songs observer reads to skip store updates while a gesture
 * lasts.
 */
package de.velvetec.music.ui.activity

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.ContentUris
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v7.util.DiffUtil
import android.support.v7.util.ListUpdateCallback
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import de.velvetec.music.R
import de.velvetec.music.database.MetadataStore
import de.velvetec.music.media.Playlist
import de.velvetec.music.media.Song
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.model.PlaylistViewModel
import de.velvetec.music.ui.viewholder.SongViewHolders.SongIndexedViewHolder
import de.velvetec.music.util.ArtworkUtils
import de.velvetec.music.util.PlayCountUpdater.updatePlayCountAsync
import de.velvetec.music.util2.ItemDiffCallback
import de.velvetec.music.util2.PlaylistManager
import java.util.Collections

/**
 * Shows information about a playlist
 */
class PlaylistActivity : DetailActivity<Playlist>() {

    companion object {
        /**
         * Identifies the image-picker result in onActivityResult.
         */
        private const val REQUEST_CODE_ADD_IMAGE = 15
    }

    /**
     * Written by SwipeDragCallback and read by the songs observer in onCreate, both on the main
     * thread.
     */
    private var isDragging = false
    private lateinit var model: PlaylistViewModel

    private val playlistAdapter = PlaylistAdapter()
    private val swipeDragCallback = SwipeDragCallback()
    /**
     * Built at construction but only attached to the list in onCreate, after the base class has
     * set up recyclerView.
     */
    private val itemTouchHelper = ItemTouchHelper(swipeDragCallback)

    override fun showItem(item: Playlist) {
        super.showItem(item)

        title.text = item.name

        // A null song count is treated as 0 for both the plural choice and the number shown.
        description.text = resources.getQuantityString(R.plurals.number_of_songs, item.songCount ?: 0, item.songCount ?: 0)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.item_rename -> {
                // The input is prefilled with the current name, and the false argument keeps the
                // dialog from accepting empty input.
                MaterialDialog.Builder(this)
                        .title(R.string.rename_playlist)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input(getString(R.string.rename_playlist_description), audioObject.name, false) { _, input ->
                            PlaylistManager.instance.renamePlaylist(contentResolver, audioObject.id, input.toString())
                        }
                        .show()
            }
            R.id.item_change_image -> {
                // Asks for any image type and only for content that is stored on the device.
                val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                startActivityForResult(Intent.createChooser(intent, getString(R.string.add_image)), REQUEST_CODE_ADD_IMAGE)
            }
        }
        // Consumes every menu click, including ids not handled above.
        return true
    }

    override val menuResId: Int? = R.menu.menu_playlist

    override fun getTypeIconRes(): Int = R.drawable.opaque_ic_shuffle_black_24dp

    override fun createAdapter(): RecyclerView.Adapter<*> = playlistAdapter

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_ADD_IMAGE && resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADD_IMAGE && resultCode == Activity.RESULT_OK) {
                val uri = data?.data
                // Both a missing intent and a missing URI lead to a null path, which takes the
                // toast branch below.
                val filePath = if (data != null && uri != null) ArtworkUtils.getPathFromUri(uri, this) else null
                if (filePath != null && filePath.isNotEmpty() && filePath.isNotBlank()) {
                    // The image path is stored under the playlist id with the type key "playlist",
                    // the lowercased simple class name.
                    MetadataStore.INSTANCE.saveMetadata(this, audioObject.id, filePath, Playlist::class.java.simpleName.toLowerCase())

                    val artworkUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, audioObject.id)
                    // Signals a change on this playlist's content URI so anything observing that
                    // URI can reload its artwork.
                    contentResolver.notifyChange(artworkUri, null)
                } else {
                    Toast.makeText(this, "Could not use this image", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onClick(view: View?) {
        // The floating button plays the whole list from the first song and does nothing when the
        // list is empty; a click on any other view goes back.
        if (view == floatingActionButton) {
            if (playlistAdapter.items.isNotEmpty()) {
                updatePlayCountAsync(audioObject, this)
                PlaybackController.play(playlistAdapter.items, 0)
            }
        } else {
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model = ViewModelProviders.of(this).get(PlaylistViewModel::class.java)
        // A missing extra loads playlist id 0.
        model.loadPlaylist(intent.getLongExtra("playlist_id", 0))

        model.playlist.observe(this, Observer {
            if (it != null) {
                showItem(it)
            }
        })

        model.songs.observe(this, Observer {
            val oldSongs = playlistAdapter.items
            // A null list counts as empty, so the diff removes every row.
            val newDataSet = it ?: emptyList()
            if (!isDragging) {
                // While a drag is in progress the list is reordered locally, so store updates are
                // ignored until the gesture ends; applying a diff mid-drag would fight the moves
                // the user is making.
                val diff = DiffUtil.calculateDiff(ItemDiffCallback(oldSongs, newDataSet))
                // Items are replaced before dispatch so that itemCount inside the callbacks
                // already reflects the new size, which the index renumbering relies on.
                playlistAdapter.items = newDataSet
                diff.dispatchUpdatesTo(playlistAdapter as ListUpdateCallback)
            }
        })

        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    inner class SwipeDragCallback : ItemTouchHelper.Callback() {
        /**
         * Rows drag vertically and swipe only toward the end edge.
         */
        override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int =
                ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.END)

        override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // ItemTouchHelper calls onMove each time the dragged row passes a neighbour, so one
            // swap per call moves the row a step at a time.
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            Collections.swap(playlistAdapter.items, from, to)
            playlistAdapter.notifyItemMoved(from, to)
            // The store write is posted to run after this callback returns, and if it fails the
            // local swap is undone.
            Handler().post {
                val success = PlaylistManager.instance.moveMember(contentResolver, audioObject.id, from, to)
                if (!success) {
                    Collections.swap(playlistAdapter.items, to, from)
                    playlistAdapter.notifyItemMoved(from, to)
                }
            }
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Only the store is changed here; the row disappears when the updated song list
            // reaches the observer after isDragging has been cleared.
            PlaylistManager.instance.removeMembers(contentResolver, audioObject.id, listOf(playlistAdapter.items[viewHolder.adapterPosition].id))
        }

        override fun isLongPressDragEnabled(): Boolean = true

        override fun isItemViewSwipeEnabled(): Boolean = true

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // Set while a drag or swipe lasts; the idle state reported when the finger lifts ends
            // it, so the swiped song's removal from the store shows.
            isDragging = actionState != ItemTouchHelper.ACTION_STATE_IDLE
        }

        override fun clearView(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?) {
            // Also clears the flag when the helper finishes with a row, so store updates resume.
            isDragging = false
        }
    }

    /**
     * Also acts as the ListUpdateCallback for DiffUtil, turning diff results into notifications
     * plus renumbering of the rows after the change.
     */
    inner class PlaylistAdapter : RecyclerView.Adapter<SongIndexedViewHolder>(), ListUpdateCallback {

        var items: List<Song> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongIndexedViewHolder
                = SongIndexedViewHolder(parent, { holder, _, _ ->
            updatePlayCountAsync(audioObject, this@PlaylistActivity)
            PlaybackController.play(items, holder.adapterPosition)
        }, null, 1)

        override fun onBindViewHolder(holder: SongIndexedViewHolder, position: Int) {
            // The shown number is the 1-based position, passed from the position argument.
            holder.bind(items[position], position)
        }

        override fun onBindViewHolder(holder: SongIndexedViewHolder, position: Int, payloads: MutableList<Any>?) {
            // With payloads, only the number text is rewritten, and payloads without "index"
            // change nothing; without payloads the row is fully bound.
            if (payloads != null && payloads.isNotEmpty()) {
                if (payloads.contains("index")) {
                    holder.index.text = (position + 1).toString()
                }
            } else {
                super.onBindViewHolder(holder, position, payloads)
            }
        }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int = 0

        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
            // With 3 old songs and 1 inserted at position 1, itemCount is 4, so rows 1 to 3 (count
            // 3) are renumbered.
            notifyItemRangeChanged(position, itemCount - position, "index")
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
            // With 5 old songs and 1 removed at position 2, itemCount is 4, so rows 2 and 3 (count
            // 2) are renumbered.
            notifyItemRangeChanged(position, itemCount - position, "index")
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            // For a move from 4 to 1, rows 1 to 4 (count 4) get the "index" payload.
            notifyItemMoved(fromPosition, toPosition)
            // Every row from the lower to the higher index is renumbered.
            notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1, "index")
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            // The payload is dropped, so changed rows are rebound in full.
            notifyItemRangeChanged(position, count)
        }
    }
}
