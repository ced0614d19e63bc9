package de.velvetec.music.ui.fragment

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import com.afollestad.materialdialogs.MaterialDialog
import de.velvetec.music.R
import de.velvetec.music.media.Playlist
import de.velvetec.music.model.Identifiable
import de.velvetec.music.model.item.MediaEntity
import de.velvetec.music.util.SettingsProvider
import de.velvetec.music.util.launchInBackground
import de.velvetec.music.util2.PlaylistManager

/**
 * Lists the playlists and appends the item to the one picked. Playlists hold MediaStore audio
 * ids, so only an item that has one (a library song) is added; an item without one (a radio
 * station) has nothing to add.
 */
class AddToPlaylistDialog : DialogFragment() {

    companion object {
        @JvmStatic
        fun show(item: MediaEntity, fragmentManager: FragmentManager) {
            AddToPlaylistDialog().apply {
                // Only an identifiable item stores an id; otherwise the bundle stays empty.
                arguments = Bundle().apply { if (item is Identifiable) putLong("audio_id", item.id) }
            }.show(fragmentManager, "add_to_playlist")
        }
    }

    private var playlists: List<Playlist> = emptyList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is built only while attached to an activity.
        val context = activity!!
        // With no stored id the list is empty and a picked playlist gets nothing added.
        val audioIds = if (arguments?.containsKey("audio_id") == true) listOf(arguments!!.getLong("audio_id")) else emptyList()
        val dialog = MaterialDialog.Builder(context)
                .title(R.string.add_to_playlist)
                .items()
                .itemsCallback { _, _, position, _ ->
                    val playlistId = playlists[position].id
                    // The content resolver write runs off the main thread; the dialog does not
                    // wait for it.
                    launchInBackground {
                        PlaylistManager.instance.addMembers(context.contentResolver, playlistId, audioIds)
                    }
                }
                .build()
        // The list fills in once the playlists are loaded.
        SettingsProvider.getApp(context).libraryModel.playlists.observe(this, Observer { list ->
            playlists = list.orEmpty()
            // Items are set from the same list in the same order, so a picked position indexes
            // playlists.
            dialog.setItems(*playlists.map { it.name }.toTypedArray())
        })
        return dialog
    }
}
