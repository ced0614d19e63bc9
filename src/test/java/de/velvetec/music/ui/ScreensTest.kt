package de.velvetec.music.ui

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import de.velvetec.music.R
import de.velvetec.music.TestLibrary
import de.velvetec.music.TestLibrary.addSong
import de.velvetec.music.TestLibrary.app
import de.velvetec.music.TestLibrary.await
import de.velvetec.music.TestLibrary.idleUntil
import de.velvetec.music.database.MetadataStore
import de.velvetec.music.playback.AudioService
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.playback.PlaybackQueue
import de.velvetec.music.ui.activity.AlbumActivity
import de.velvetec.music.ui.activity.ArtistActivity
import de.velvetec.music.ui.activity.CreatePlaylistActivity
import de.velvetec.music.ui.activity.FavoritesDetailActivity
import de.velvetec.music.ui.activity.GenreActivity
import de.velvetec.music.ui.activity.PlaylistActivity
import de.velvetec.music.ui.activity.SearchActivity
import de.velvetec.music.ui.activity.SongSearchDetailActivity
import de.velvetec.music.ui.viewholder.HorizontalListHolder
import de.velvetec.music.ui.viewholder.SectionViewHolders.ListSectionViewHolder
import de.velvetec.music.ui.viewholder.SongViewHolders.SongNormalViewHolder
import de.velvetec.music.util.FavoriteUtilsKt
import de.velvetec.music.util2.PlaylistManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The list and detail screens, each started with the intent the app sends, on the MediaStore stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var service: ServiceController<AudioService>
    private val resolver get() = app.contentResolver
    private var alpha = 0L
    private var bravo = 0L
    private var charlie = 0L
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun setUp() {
        TestLibrary.resetGlide()
        TestLibrary.detachEarlierApps()
        TestLibrary.registerMediaStore()
        bravo = addSong("Bravo", "Zeta", "Second", track = 2)
        alpha = addSong("alpha", "Zeta", "Second", track = 1)
        charlie = addSong("Charlie", "Anna", "First")
        service = TestLibrary.createAudioService(app.libraryModel.songs.await { it.size == 3 })
    }

    @After
    fun tearDown() {
        TestLibrary.endPlayback(service)
    }

    private inline fun <reified A : Activity> opened(): A {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(A::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.list() = findViewById<RecyclerView>(R.id.activity_item_detail_recycler_view)
    private fun Activity.menu(id: Int) = findViewById<Toolbar>(R.id.activity_item_detail_toolbar).menu.performIdentifierAction(id, 0)
    private fun Activity.fab() = findViewById<View>(R.id.activity_item_detail_floating_action_button).performClick()

    private fun RecyclerView.row(position: Int): RecyclerView.ViewHolder {
        idleUntil("row $position") { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!
    }

    private fun RecyclerView.rows(count: Int) = idleUntil("$count rows") { adapter!!.itemCount == count }

    /** Waits until the queue holds [titles] and plays the one at [position]. */
    private fun plays(titles: List<String>, position: Int) = idleUntil("playing ${titles[position]}") {
        PlaybackQueue.INSTANCE.getUpcomingTracks(false).map { it.title } == titles &&
                PlaybackQueue.INSTANCE.position == position && PlaybackController.currentTrack?.title == titles[position]
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /** Opens the row's item menu and taps the entry titled [entry]; returns the visible entries. */
    private fun itemMenu(row: RecyclerView.ViewHolder, entry: Int): List<String> {
        row.itemView.findViewById<View>(R.id.item_menu).performClick()
        val list = TestLibrary.popupMenu()
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it) as MenuItem }
        val position = items.indexOfFirst { it.title == app.getString(entry) }
        list.performItemClick(null, position, list.adapter.getItemId(position))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return items.map { it.title.toString() }
    }

    private fun shows(view: View, text: String): Boolean = when (view) {
        is TextView -> view.text.toString() == text
        is ViewGroup -> (0 until view.childCount).any { shows(view.getChildAt(it), text) }
        else -> false
    }


    @Test
    fun albumShowsItsTracksPlaysThemAndOpensTheArtist() {
        app.libraryModel.albums.await().first { it.albumName == "Second" }.attachContext(host)
        val album = opened<AlbumActivity>()
        album.list().rows(2)
        idleUntil("header") { album.text(R.id.activity_item_detail_title) == "Second" }
        assertEquals("Zeta", album.text(R.id.activity_item_detail_description))

        album.list().row(1).itemView.performClick()
        plays(listOf("alpha", "Bravo"), 1)
        album.fab()
        plays(listOf("alpha", "Bravo"), 0)

        album.menu(R.id.item_show_artist)
        val artistId = app.libraryModel.songs.value!!.first { it.title == "alpha" }.artistId
        assertEquals(artistId, opened<ArtistActivity>().intent.getLongExtra("artist_id", 0))
    }

    @Test
    fun artistShowsCountsAlbumsAndSongsAndItsBiography() {
        app.libraryModel.artists.await().first { it.artistName == "Zeta" }.attachContext(host)
        val artist = opened<ArtistActivity>()
        idleUntil("header") { artist.text(R.id.activity_item_detail_description) == "1 album \u2022 2 songs" }
        val list = artist.list()
        list.rows(5)

        list.row(4).itemView.performClick()
        plays(listOf("alpha", "Bravo"), 1)
        // a new song of the artist shows in its place below the album rows
        addSong("Delta", "Zeta", "Second", track = 3)
        list.rows(6)
        idleUntil("Delta listed") { (3..5).map { (list.row(it) as SongNormalViewHolder).title.text.toString() } == listOf("alpha", "Bravo", "Delta") }

        assertFalse(artist.menu(R.id.item_biography))
        idleUntil("no biography note") { shows(artist.window.decorView, app.getString(R.string.no_bio)) }

        val bio = File(app.filesDir, "bio.html").apply { writeText("Zeta play <b>loud</b>") }
        val id = app.libraryModel.artists.value!!.first { it.artistName == "Zeta" }.id
        MetadataStore.INSTANCE.saveMetadata(app, id, bio.path, "artist_biography")
        (list.row(1) as HorizontalListHolder).getRecyclerView().row(0).itemView.performClick()
        assertEquals(AlbumActivity::class.java.name, shadowOf(artist).nextStartedActivity.component!!.className)

        app.libraryModel.artists.value!!.first { it.artistName == "Zeta" }.attachContext(host)
        val again = opened<ArtistActivity>()
        idleUntil("artist loaded") { again.text(R.id.activity_item_detail_title) == "Zeta" }
        assertTrue(again.menu(R.id.item_biography))
        assertEquals("Zeta play loud", dialog().contentView!!.text.toString())

        // the artist's songs all gone, the album rows go with them, and come back with a new song
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "artist = ?", arrayOf("Zeta"))
        idleUntil("nothing listed", stepMs = 100) { list.adapter!!.itemCount == 0 && list.childCount == 0 }
        addSong("Echo", "Zeta", "Third")
        idleUntil("album rows and Echo", stepMs = 100) { list.adapter!!.itemCount == 4 && list.childCount == 4 }
    }

    @Test
    fun playlistPlaysAndIsRenamedGivenAnImageReorderedAndTrimmed() {
        val mix = PlaylistManager.instance.getOrCreatePlaylist(resolver, "Mix")
        PlaylistManager.instance.addMembers(resolver, mix, listOf(alpha, bravo, charlie))
        app.libraryModel.playlists.await { it.isNotEmpty() }.first().attachContext(host)
        val playlist = opened<PlaylistActivity>()
        val list = playlist.list()
        list.rows(3)
        idleUntil("header") { playlist.text(R.id.activity_item_detail_description) == "3 songs" }
        assertEquals("Mix", playlist.text(R.id.activity_item_detail_title))

        playlist.fab()
        plays(listOf("alpha", "Bravo", "Charlie"), 0)
        list.row(2).itemView.performClick()
        plays(listOf("alpha", "Bravo", "Charlie"), 2)

        playlist.menu(R.id.item_rename)
        dialog().inputEditText!!.setText("Evening")
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil("renamed") { playlist.text(R.id.activity_item_detail_title) == "Evening" }

        playlist.menu(R.id.item_change_image)
        val picker = shadowOf(playlist).nextStartedActivityForResult
        val image = File(app.filesDir, "cover.png").apply { writeBytes(byteArrayOf(1)) }
        shadowOf(playlist).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertEquals(image.path, MetadataStore.INSTANCE.getMetadataFileUri(app, mix, "playlist").path)

        val touch = PlaylistActivity::class.java.getDeclaredField("swipeDragCallback").apply { isAccessible = true }
                .get(playlist) as ItemTouchHelper.Callback
        val shown = { (list.adapter as PlaylistActivity.PlaylistAdapter).items.map { it.title } }
        // a drag, as the touch helper reports one that ends without a settling animation
        touch.onSelectedChanged(list.row(1), ItemTouchHelper.ACTION_STATE_DRAG)
        touch.onMove(list, list.row(1), list.row(0))
        assertEquals(listOf("Bravo", "alpha", "Charlie"), shown())
        touch.clearView(list, list.row(0))
        touch.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // a swipe: the finger lifts (idle) before the row is handed over as swiped
        touch.onSelectedChanged(list.row(1), ItemTouchHelper.ACTION_STATE_SWIPE)
        touch.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE)
        touch.onSwiped(list.row(1), ItemTouchHelper.END)
        // the list comes back from the store: the move was written there too
        idleUntil("removed") { shown() == listOf("Bravo", "Charlie") }
    }

    @Test
    fun genreListsItsSongsAndPlaysThem() {
        val rock = ContentUris.parseId(resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put("name", "Rock") })!!)
        listOf(charlie, bravo).forEach {
            resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", rock), ContentValues().apply { put("audio_id", it) })
        }
        app.libraryModel.genres.await { it.isNotEmpty() }.first().attachContext(host)
        val genre = opened<GenreActivity>()
        genre.list().rows(2)
        idleUntil("header") { genre.text(R.id.activity_item_detail_title) == "Rock" }
        genre.list().row(1).itemView.performClick()
        val titles = (genre.list().adapter as GenreActivity.GenreAdapter).items.map { it.title!! }
        plays(titles, 1)
        genre.fab()
        plays(titles, 0)
    }

    @Test
    fun favouriteToggleOnADetailScreenFillsTheFavouritesScreenOfItsType() {
        val second = app.libraryModel.albums.await().first { it.albumName == "Second" }
        second.attachContext(host)
        val album = opened<AlbumActivity>()
        idleUntil("album loaded") { album.text(R.id.activity_item_detail_title) == "Second" }
        album.menu(R.id.item_add_to_favorites)
        idleUntil("favourite") { FavoriteUtilsKt.isFavorite(second, app) }

        host.startActivity(Intent(app, FavoritesDetailActivity::class.java).putExtra("type", 2L).putExtra("items", 0))
        val favourites = opened<FavoritesDetailActivity>()
        val grid = favourites.findViewById<RecyclerView>(R.id.activity_favorites_detail_recycler_view)
        grid.rows(1)
        grid.row(0).itemView.performClick()
        assertEquals(second.id, shadowOf(favourites).nextStartedActivity.getLongExtra("album_id", 0))

        album.menu(R.id.item_add_to_favorites)
        idleUntil("no favourite") { !FavoriteUtilsKt.isFavorite(second, app) }
    }

    @Test
    fun createPlaylistTakesANewNameAndRefusesATakenOrEmptyOne() {
        val screen = Robolectric.buildActivity(CreatePlaylistActivity::class.java).setup().get()
        val name = screen.findViewById<EditText>(R.id.activity_create_playlist_name)
        val create = screen.findViewById<View>(R.id.activity_create_playlist_create)
        name.setText("Mix")
        create.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("Mix"), app.libraryModel.playlists.await { it.isNotEmpty() }.map { it.name })

        val again = Robolectric.buildActivity(CreatePlaylistActivity::class.java).setup().get()
        again.findViewById<EditText>(R.id.activity_create_playlist_name).setText("Mix")
        again.findViewById<View>(R.id.activity_create_playlist_create).performClick()
        assertFalse(again.isFinishing)
        assertEquals(app.getString(R.string.playlist_exists), again.findViewById<EditText>(R.id.activity_create_playlist_name).error)

        again.findViewById<EditText>(R.id.activity_create_playlist_name).setText("")
        again.findViewById<View>(R.id.activity_create_playlist_create).performClick()
        assertFalse(again.isFinishing)
        assertEquals(app.getString(R.string.must_not_be_empty), again.findViewById<EditText>(R.id.activity_create_playlist_name).error)
        assertEquals(listOf("Mix"), app.libraryModel.playlists.await().map { it.name })
    }

    private fun search(query: String): RecyclerView {
        val screen = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.activity_search_query).setText(query)
        return screen.findViewById(R.id.activity_search_recycler_view)
    }

    @Test
    fun searchFindsSongsAlbumsAndArtistsAndPlaysOrOpensMore() {
        val sections = search("a")
        sections.rows(2)
        val songs = (sections.row(0) as ListSectionViewHolder).recyclerView
        songs.rows(3)
        val first = songs.row(0).itemView.findViewById<TextView>(R.id.item_title).text as Spanned
        assertEquals("alpha", first.toString())
        assertEquals(0, first.getSpanStart(first.getSpans(0, first.length, ForegroundColorSpan::class.java).single()))

        songs.row(1).itemView.performClick()
        plays(listOf("alpha", "Bravo", "Charlie"), 1)

        (sections.row(0) as ListSectionViewHolder).button.performClick()
        val more = opened<SongSearchDetailActivity>()
        assertEquals("a", more.intent.getStringExtra("query"))

        val zeta = search("zet")
        zeta.rows(1)
        assertEquals(app.getString(R.string.artists),
                (zeta.row(0) as ListSectionViewHolder).title.text.toString())
        // no song but an album and an artist: the artists follow the albums
        val noSong = search("n")
        noSong.rows(2)
        assertEquals(app.getString(R.string.artists), (noSong.row(1) as ListSectionViewHolder).title.text.toString())
        // the artists going from songs, albums and artists leave the albums in the second row
        val three = search("e")
        three.rows(3)
        idleUntil("artists laid out") { three.scrollToPosition(2); three.findViewHolderForAdapterPosition(2) != null }
        (three.context as Activity).findViewById<EditText>(R.id.activity_search_query).setText("r")
        three.rows(2)
        assertEquals(app.getString(R.string.albums), (three.row(1) as ListSectionViewHolder).title.text.toString())

        val none = search("xyz")
        none.rows(1)
        assertEquals(app.getString(R.string.nothing_found), none.row(0).itemView.findViewById<TextView>(R.id.item_title).text.toString())
    }

    @Test
    fun itemMenuQueuesFavoursFilesAndOpensASong() {
        val mix = PlaylistManager.instance.getOrCreatePlaylist(resolver, "Mix")
        PlaybackController.play(listOf(app.libraryModel.songs.value!!.first { it.title == "Charlie" }), 0)
        plays(listOf("Charlie"), 0)
        val songs = (search("bravo").row(0) as ListSectionViewHolder).recyclerView
        val row = songs.row(0)
        val bravoSong = app.libraryModel.songs.value!!.first { it.title == "Bravo" }

        val entries = itemMenu(row, R.string.play_next)
        assertEquals(listOf("Play next", "Add to queue", "Add to favourites", "Add to playlist", "Go to album", "Go to artist", "Delete"), entries)
        assertEquals(listOf("Charlie", "Bravo"), PlaybackQueue.INSTANCE.getUpcomingTracks(false).map { it.title })
        itemMenu(row, R.string.add_to_queue)
        assertEquals(listOf("Charlie", "Bravo", "Bravo"), PlaybackQueue.INSTANCE.getUpcomingTracks(false).map { it.title })

        itemMenu(row, R.string.add_to_favorites)
        idleUntil("favourite") { FavoriteUtilsKt.isFavorite(bravoSong, app) }
        assertTrue(itemMenu(row, R.string.go_to_album).contains("Remove from favourites"))
        assertEquals(bravoSong.albumId, opened<AlbumActivity>().intent.getLongExtra("album_id", 0))
        itemMenu(row, R.string.go_to_artist)
        assertEquals(bravoSong.artistId, opened<ArtistActivity>().intent.getLongExtra("artist_id", 0))

        itemMenu(row, R.string.add_to_playlist)
        idleUntil("playlist choice") { ShadowDialog.getLatestDialog() is MaterialDialog }
        dialog().recyclerView.row(0).itemView.performClick()
        idleUntil("added to Mix") { app.libraryModel.playlists.await().first().songCount == 1 }

        itemMenu(row, R.string.delete)
        idleUntil("deleted") { app.libraryModel.songs.await().none { it.title == "Bravo" } }
        assertFalse(mix == -1L)
    }
}
