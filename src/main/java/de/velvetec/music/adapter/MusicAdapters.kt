/*
 * Three RecyclerView adapters for media lists are grouped here. The two mixed adapters work the
 * same way: getItemViewType turns each item's subtype into a numeric code, and the code is bigger
 * for the one row that gets a large layout. onCreateViewHolder builds the matching holder for each
 * code, and onBindViewHolder casts the holder back to that item type. Clicking a song starts
 * playback of the songs in the list. Clicking any other item attaches it to the activity, which is
 * held weakly and read at click time. SongAdapter has a single view type and plays its list from
 * the tapped tile.
 */
package de.velvetec.music.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import de.velvetec.music.R
import de.velvetec.music.media.Album
import de.velvetec.music.media.Artist
import de.velvetec.music.media.Playlist
import de.velvetec.music.media.Song
import de.velvetec.music.model.item.ContextualMediaItem
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.viewholder.AlbumViewHolders.AlbumBigSearchViewHolder
import de.velvetec.music.ui.viewholder.ArtistViewHolders.ArtistBigSearchViewHolder
import de.velvetec.music.ui.viewholder.ArtistViewHolders.ArtistSmallSearchViewHolder
import de.velvetec.music.ui.viewholder.ClickableViewHolder
import de.velvetec.music.ui.viewholder.MediaViewHolders.BigMediaViewHolder
import de.velvetec.music.ui.viewholder.MediaViewHolders.BigSingleLineMediaViewHolder
import de.velvetec.music.ui.viewholder.MediaViewHolders.SearchMediaViewHolder
import de.velvetec.music.ui.viewholder.MediaViewHolders.SmallMediaViewHolder
import de.velvetec.music.ui.viewholder.PlaylistViewHolders.SmallPlaylistViewHolder
import de.velvetec.music.ui.viewholder.SongViewHolders.SongTileViewHolder
import java.lang.ref.WeakReference

/**
 * The sealed class only serves as a namespace here; the nested adapters extend
 * RecyclerView.Adapter, not MusicAdapters.
 */
sealed class MusicAdapters {

    /**
     * Shows albums, artists and playlists. Codes 1 to 3 are the small layouts and 4 to 6 the large
     * ones, and only position 0 uses a large one.
     */
    class AlbumArtistAdapter(activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The reference is read again in every click handler, so a click always uses whatever
         * activity is still reachable at that moment.
         */
        private val activityRef: WeakReference<Activity> = WeakReference(activity)

        /**
         * Assigning a new list does not notify the RecyclerView by itself, so callers refresh the
         * adapter after assigning.
         */
        var items: List<ContextualMediaItem> = emptyList()

        init {
            // With stable IDs, the RecyclerView matches rows across data changes by getItemId
            // rather than by position, so item ids need to be unique within the list.
            setHasStableIds(true)
        }

        override fun getItemCount() = items.size

        override fun getItemId(position: Int) = items[position].id

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val item = items[position]
            // The type tests here mirror those in getItemViewType, so each cast matches the holder
            // that onCreateViewHolder built for that item. An item of any other subtype is left
            // unbound.
            if (item is Album) (holder as ClickableViewHolder<*, Album>).bind(item, position)
            else if (item is Artist) (holder as ClickableViewHolder<*, Artist>).bind(item, position)
            else if (item is Playlist) (holder as ClickableViewHolder<*, Playlist>).bind(item, position)
        }

