package de.velvetec.music

import android.app.NotificationManager
import android.arch.lifecycle.ViewModelStore
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat
import de.velvetec.music.TestLibrary.addSong
import de.velvetec.music.TestLibrary.app
import de.velvetec.music.TestLibrary.await
import de.velvetec.music.database.FavoritesContract
import de.velvetec.music.media.Album
import de.velvetec.music.media.Artist
import de.velvetec.music.media.Song
import de.velvetec.music.ui.model.AlbumViewModel
import de.velvetec.music.ui.model.ArtistViewModel
import de.velvetec.music.ui.model.GenreViewModel
import de.velvetec.music.ui.model.LibraryViewModel
import de.velvetec.music.ui.model.PlaylistViewModel
import de.velvetec.music.util.FavoriteUtilsKt
import de.velvetec.music.util.PlayCountUpdater
import de.velvetec.music.util.SettingsProvider
import de.velvetec.music.util2.PlaylistManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The application start and the library data the screens observe, on the MediaStore stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryDataTest {
    /**
     * A getter, so the resolver is looked up from app on each use.
     */
    private val resolver get() = app.contentResolver
    private val playlists = PlaylistManager.instance
    /**
     * Audio ids returned by addSong in setUp; they stay 0 until it runs.
     */
    private var alpha = 0L
    private var bravo = 0L
    private var charlie = 0L

    @Before
    fun setUp() {
        TestLibrary.registerMediaStore()
        // Titles sort as alpha, Bravo, Charlie only when case is ignored; newest first by
        // dateAdded gives Bravo, alpha, Charlie. Zeta's two songs share album Second with tracks 1
        // and 2.
        bravo = addSong("Bravo", "Zeta", "Second", track = 2, dateAdded = 30)
        alpha = addSong("alpha", "Zeta", "Second", track = 1, dateAdded = 20)
        charlie = addSong("Charlie", "Anna", "First", dateAdded = 10)
    }

    /**
     * Reduces songs to titles so that lists compare as strings.
     */
    private fun songsOf(ids: List<Song>) = ids.map { it.title }

    @Test
    fun applicationStartsAndReadsTheLicenceFromTheInstaller() {
        // The channel is looked up with the package name as its id and must carry the app_name
        // string as its name.
        val channel = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .getNotificationChannel(app.packageName)
        assertEquals(app.getString(R.string.app_name), channel.name)
        // The three songs from setUp reach the home model, and the radio list starts empty.
        assertEquals(3, app.homeModel.songs.await().size)
        assertEquals(listOf<Any>(), app.radioModel.radio.await())
        // The licence check fails until TestLibrary.installFromPlay has run.
        assertFalse(app.isLicenseValid())

        TestLibrary.installFromPlay()
        assertTrue(app.isLicenseValid())
    }

    @Test
    fun libraryListsArriveSortedWithCounts() {
        // Expected counts: Mix holds alpha and Charlie (2) and Rock holds Bravo (1). Second and
        // Zeta hold alpha and Bravo (2), and First and Anna hold Charlie (1). Albums and artists
        // come sorted by name.
        val mix = playlists.getOrCreatePlaylist(resolver, "Mix")
        playlists.addMembers(resolver, mix, listOf(alpha, charlie))
        val rock = ContentUris.parseId(resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put("name", "Rock") })!!)
        resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", rock),
                ContentValues().apply { put("audio_id", bravo) })

        val library = app.libraryModel
        assertEquals(listOf("alpha", "Bravo", "Charlie"), songsOf(library.songs.await()))
        val albums = library.albums.await()
        assertEquals(listOf("First" to 1L, "Second" to 2L), albums.map {
            // An album's track count is read from its metadata as a long.
            it.albumName to it.metadata.getLong(MediaStoreTracks)
        })
        assertEquals(listOf("Anna" to 1, "Zeta" to 2), library.artists.await().map { it.artistName to it.trackCount })
        assertEquals(listOf("Mix" to 2), library.playlists.await().map { it.name to it.songCount })
        assertEquals(listOf("Rock" to 1), library.genres.await().map { it.name to it.songCount })
    }

    @Test
    fun detailViewModelsLoadOneItemById() {
        val secondAlbum = app.libraryModel.albums.await().single { it.albumName == "Second" }
        val album = AlbumViewModel(app).apply { loadAlbum(secondAlbum.id) }
        assertEquals("Zeta", album.album.await().artistName)
        assertEquals(listOf("alpha", "Bravo"), songsOf(album.songs.await()))

        val zeta = app.libraryModel.artists.await().single { it.artistName == "Zeta" }
        val artist = ArtistViewModel(app).apply { loadArtist(zeta.id) }
        assertEquals(1, artist.artist.await().albumCount)
        assertEquals(listOf("Second"), artist.albums.await().map { it.albumName })
        assertEquals(listOf("alpha", "Bravo"), songsOf(artist.songs.await()))

        val mix = playlists.getOrCreatePlaylist(resolver, "Mix")
        playlists.addMembers(resolver, mix, listOf(charlie, alpha))
        val playlist = PlaylistViewModel(app).apply { loadPlaylist(mix) }
        assertEquals(2, playlist.playlist.await().songCount)
        // Playlist songs keep the order they were added in, Charlie before alpha, not title order.
        assertEquals(listOf("Charlie", "alpha"), songsOf(playlist.songs.await()))

        val rock = ContentUris.parseId(resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put("name", "Rock") })!!)
        resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", rock),
                ContentValues().apply { put("audio_id", charlie) })
        val genre = GenreViewModel(app).apply { loadGenre(rock) }
        assertEquals("Rock" to 1, genre.genre.await().let { it.name to it.songCount })
        assertEquals(listOf("Charlie"), songsOf(genre.songs.await()))
    }

    @Test
    fun favouritesListTheItemsFavouritedThroughTheHelper() {
        val library = app.libraryModel
        val songs = library.songs.await()
        // Each summary list is awaited until it is non-empty and must then hold only the
        // favourited item, cast back to its own type.
        FavoriteUtilsKt.setFavorite(songs.single { it.title == "Charlie" }, app, true)
        FavoriteUtilsKt.setFavorite(library.albums.await().single { it.albumName == "Second" }, app, true)
        FavoriteUtilsKt.setFavorite(library.artists.await().single { it.artistName == "Anna" }, app, true)

        assertEquals(listOf("Charlie"), library.songSummaries.await { it.isNotEmpty() }.map { (it as Song).title })
        assertEquals(listOf("Second"), library.albumSummaries.await { it.isNotEmpty() }.map { (it as Album).albumName })
        assertEquals(listOf("Anna"), library.artistSummaries.await { it.isNotEmpty() }.map { (it as Artist).artistName })

        // Unfavouriting the song must empty the song summaries again.
        FavoriteUtilsKt.setFavorite(songs.single { it.title == "Charlie" }, app, false)
        assertTrue(library.songSummaries.await { it.isEmpty() }.isEmpty())
    }

    @Test
    fun homeListsComeFromTheStatistics() {
        val songs = app.libraryModel.songs.await()
        fun play(title: String) {
            // join waits for the count update to finish, and the pause keeps consecutive plays
            // apart in time.
            PlayCountUpdater.updatePlayCountAsync(songs.single { it.title == title }, app).join()
            Thread.sleep(5)
        }
        // Counts become Bravo 2, alpha 1, Charlie 1, so Bravo leads most played and the other two
        // may come in either order. Last plays, newest first, give Charlie, Bravo, alpha.
        play("Bravo"); play("alpha"); play("Bravo"); play("Charlie")

        val home = app.homeModel
        val mostPlayed = home.mostPlayed.await { it.size == 3 }.map { (it as Song).title }
        assertEquals("Bravo", mostPlayed.first())
        assertEquals(setOf("alpha", "Charlie"), mostPlayed.drop(1).toSet())
        assertEquals(listOf("Charlie", "Bravo", "alpha"), home.recentlyPlayed.await { it.size == 3 }.map { (it as Song).title })
        // Bravo, alpha, Charlie matches dateAdded 30, 20, 10, newest first.
        assertEquals(listOf("Bravo", "alpha", "Charlie"), songsOf(home.songs.await()))
    }

    @Test
    fun playlistsAreEditedThroughThePlaylistManager() {
        val mix = playlists.getOrCreatePlaylist(resolver, "Mix")
        // Asking again for an existing name returns -1 rather than the existing playlist's id.
        assertEquals(-1L, playlists.getOrCreatePlaylist(resolver, "Mix"))
        playlists.addMembers(resolver, mix, listOf(alpha, bravo))
        playlists.addMembers(resolver, mix, listOf(charlie))
        val model = PlaylistViewModel(app).apply { loadPlaylist(mix) }
        assertEquals(listOf("alpha", "Bravo", "Charlie"), songsOf(model.songs.await()))

        // Moves the member at index 2 (Charlie) to index 0, so alpha, Bravo, Charlie becomes
        // Charlie, alpha, Bravo.
        assertTrue(playlists.moveMember(resolver, mix, 2, 0))
        assertEquals(listOf("Charlie", "alpha", "Bravo"), songsOf(model.songs.await { it.first().title == "Charlie" }))

        // the members list carries member row ids, which removeMembers takes
        playlists.removeMembers(resolver, mix, listOf(model.songs.await().last().id))
        // Removing the last member, Bravo, leaves Charlie, alpha.
        assertEquals(listOf("Charlie", "alpha"), songsOf(model.songs.await { it.size == 2 }))

        // The open model must see the new name; deletePlaylist then reports 1 for the one playlist
        // removed.
        assertTrue(playlists.renamePlaylist(resolver, mix, "Evening"))
        assertEquals("Evening", model.playlist.await { it.name == "Evening" }.name)
        assertEquals(1, playlists.deletePlaylist(app, mix))
        assertTrue(app.libraryModel.playlists.await().isEmpty())
    }

    @Test
    fun aPlaylistPlaysItsMembersAsTheSongsTheyAre() {
        val mix = playlists.getOrCreatePlaylist(resolver, "Mix")
        playlists.addMembers(resolver, mix, listOf(charlie, alpha))
        // Unlike the view model's members list, loadMembers yields the songs' own audio ids, in
        // member order.
        val members = app.libraryModel.playlists.await().single().loadMembers(app)
        assertEquals(listOf(charlie, alpha), members.map { it.id })
    }

    @Test
    fun aClearedLibraryModelStopsWatchingTheFavourites() {
        // Counts the content observers on the favourites URI for type 1L before and after a
        // LibraryViewModel is made on a store of its own.
        val favourites = FavoritesContract.instance.getUriForType(1L)
        val watching = { shadowOf(resolver).getContentObservers(favourites).size }
        val before = watching()
        val store = ViewModelStore()
        SettingsProvider.createProvider(app, store).get(LibraryViewModel::class.java)
        assertEquals(before + 1, watching())
        // Clearing the store must remove the one observer that the model added.
        store.clear()
        assertEquals(before, watching())
    }

    private companion object {
        /**
         * Short name for the metadata key that holds an album's track count.
         */
        const val MediaStoreTracks = MediaMetadataCompat.METADATA_KEY_NUM_TRACKS
    }
}
