/*
 * Represents one MediaStore audio playlist as a browsable item, built from a playlist cursor row
 * holding the name and id. countMembers sets the song count and also looks up the artwork file URI
 * from MetadataStore, so loadArtwork and showArtwork only see that URI after countMembers has run.
 * Members are returned in play order, and each Song gets its id from the member row's AUDIO_ID.
 */
package de.velvetec.music.media

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.ContentResolverCompat
import android.support.v4.media.MediaMetadataCompat
import android.widget.ImageView

import de.velvetec.music.R
import de.velvetec.music.database.MetadataStore
import de.velvetec.music.model.ArtworkSource
import de.velvetec.music.model.MetadataProvider
import de.velvetec.music.model.item.ContextualMediaItem
import de.velvetec.music.ui.activity.PlaylistActivity
import de.velvetec.music.util.ImageUtilsKt.loadBitmap
import de.velvetec.music.util.ImageUtilsKt.loadImage

class Playlist : ContextualMediaItem, ArtworkSource, MetadataProvider {

    /**
     * The cursor must already be positioned on a row that has the NAME and _ID columns.
     */
    constructor(cursor: Cursor) : super() {
        name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME))
        id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID))
    }

    constructor() : super()

    override val audioType = 4L
    var name: String? = null
        private set
    var songCount: Int? = null
        private set
    /**
     * This stays Uri.EMPTY until countMembers assigns the stored artwork URI.
     */
    private var artUri: Uri = Uri.EMPTY
    private val defaultArtUri: Uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI

    override var id: Long = -1

    /**
     * Before countMembers has run, this passes Uri.EMPTY to loadBitmap.
     */
    override fun loadArtwork(context: Context) =
        loadBitmap(artUri, context)

    override fun MediaMetadataCompat.Builder.configureMetadata() = apply {
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, name)
        putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, songCount?.toLong() ?: 0)
    }

    override fun showArtwork(target: ImageView) {
        // The playlist placeholder resource is passed along with artUri.
        loadImage(artUri, target, R.drawable.placeholder_playlist)
    }

    override fun attachContext(context: Context) {
        // PlaylistActivity receives this id under the "playlist_id" extra.
        context.startActivity(Intent(context, PlaylistActivity::class.java).putExtra("playlist_id", id))
    }

    fun countMembers(context: Context) {
        val cursor = context.contentResolver?.query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                null, null, null, null)
        // If the resolver or the cursor is null, songCount stays null, but artUri is still looked
        // up below.
        songCount = cursor?.count
        // The lookup is keyed by this id and the lowercased class name, which gives "playlist".
        artUri = MetadataStore.INSTANCE.getMetadataFileUri(
                context, id, Playlist::class.java.simpleName.toLowerCase())
        cursor?.close()
    }

    fun loadMembers(context: Context): List<Song> {
        val members = ArrayList<Song>()
        // Sorting by PLAY_ORDER keeps the list in the playlist's own order.
        val cursor = ContentResolverCompat.query(context.contentResolver,
                MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER, null)
        // When there are no rows, the result is an empty list.
        // A member row's _id is the membership's own; the song's id is its audio_id.
        if (cursor.moveToFirst()) {
            do members.add(Song(cursor).apply { id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)) })
            while (cursor.moveToNext())
        }
        cursor.close()
        return members
    }

}
