/*
 * Builds and shows an action popup for one media item from inside a main-thread coroutine launched
 * by launchOnMain. The menu layout and which entries are revealed depend on whether the item is a
 * Song. The favorite state is awaited before the popup appears, so the favorites entry can be
 * retitled first. One click listener then routes each choice: queueing, toggling the favorite,
 * picking a playlist from a dialog, opening the album or artist screen, or deleting the track.
 */
package de.velvetec.music.util2

import android.arch.lifecycle.Observer
import android.content.Intent
import android.provider.MediaStore
import android.support.v7.widget.PopupMenu
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import de.velvetec.music.R
import de.velvetec.music.model.item.MediaEntity
import de.velvetec.music.media.Playlist
import de.velvetec.music.media.Song
import de.velvetec.music.playback.PlaybackQueue
import de.velvetec.music.ui.activity.AlbumActivity
import de.velvetec.music.ui.activity.ArtistActivity
import de.velvetec.music.ui.activity.AudioActivity
import de.velvetec.music.util.ArtworkUtils
import de.velvetec.music.util.SettingsProvider
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.FavoriteUtilsKt.isFavorite
import de.velvetec.music.util.launchOnMain
import de.velvetec.music.util.launchInBackground
import de.velvetec.music.util.FavoriteUtilsKt.setFavorite
import java.io.File

object ItemMenuHelper {

    @JvmStatic
    fun show(view: View, track: MediaEntity, activity: AudioActivity, showDelete: Boolean = false) = launchOnMain {
        val popup = PopupMenu(activity, view, Gravity.END or Gravity.CENTER_VERTICAL)

        // A Song gets the normal menu resource and anything else gets the compact one; the
        // visibility changes below apply only to songs.
        popup.inflate(if (track is Song) R.menu.menu_popup_normal else R.menu.menu_popup_compact)
        if (showDelete) popup.menu.findItem(R.id.popup_delete).isVisible = true

        if (track is Song) {
            popup.menu.findItem(R.id.popup_album).isVisible = true
            // The artist entry is skipped when the popup is already opened from an ArtistActivity.
            if (activity !is ArtistActivity)
                popup.menu.findItem(R.id.popup_artist).isVisible = true
            popup.menu.findItem(R.id.popup_add_to_playlist).isVisible = true
            // awaitWithContext suspends this coroutine until the favorite check returns, so the
            // title is set before popup.show() runs.
            if (awaitWithContext { isFavorite(track, activity) })
                popup.menu.findItem(R.id.popup_add_to_favorites).title =
                    activity.getString(R.string.remove_from_favorites)
        }

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.popup_play_next ->
                        PlaybackQueue.INSTANCE.addTrack(track, true)
                    R.id.popup_add_to_queue ->
                        PlaybackQueue.INSTANCE.addTrack(track, false)
                    R.id.popup_add_to_favorites ->
                        launchInBackground { setFavorite(track as Song, activity, !isFavorite(track, activity)) }
                    R.id.popup_add_to_playlist ->
                        SettingsProvider.getApp(activity).libraryModel.playlists.observe(activity, object : Observer<List<Playlist>> {
                            override fun onChanged(list: List<Playlist>?) {
                                // A null emission is ignored and the observer stays registered
                                // until a non-null list arrives.
                                list ?: return
                                // Only the first loaded list is needed to build the dialog
                                SettingsProvider.getApp(activity).libraryModel.playlists.removeObserver(this)
                                MaterialDialog.Builder(activity)
                                    .title(R.string.add_to_playlist)
                                    .items(*list.map { it.name }.toTypedArray())
                                    .itemsCallback(object : MaterialDialog.ListCallback {
                                        override fun onSelection(
                                            dialog: MaterialDialog,
                                            view: View,
                                            which: Int,
                                            text: CharSequence
                                        ) {
                                            // The dialog items were built from list in order, so
                                            // which indexes the same Playlist the user tapped.
                                            launchInBackground {
                                                PlaylistManager.instance.addMembers(
                                                    activity.contentResolver,
                                                    list[which].id,
                                                    listOf((track as Song).id)
                                                )
                                            }
                                        }
                                    })
                                    .show()
                            }
                        })
                    R.id.popup_album ->
                        activity.startActivity(Intent(activity, AlbumActivity::class.java)
                            .putExtra("album_id", (track as Song).albumId))
                    R.id.popup_artist ->
                        activity.startActivity(Intent(activity, ArtistActivity::class.java)
                            .putExtra("artist_id", (track as Song).artistId))
                    // The file path is resolved from the track's uri before its MediaStore row is
                    // deleted, so the path is known before the row is gone.
                    R.id.popup_delete -> launchInBackground {
                        val file = File(ArtworkUtils.getPathFromUri(track.uri, activity))
                        activity.contentResolver.delete(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            "_id = ?", arrayOf((track as Song).id.toString())
                        )
                        // deleteRecursively also removes the target if it is a directory, and it
                        // reports failure through its return value, which is discarded here.
                        file.deleteRecursively()
                    }
                }
                // Every click is reported as handled, including ids that match no branch.
                return true
            }
        })
        // The popup is shown only after the awaited favorite lookup finishes.
        popup.show()
    }
}
