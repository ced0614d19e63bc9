/*
 * Represents one MediaStore audio genre as a browsable item. It is built from a genre cursor row
 * holding the name and id, and it queries that genre's members URI to count its songs or to build
 * Song objects from them. Artwork comes from the first member song, media-session metadata gets
 * the title and track count, and attachContext opens the genre screen. songCount stays null until
 * countMembers runs.
 */
package de.velvetec.music.media

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.ContentResolverCompat
import android.support.v4.content.ContextCompat
import android.support.v4.media.MediaMetadataCompat
import android.widget.ImageView

import de.velvetec.music.R
import de.velvetec.music.model.ArtworkSource
import de.velvetec.music.model.MetadataProvider
import de.velvetec.music.model.item.ContextualMediaItem
import de.velvetec.music.ui.activity.GenreActivity
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.ArtworkUtils.drawableToBitmap
import de.velvetec.music.util.launchOnMain

class Genre : ContextualMediaItem, ArtworkSource, MetadataProvider {

    /**
     * The cursor must already be positioned on a row that has the NAME and _ID columns.
     */
    constructor(cursor: Cursor) : super() {
        name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME))
        id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID))
    }

    constructor() : super()

    override val audioType = 5L
    var name: String? = null
        private set
    var songCount: Int? = null
        private set
    private val contentUri: Uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI
    /**
     * The no-argument constructor leaves this at -1, and the member queries then build their URI
     * with -1.
     */
    override var id: Long = -1

    // Uses the artwork of the genre's first song, or the album placeholder if that fails
    override fun loadArtwork(context: Context) = try {
        // first() throws on a genre with no members, so an empty genre also ends up with the
        // placeholder.
        loadMembers(context).first().loadArtwork(context)
    } catch (e: Exception) {
        drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.placeholder_album)!!)
    }

    override fun MediaMetadataCompat.Builder.configureMetadata() = apply {
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, name)
        // Before countMembers has run, songCount is null, so the track count is reported as 0.
        putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, songCount?.toLong() ?: 0)
    }

    override fun showArtwork(target: ImageView) {
        // The member query runs inside awaitWithContext, and the first song then shows its own
        // artwork. An empty genre or any error sets the album placeholder instead.
        launchOnMain {
            try {
                awaitWithContext {
                    loadMembers(target.context).first()
                }.showArtwork(target)
            } catch (e: Exception) {
                target.setImageResource(R.drawable.placeholder_album)
            }
        }
    }

    override fun attachContext(context: Context) {
        // GenreActivity receives this id under the "genre_id" extra.
        context.startActivity(Intent(context, GenreActivity::class.java).putExtra("genre_id", id))
    }

    fun countMembers(context: Context) {
        val cursor = context.contentResolver?.query(
                MediaStore.Audio.Genres.Members.getContentUri("external", id),
                null, null, null, null)
        // If the resolver or the cursor is null, songCount stays null rather than becoming 0.
        songCount = cursor?.count
        cursor?.close()
    }

    fun loadMembers(context: Context): List<Song> {
        val members = ArrayList<Song>()
        // Members are sorted by TITLE_KEY, so loadMembers(...).first() is the first song in that
        // order.
        val cursor = ContentResolverCompat.query(context.contentResolver,
                MediaStore.Audio.Genres.Members.getContentUri("external", id),
                null, null, null, MediaStore.Audio.Genres.Members.TITLE_KEY, null)
        if (cursor.moveToFirst()) {
            // The do-while runs only after moveToFirst succeeds, so each row becomes exactly one
            // Song.
            do members.add(Song(cursor))
            while (cursor.moveToNext())
        }
        cursor.close()
        return members
    }

}
