/*
 * Builds a ranked list of media items from usage statistics rows. readItem reads the audio type,
 * media id, last played date and play count from each row, then looks up the matching songs,
 * albums, artists and playlists in MediaStore by id. Each group is fetched with one IN query built
 * by queryByIds and buildPlaceholders, and only when that group has ids. Artists also get an image
 * URI from the metadata table, or a service request when none is stored. The combined list is then
 * ordered by sortKey, using the statistics columns read at the start.
 */
package de.velvetec.music.loader2

import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.ContentResolverCompat
import de.velvetec.music.database.MetadataContract
import de.velvetec.music.database.StatisticsContract
import de.velvetec.music.model.item.ContextualMediaItem
import de.velvetec.music.lastfm.ArtistMetadataService
import de.velvetec.music.loader.ContentQueryLoader
import de.velvetec.music.media.Album
import de.velvetec.music.media.Artist
import de.velvetec.music.media.Playlist
import de.velvetec.music.media.Song

/**
 * sortKey selects the ordering in readItem: 2 means last played date, and any other value means
 * play count.
 */
class MediaLibraryLoader(liveData: ContentQueryLoader<List<ContextualMediaItem>>, private val sortKey: Long) : SingleCursorTask<List<ContextualMediaItem>>(liveData) {
    private fun queryByIds(resolver: ContentResolver, uri: Uri, ids: Array<String>): Cursor {
        // Passes the ids as selection arguments with one "?" per id, so the values are bound
        // rather than spliced into the SQL text; no projection or sort order is given.
        return ContentResolverCompat.query(resolver, uri, null, "_id IN(" + buildPlaceholders(ids.size) + ")",
                ids, null, null)
    }

    private fun buildPlaceholders(count: Int): String {
        // Requires count of at least 1, because a count of 0 gives capacity -1 and StringBuilder
        // throws; callers only pass non-empty id arrays. For count 3 the capacity is 5 and the
        // result is "?,?,?".
        val builder = StringBuilder((count * 2) - 1)
        builder.append("?")
        for (i in 1 until count) {
            builder.append(",?")
        }
        return builder.toString()
    }

    override fun getUri(): Uri {
        return StatisticsContract.CONTENT_URI
    }