        /**
         * Example: for [Artist, Album, Playlist] the codes are 5, 1, 3. An unknown subtype gives
         * -1, and onCreateViewHolder returns null for it.
         */
        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            // The first item is shown with a large layout
            return if (position == 0) {
                when (item) {
                    is Album -> 4
                    is Artist -> 5
                    is Playlist -> 6
                    else -> -1
                }
            } else {
                when (item) {
                    is Album -> 1
                    is Artist -> 2
                    is Playlist -> 3
                    else -> -1
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            return when (viewType) {
                // The first lambda runs on click and hands the item the current activity. The
                // third fills the text fields when the holder is bound.
                1 -> SearchMediaViewHolder<Album>(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!) }, null,
                        { holder, item, _ ->
                            holder.title.text = item.albumName
                            holder.description.text = item.artistName
                        })
                2 -> ArtistSmallSearchViewHolder(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!) }, null)
                3 -> SmallPlaylistViewHolder(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!) }, null)
                4 -> AlbumBigSearchViewHolder(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!) }, null)
                5 -> ArtistBigSearchViewHolder(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!) }, null)
                6 -> BigMediaViewHolder<Playlist>(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!) }, null,
                        { holder, item, _ ->
                            holder.title.text = item.name
                            // A missing song count is shown as 0. The count is passed twice: once
                            // to choose the plural form and once as the format argument, so 1 and
                            // 12 pick different plural strings.
                            val trackCount = item.songCount ?: 0
                            holder.description.text = holder.description.resources.getQuantityString(R.plurals.number_of_songs, trackCount, trackCount)
                        },
                        R.drawable.opaque_ic_queue_music_black_24dp)
                else -> null
            }
        }
    }

    /**
     * Works like AlbumArtistAdapter but also accepts songs, using small codes 1 to 4 and large
     * codes 5 to 8. headerEnabled only moves the position of the large row.
     */
    class MixedMusicAdapter(activity: Activity, private val headerEnabled: Boolean = false) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val activityRef: WeakReference<Activity> = WeakReference(activity)

        var items: List<ContextualMediaItem> = emptyList()

        init {
            setHasStableIds(true)
        }

        override fun getItemCount() = items.size

        override fun getItemId(position: Int) = items[position].id

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val item = items[position]
            if (item is Song) (holder as ClickableViewHolder<*, Song>).bind(item, position)
            else if (item is Album) (holder as ClickableViewHolder<*, Album>).bind(item, position)
            else if (item is Artist) (holder as ClickableViewHolder<*, Artist>).bind(item, position)
            else if (item is Playlist) (holder as ClickableViewHolder<*, Playlist>).bind(item, position)
        }

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            // The first item after the optional header is shown with a large layout
            return if (position == if (headerEnabled) 2 else 0) {
                when (item) {
                    is Song -> 5
                    is Album -> 6
                    is Artist -> 7
                    is Playlist -> 8
                    else -> -1
                }
            } else {
                when (item) {
                    is Song -> 1
                    is Album -> 2
                    is Artist -> 3
                    is Playlist -> 4
                    else -> -1
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            return when (viewType) {
                // items is read when the click happens, not when the holder is created. Non-songs
                // are dropped first, so the start index counts songs only. For example, [Album,
                // SongA, Artist, SongB] with SongB clicked plays [SongA, SongB] from index 1.
                1 -> SmallMediaViewHolder<Song>(parent, { _, _, item ->
                    val songs = items.filterIsInstance<Song>()
                    PlaybackController.play(songs, songs.indexOf(item))
                }, null, R.drawable.opaque_ic_music_note_outline_white_24dp)

                2 -> SmallMediaViewHolder<Album>(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!)
                }, null, R.drawable.opaque_ic_album_black_24dp)

                3 -> SmallMediaViewHolder<Artist>(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!)
                }, null, R.drawable.opaque_ic_person_black_24dp)

                4 -> SmallPlaylistViewHolder(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!) }, null)

                // The large song row starts playback the same way as the small one, filtering the
                // current items to songs and starting at the clicked song.
                5 -> BigMediaViewHolder<Song>(parent, { _, _, item ->
                    val songs = items.filterIsInstance<Song>()
                    PlaybackController.play(songs, songs.indexOf(item))
                }, null,
                        { holder, item, _ ->
                            holder.title.text = item.title
                            holder.description.text = item.artist
                        }, R.drawable.opaque_ic_music_note_outline_white_24dp)

                6 -> BigMediaViewHolder<Album>(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!)
                }, null,
                        { holder, item, _ ->
                            holder.title.text = item.albumName
                            holder.description.text = item.artistName
                        }, R.drawable.opaque_ic_album_black_24dp)

                // Artists have no second line of text, so only the name is set, on a single-line
                // large holder.
                7 -> BigSingleLineMediaViewHolder<Artist>(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!)
                }, null,
                        { holder, item, _ ->
                            holder.title.text = item.artistName
                        }, R.drawable.opaque_ic_person_black_24dp)

                8 -> BigMediaViewHolder<Playlist>(parent, { _, _, item ->
                    item.attachContext(activityRef.get()!!)
                }, null,
                        { holder, item, _ ->
                            holder.title.text = item.name
                            val trackCount = item.songCount ?: 0
                            // As in the other adapter, the count picks both the plural form and
                            // the number shown, and a null count becomes 0.
                            holder.description.text = holder.description.resources.getQuantityString(R.plurals.number_of_songs, trackCount, trackCount)
                        }, R.drawable.opaque_ic_queue_music_black_24dp)

                else -> null
            }
        }
    }

    /**
     * This adapter has a single view type, so onCreateViewHolder ignores viewType and every row is
     * a song tile.
     */
    class SongAdapter : RecyclerView.Adapter<SongTileViewHolder>() {

        var songs: List<Song> = emptyList()

        init {
            setHasStableIds(true)
        }

        override fun getItemCount() = songs.size

        override fun getItemId(position: Int) = songs[position].id

        /**
         * adapterPosition is read on click, so it reflects the row's place at that moment. The
         * whole songs list is played from that index.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SongTileViewHolder(parent, { holder, _, _ -> PlaybackController.play(songs, holder.adapterPosition) }, null)

        override fun onBindViewHolder(holder: SongTileViewHolder?, position: Int) {
            // The framework signature here allows a null holder; a null one is skipped through the
            // safe call.
            holder?.bind(songs[position], position)
        }
    }
}
