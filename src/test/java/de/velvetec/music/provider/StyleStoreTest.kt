/*
 * Exercises the app's content provider through ContentResolver under Robolectric. Each test writes
 * rows by URI or through one of the app's helpers, then reads them back with the rows helper to
 * check what was stored, ordered, counted or deleted. The two private helpers turn Kotlin pairs
 * into ContentValues and a cursor into a list of one column's strings, so every assertion compares
 * plain lists.
 */
package de.velvetec.music.provider

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import de.velvetec.music.database.FavoritesContract
import de.velvetec.music.database.MetadataStore
import de.velvetec.music.database.RadioContract
import de.velvetec.music.database.StatisticsContract
import de.velvetec.music.media.Song
import de.velvetec.music.util.PlayCountUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The four tables of the app's own content provider, reached through the contracts' URIs. */
@RunWith(RobolectricTestRunner::class)
class StyleStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Reads one column of every returned row, in cursor order. use closes the cursor, and the
     * sequence stops at the first failed moveToNext, so an empty result gives an empty list. The
     * !! makes a null cursor fail the test.
     */
    private fun rows(uri: Uri, column: String, selection: String? = null, args: Array<String>? = null,
                     sort: String? = null): List<String> =
        context.contentResolver.query(uri, null, selection, args, sort)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(column)) else null }.toList()
        }

    private fun values(vararg pairs: Pair<String, Any>) = ContentValues().apply {
        // Strings are stored as text and any other number as a Long, so 5 and 1 go in as 5L and
        // 1L; a value of any other type fails the cast.
        pairs.forEach { (k, v) -> if (v is String) put(k, v) else put(k, (v as Number).toLong()) }
    }

    @Test
    fun favoritesAreStoredByTypeAndDeleted() {
        // The URI for type 1 is used both to insert and, below, to query; the second row goes in
        // under type 2.
        val songs = FavoritesContract.instance.getUriForType(1)
        context.contentResolver.insert(songs, values("media_id" to 5, "audio_type" to 1, "favorized_date" to 1))
        context.contentResolver.insert(FavoritesContract.instance.getUriForType(2),
                values("media_id" to 9, "audio_type" to 2, "favorized_date" to 2))

        assertEquals(listOf("5"), rows(songs, "media_id", "audio_type = ?", arrayOf("1")))
        // The general content URI with a selection on audio_type finds the type 2 row, so rows
        // inserted through either URI land in one table.
        assertEquals(listOf("9"), rows(FavoritesContract.CONTENT_URI, "media_id", "audio_type = ?", arrayOf("2")))

        // delete returns the number of rows removed: exactly the media 5 row, which leaves only
        // media 9.
        assertEquals(1, context.contentResolver.delete(FavoritesContract.CONTENT_URI, "media_id = ?", arrayOf("5")))
        assertEquals(listOf("9"), rows(FavoritesContract.CONTENT_URI, "media_id"))
    }

    @Test
    fun playCountIsInsertedThenIncremented() {
        val song = Song().apply { id = 42 }
        // join waits for the background update so the row can be read at once; the first play
        // inserts a row with a count of 1.
        PlayCountUpdater.updatePlayCountAsync(song, context).join()
        assertEquals(listOf("1"), rows(StatisticsContract.CONTENT_URI, "played_count"))
        val firstPlayed = rows(StatisticsContract.CONTENT_URI, "last_played_date").single().toLong()

        // The pause lets the clock advance so the second play's last_played_date can be strictly
        // greater than the first.
        Thread.sleep(5)
        PlayCountUpdater.updatePlayCountAsync(song, context).join()
        // A second play of the same id raises the existing row to 2 rather than adding another
        // row.
        assertEquals(listOf("2"), rows(StatisticsContract.CONTENT_URI, "played_count", "media_id = ?", arrayOf("42")))
        assertTrue(rows(StatisticsContract.CONTENT_URI, "last_played_date").single().toLong() > firstPlayed)
    }

    @Test
    fun radioStationsAreListedByAddedDateAndDeleted() {
        val radio = RadioContract.CONTENT_URI
        context.contentResolver.insert(radio, values("name" to "Late FM", "stream_url" to "http://s/2", "added_date" to 20))
        context.contentResolver.insert(radio, values("name" to "Early FM", "stream_url" to "http://s/1", "added_date" to 10))

        // The rows were inserted with Late first; sorting by added_date ASC puts 10 before 20.
        assertEquals(listOf("Early FM", "Late FM"), rows(radio, "name", sort = "added_date ASC"))

        context.contentResolver.delete(radio, "stream_url = ?", arrayOf("http://s/1"))
        assertEquals(listOf("Late FM"), rows(radio, "name"))
    }

    @Test
    fun metadataPathIsSavedAndReadBack() {
        val store = MetadataStore.INSTANCE
        store.saveMetadata(context, 7, "/images/first.png", "playlist")
        // Saving twice for the same id and type keeps one row holding the last path, as the size
        // check below confirms.
        store.saveMetadata(context, 7, "/images/second.png", "playlist")

        // The stored path comes back as a file URI; a type never saved for this id gives
        // Uri.EMPTY.
        assertEquals(Uri.parse("file:///images/second.png"), store.getMetadataFileUri(context, 7, "playlist"))
        assertEquals(Uri.EMPTY, store.getMetadataFileUri(context, 7, "artist_image"))
        assertEquals(1, rows(de.velvetec.music.database.MetadataContract.CONTENT_URI, "path").size)
    }
}
