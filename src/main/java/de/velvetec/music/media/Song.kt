/*
 * Models one audio track from the device's MediaStore audio table as a playable media item. The
 * cursor constructor copies the current row's columns into fields. It also builds a file Uri from
 * the stored path and an album-art content Uri from the album id. The no-arg constructor leaves
 * ids at -1 and Uris at Uri.EMPTY. configureMetadata and the two artwork methods read these
 * fields; the artwork methods use the embeddedArtwork preference to choose between the picture
 * inside the file and the album-art Uri.
 */
package de.velvetec.music.media

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat
import android.widget.ImageView
import de.velvetec.music.R
import de.velvetec.music.model.item.ContextualMediaItem
import de.velvetec.music.model.item.MediaEntity
import de.velvetec.music.util.SettingsProvider
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.launchOnMain
import de.velvetec.music.util.ImageUtilsKt.loadBitmap
import de.velvetec.music.util.ImageUtilsKt.loadImage

class Song : ContextualMediaItem, MediaEntity {
    override var title: String? = null
    override var artist: String? = null
        private set
    override var albumName: String? = null
        private set
    /**
     * -1 stays in place when the song is not built from a cursor.
     */
    var albumId: Long = -1
        private set
    var artistId: Long = -1
        private set
    override var duration: Long? = null
    private var trackNumber: Int? = null
    private var year: Long? = null
    var dateAdded: Long = -1
    var dataUri: Uri = Uri.EMPTY
    var artUri: Uri = Uri.EMPTY
    private val defaultArtUri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    override var id: Long = -1
    override val audioType: Long = 1L

    constructor() : super()

    /**
     * The cursor must already be on a row and must contain every column read below. getColumnIndex
     * returns -1 for a column the projection lacks.
     */
    constructor(cursor: Cursor) : super() {
        this.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE))
        this.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST))
        this.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID))
        this.albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID))
        this.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION))
        this.trackNumber = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK))
        this.albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM))
        this.artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID))
        this.year = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR))
        this.dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED))

        this.dataUri =
            Uri.parse("file://${cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA))}")
        // The art is addressed by album, not by track, so all songs with the same albumId share
        // this Uri; albumId 7 ends the path in /7.
        this.artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
    }

    override val uri: Uri get() = dataUri

    override val artworkUri: Uri get() = artUri

    fun getArtistName(): String? = artist

    /**
     * With embeddedArtwork on (a null preference counts as off), it reads the picture stored
     * inside the file at uri and decodes it with loadBitmap. Any exception from opening the source
     * gives null. Otherwise it decodes the shared album-art Uri. Both paths run on the calling
     * thread.
     */
    override fun loadArtwork(context: Context): Bitmap? {
        return if (SettingsProvider.getApp(context).prefManagement.embeddedArtwork() ?: false) {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(context, uri)
                val art = mmr.embeddedPicture
                // The retriever is released once the picture bytes are taken, before decoding
                // starts.
                mmr.release()
                loadBitmap(art, context)
            } catch (e: Exception) {
                mmr.release()
                null
            }
        } else loadBitmap(artUri, context)
    }

    /**
     * Title, artist and album go in as they are, even when null. Duration, track number and year
     * default to 0. The art URI is always the album-art Uri, even when embedded artwork is
     * preferred for display.
     */
    override fun MediaMetadataCompat.Builder.configureMetadata(): MediaMetadataCompat.Builder {
        putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
        putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
        putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)
        putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artworkUri.toString())
        putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration ?: 0)
        putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, (trackNumber ?: 0).toLong())
        putLong(MediaMetadataCompat.METADATA_KEY_YEAR, year ?: 0)
        return this
    }

    /**
     * Makes the same choice as loadArtwork, but for an ImageView. In the embedded case the
     * retriever work runs inside awaitWithContext within a launchOnMain coroutine, and loadImage
     * is called only after it returns, using placeholder_album as the placeholder. A null result,
     * from no picture or a failed read, is passed on to loadImage as it is.
     */
    override fun showArtwork(target: ImageView) {
        if (SettingsProvider.getApp(target.context).prefManagement.embeddedArtwork() ?: false) {
            launchOnMain {
                val art = awaitWithContext {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(target.context, uri)
                        val embedded = mmr.embeddedPicture
                        mmr.release()
                        embedded
                    } catch (e: Exception) {
                        mmr.release()
                        null
                    }
                }

                loadImage(art, target, R.drawable.placeholder_album)
            }
        } else loadImage(artUri, target, R.drawable.placeholder_album)
    }
}