    override fun readItem(cursor: Cursor): List<ContextualMediaItem> {
        // The context is reached through two references; if either is gone, the method returns an
        // empty list without reading the cursor.
        val context = liveDataRef.get()?.contextRef?.get()
        if (context != null) {
            val audioTypes = ArrayList<Long>()
            val mediaIds = ArrayList<Long>()
            val lastPlayedDates = ArrayList<Long>()
            val playCounts = ArrayList<Long>()
            // The four lists are filled in step, so one index refers to the same statistics row in
            // each list; an empty cursor returns an empty list at once.
            if (cursor.moveToFirst()) {
                do {
                    audioTypes.add(cursor.getLong(cursor.getColumnIndex("audio_type")))
                    mediaIds.add(cursor.getLong(cursor.getColumnIndex("media_id")))
                    lastPlayedDates.add(cursor.getLong(cursor.getColumnIndex("last_played_date")))
                    playCounts.add(cursor.getLong(cursor.getColumnIndex("played_count")))
                } while (cursor.moveToNext())
            } else return listOf()

            val results = ArrayList<ContextualMediaItem>()

            // query songs
            val songs = ArrayList<Long>()
            // Audio type 1 marks songs; types 2, 3 and 4 below mark albums, artists and playlists.
            // Rows with any other type are read but never looked up.
            audioTypes.forEachIndexed { index, audioType ->
                if (audioType == 1L) { songs.add(mediaIds[index])}
            }
            val songIds = songs.map { it.toString() }.toTypedArray()
            if (songIds.isNotEmpty()) {
                val hits = queryByIds(context.contentResolver,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        songIds)
                // Ids with no MediaStore row are simply absent from the results, so the returned
                // list can be shorter than the number of statistics rows.
                if (hits.moveToFirst()) {
                    do {
                        results.add(Song(hits))
                    } while (hits.moveToNext())
                }
                hits.close()
            }

            // query albums
            val albums = ArrayList<Long>()
            audioTypes.forEachIndexed { index, audioType ->
                if (audioType == 2L) { albums.add(mediaIds[index])}
            }
            val albumIds = albums.map { it.toString() }.toTypedArray()

            if (albumIds.isNotEmpty()) {
                val hits = queryByIds(context.contentResolver,
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        albumIds)
                if (hits.moveToFirst()) {
                    do {
                        results.add(Album(hits))
                    } while (hits.moveToNext())
                }
                hits.close()
            }

            // query artists
            val artists = ArrayList<Long>()
            audioTypes.forEachIndexed { index, audioType ->
                if (audioType == 3L) { artists.add(mediaIds[index])}
            }
            val artistsIds = artists.map { it.toString() }.toTypedArray()
            if (artistsIds.isNotEmpty()) {
                val  hits = queryByIds(context.contentResolver,
                        MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        artistsIds)
                if (hits.moveToFirst()) {
                    val foundArtists = ArrayList<Artist>()
                    do {
                        foundArtists.add(Artist(hits))
                    } while (hits.moveToNext())
                    // The artist cursor is closed here in this branch and in the else branch, so
                    // it is closed once on either path.
                    hits.close()
                    // Reads every stored artist_image row, not only the rows for the found
                    // artists; a null cursor leaves imageMap empty.
                    val queryMetadata = ContentResolverCompat.query(context.contentResolver, MetadataContract.CONTENT_URI, null,"type = ?", arrayOf("artist_image"), null, null)
                    val imageMap = HashMap<Long, Uri>()
                    if (queryMetadata != null && queryMetadata.moveToFirst()) {
                        do {
                            val id = queryMetadata.getLong(queryMetadata.getColumnIndex("media_id"))
                            val path = queryMetadata.getString(queryMetadata.getColumnIndex("path"))
                            // Stored paths are turned into file URIs, and a later row with the
                            // same media_id replaces an earlier one.
                            imageMap[id] = Uri.parse("file://$path")
                        } while (queryMetadata.moveToNext())
                    }
                    // Artists named "unknown" or "<unknown>" get neither an image nor a service
                    // request, but they are still added to the results below.
                    foundArtists.filter { artist ->
                        artist.getArtistName() != "unknown" && artist.getArtistName() != "<unknown>"
                    }.forEach { artist ->
                        val uri = imageMap[artist.id]
                        // When no image is stored for the artist id, ArtistMetadataService is
                        // started instead, with the artist name and id as extras.
                        if (uri != null && uri != Uri.EMPTY) {
                            artist.setArtistImageUri(uri)
                        } else {
                            // Reads the context again through both references, and the !! throws
                            // if it is no longer available at this point.
                            liveDataRef.get()?.contextRef?.get()!!.let { serviceContext ->
                                serviceContext.startService(Intent(serviceContext, ArtistMetadataService::class.java)
                                        .putExtra("artist_name", artist.getArtistName())
                                        .putExtra("artist_id", artist.id))
                            }
                        }
                    }
                    queryMetadata?.close()
                    results.addAll(foundArtists)
                } else {
                    hits.close()
                }
            }

            // query playlists
            val playlists = ArrayList<Long>()
            audioTypes.forEachIndexed { index, audioType ->
                if (audioType == 4L) { playlists.add(mediaIds[index])}
            }
            val playlistIds = playlists.map { it.toString() }.toTypedArray()
            if (playlistIds.isNotEmpty()) {
                val hits = queryByIds(context.contentResolver,
                        MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        playlistIds)
                if (hits.moveToFirst()) {
                    do {
                        results.add(Playlist(hits))
                    } while (hits.moveToNext())
                }
                hits.close()
            }
            // sort key 2 orders by last played date, anything else by play count, both descending
            return results.sortedWith(compareByDescending {
                // Each item's sort value comes from the first statistics row with the same id.
                // With mediaIds [5, 9], playCounts [3, 12] and sortKey 1, the item with id 9 takes
                // 12 and the item with id 5 takes 3, so id 9 comes first.
                if (sortKey == 2L) lastPlayedDates[mediaIds.indexOf(it.id)]
                else playCounts[mediaIds.indexOf(it.id)]
            })
        }
        // Reached only when the context is unavailable.
        return listOf()
    }
}
