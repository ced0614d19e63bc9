/*
 * Shows one favorites category in a RecyclerView: category 1 lists songs, 2 albums and 3 artists,
 * taken from the matching LiveData on the application's library view model. The constructor
 * subscribes with the activity as lifecycle owner. Each emission is diffed against the current
 * list before it is swapped in, so rows change by item rather than through a full redraw. Tapping
 * a song plays the whole list from that row, while tapping an album or artist attaches the hosting
 * activity to the item.
 */
package de.velvetec.music.adapter

import android.arch.lifecycle.Observer
import android.support.v4.view.ViewCompat
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import de.velvetec.music.model.item.ContextualMediaItem
import de.velvetec.music.model.item.MediaEntity
import de.velvetec.music.media.Album
import de.velvetec.music.media.Artist
import de.velvetec.music.media.Song
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.activity.FavoritesDetailActivity
import de.velvetec.music.ui.viewholder.ImageViewHolders
import de.velvetec.music.ui.viewholder.SongViewHolders
import de.velvetec.music.util.SettingsProvider
import de.velvetec.music.util2.ItemDiffCallback
import java.lang.ref.WeakReference

class FavoritesDetailAdapter(private val category: Long, activity: FavoritesDetailActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The activity is held weakly so the adapter does not keep it alive. The click handlers
     * dereference it with !!, which throws if it has already been collected.
     */
    private val activityRef = WeakReference(activity)
    private var items: List<ContextualMediaItem> = emptyList()

    init {
        // A category outside 1 to 3 subscribes to nothing, so the list stays empty.
        when (category) {
            1L -> {
                SettingsProvider.getApp(activity).libraryModel.songSummaries.observe(activity, object : Observer<List<Song>> {
                    override fun onChanged(list: List<Song>?) {
                        if (list != null) {
                            // The diff is computed against the old list before items is replaced,
                            // and items is replaced before dispatch. This way the notify calls see
                            // the new size when they query the adapter.
                            val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(items, list))
                            items = list
                            diffResult.dispatchUpdatesTo(this@FavoritesDetailAdapter)
                        } else {
                            // A null emission clears every row with a full refresh instead of a
                            // diff.
                            items = emptyList()
                            notifyDataSetChanged()
                        }
                    }
                })
            }
            2L -> SettingsProvider.getApp(activity).libraryModel.albumSummaries.observe(activity, object : Observer<List<Album>> {
                override fun onChanged(list: List<Album>?) {
                    if (list != null) {
                        val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(items, list))
                        items = list
                        diffResult.dispatchUpdatesTo(this@FavoritesDetailAdapter)
                    } else {
                        items = emptyList()
                        notifyDataSetChanged()
                    }
                }
            })
            3L -> SettingsProvider.getApp(activity).libraryModel.artistSummaries.observe(activity, object : Observer<List<Artist>> {
                override fun onChanged(list: List<Artist>?) {
                    if (list != null) {
                        val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(items, list))
                        items = list
                        diffResult.dispatchUpdatesTo(this@FavoritesDetailAdapter)
                    } else {
                        items = emptyList()
                        notifyDataSetChanged()
                    }
                }
            })
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        return when (category) {
            1L -> {
                // Reads the holder's adapter position at click time, so playback of the full list
                // starts at the tapped song, e.g. tapping the third row starts from index 2.
                SongViewHolders.SongFavoriteViewHolder(parent, { holder, _, _ ->
                    PlaybackController.play(items as List<MediaEntity>, holder.adapterPosition)
                }, null)
            }
            2L -> {
                ImageViewHolders.VerticalImageHolder<Album>(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!)
                })
            }
            3L -> {
                ImageViewHolders.VerticalImageHolder<Artist>(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!)
                })
            }
            else -> null
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Each row gets its position as its transition name, e.g. "0" or "1", so names are unique
        // within the list.
        ViewCompat.setTransitionName(holder.itemView, position.toString())

        // The holder casts below match the item type because category fixes both the holder
        // created above and the kind of list being observed.
        when (item) {
            is Song -> {
                (holder as SongViewHolders.SongFavoriteViewHolder).bind(item, position)
            }
            is Album -> {
                (holder as ImageViewHolders.VerticalImageHolder<Album>).bind(item, position)
            }
            is Artist -> {
                (holder as ImageViewHolders.VerticalImageHolder<Artist>).bind(item, position)
            }
        }
    }
}
