/*
 * Drives MainActivity under Robolectric to check the home page and each library tab. Songs are put
 * into the test MediaStore, the start_page preference picks which page opens, and the tests click
 * rows, buttons and menus, then wait until the playback queue, the started intents or the list
 * contents match. The helpers build on each other: controller writes the preferences, grants
 * storage and installs the app before building the activity; tab selects a tab and finds its page
 * by the pager's fragment tag; row scrolls a RecyclerView until a holder exists; plays and
 * playsShuffled poll the queue and the controller. tearDown ends any playback service a test
 * started.
 */
package de.velvetec.music.ui

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentUris
import android.content.ContentValues
import android.os.Looper
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.support.design.widget.NavigationView
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import de.velvetec.music.R
import de.velvetec.music.TestLibrary
import de.velvetec.music.TestLibrary.addSong
import de.velvetec.music.TestLibrary.app
import de.velvetec.music.TestLibrary.await
import de.velvetec.music.TestLibrary.idleUntil
import de.velvetec.music.adapter.MusicAdapters.MixedMusicAdapter
import de.velvetec.music.media.Song
import de.velvetec.music.playback.AudioService
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.playback.PlaybackQueue
import de.velvetec.music.ui.activity.AlbumActivity
import de.velvetec.music.ui.activity.ArtistActivity
import de.velvetec.music.ui.activity.CreatePlaylistActivity
import de.velvetec.music.ui.activity.FavoritesDetailActivity
import de.velvetec.music.ui.activity.GenreActivity
import de.velvetec.music.ui.activity.MainActivity
import de.velvetec.music.ui.activity.PlaylistActivity
import de.velvetec.music.ui.activity.SearchActivity
import de.velvetec.music.ui.activity.SettingsActivity
import de.velvetec.music.ui.fragment.LibraryFragment
import de.velvetec.music.ui.fragment.SettingsFragment
import de.velvetec.music.ui.fragment.library.AlbumsFragment
import de.velvetec.music.ui.fragment.library.ArtistsFragment
import de.velvetec.music.ui.fragment.library.SongsFragment
import de.velvetec.music.ui.fragment.library.LibraryGridFragment
import de.velvetec.music.ui.fragment.library.PlaylistsFragment
import de.velvetec.music.ui.viewholder.EmptyStateViewHolder
import de.velvetec.music.ui.viewholder.SectionViewHolders.HeaderSectionViewHolder
import de.velvetec.music.ui.viewholder.SectionViewHolders.ListSectionViewHolder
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** The home page and the library tabs, driven through MainActivity on the MediaStore stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryPagesTest {
    /**
     * Null until songs() creates the service; tearDown receives it either way.
     */
    private var service: ServiceController<AudioService>? = null
    private val resolver get() = app.contentResolver
    /**
     * Titles in the order the lists are expected to show them, compared without case, so lowercase
     * alpha comes before Bravo.
     */
    private val all = listOf("alpha", "Bravo", "Charlie")

    @Before
    fun setUp() {
        TestLibrary.resetGlide()
        TestLibrary.detachEarlierApps()
        TestLibrary.registerMediaStore()
    }

    @After
    fun tearDown() {
        TestLibrary.endPlayback(service)
    }

    /** Three songs, playable through the service. */
    private fun songs() {
        // Inserted as Bravo, alpha, Charlie with falling dateAdded, so last-added order is Bravo,
        // alpha, Charlie while title order is alpha, Bravo, Charlie. Bravo and alpha share the
        // album Second and the artist Zeta.
        addSong("Bravo", "Zeta", "Second", track = 2, dateAdded = 30)
        addSong("alpha", "Zeta", "Second", track = 1, dateAdded = 20)
        addSong("Charlie", "Anna", "First", dateAdded = 10)
        // The service is created only once the library model holds all three songs, so it receives
        // the full list.
        service = TestLibrary.createAudioService(app.libraryModel.songs.await { it.size == 3 })
    }

    private fun started(startPage: String): MainActivity = controller(startPage).get()

    private fun controller(startPage: String): ActivityController<MainActivity> {
        // commit writes synchronously, so the values are in place before setup reads them. intro
        // true keeps the intro from starting, and start_page picks the first page.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("intro", true)
                .putString("start_page", startPage).commit()
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        TestLibrary.installFromPlay()
        // setup takes the activity through create, start and resume in one call.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun home() = started("0").findViewById<RecyclerView>(R.id.fragment_home_recycler_view)

    private fun MainActivity.tabs() = findViewById<TabLayout>(R.id.fragment_library_tab_layout)

    /** Selects library tab [index] and returns its page. */
    private fun MainActivity.tab(index: Int): Fragment {
        tabs().getTabAt(index)!!.select()
        val pages = supportFragmentManager.findFragmentById(R.id.activity_main_fragment_placeholder)!!.childFragmentManager
        // The tag pairs the pager's view id with the page index, as FragmentPagerAdapter names its
        // pages, which lets the page be found in the library fragment's child manager.
        val tag = "android:switcher:${R.id.fragment_library_view_pager}:$index"
        // Selecting a tab only begins the switch, so the page is returned only once its fragment
        // has a view.
        idleUntil("tab $index") { pages.findFragmentByTag(tag)?.view != null }
        return pages.findFragmentByTag(tag)!!
    }

    private fun MainActivity.list(index: Int) = tab(index).view as RecyclerView

    private fun RecyclerView.row(position: Int): RecyclerView.ViewHolder {
        // Scrolling is repeated inside the wait because a holder exists only for a position that
        // has been laid out.
        idleUntil("row $position") {
            scrollToPosition(position)
            findViewHolderForAdapterPosition(position) != null
        }
        return findViewHolderForAdapterPosition(position)!!
    }

    /**
     * Waits on the adapter's item count, not on bound views.
     */
    private fun RecyclerView.rows(count: Int) = idleUntil("$count rows") { adapter!!.itemCount == count }

    private fun RecyclerView.ViewHolder.text(id: Int = R.id.item_title) = itemView.findViewById<TextView>(id).text.toString()

    /**
     * Visits every position through row, so off-screen items are scrolled into view before their
     * text is read.
     */
    private fun RecyclerView.texts(id: Int = R.id.item_title) = (0 until adapter!!.itemCount).map { row(it).text(id) }

    /**
     * Track titles in queue order; the !! fails on a track with no title.
     */
    private fun titles() = PlaybackQueue.INSTANCE.getUpcomingTracks(false).map { it.title!! }

    /**
     * Waits until three things agree: the queue holds exactly these titles in order, its position
     * is the index, and the current track has that title. For example, plays(all, 1) waits for the
     * queue alpha, Bravo, Charlie at position 1 with Bravo playing.
     */
    private fun plays(titles: List<String>, position: Int) = idleUntil("playing ${titles[position]}") {
        titles() == titles && PlaybackQueue.INSTANCE.position == position && PlaybackController.currentTrack?.title == titles[position]
    }

    /**
     * Shuffling changes the order, so only the set of titles is compared, each side sorted
     * case-insensitively, together with the shuffled flag and running playback.
     */
    private fun playsShuffled(titles: List<String>) = idleUntil("shuffled $titles") {
        PlaybackQueue.INSTANCE.isShuffled && titles().sortedBy { it.lowercase() } == titles.sortedBy { it.lowercase() } &&
                PlaybackController.isPlaying()
    }

    /**
     * Takes the next activity the app started and asserts its class; each call consumes one
     * started intent.
     */
    private fun opened(activity: Class<*>) = shadowOf(app).nextStartedActivity.also {
        assertEquals(activity.name, it.component!!.className)
    }

    /**
     * The most recent dialog, cast to MaterialDialog; the cast fails if another kind of dialog is
     * the latest.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog


    @Test
    fun homeShowsTheFirstSongsUntilOneIsPlayedThenMostPlayedLastAddedAndRecentlyPlayed() {
        songs()
        val home = home()
        // Before anything has played, home has two sections: first songs and last added.
        home.rows(2)
        val first = home.row(0) as ListSectionViewHolder
        assertEquals(app.getString(R.string.first_song), first.title.text.toString())
        assertEquals(all, first.recyclerView.texts())
        val lastAdded = home.row(1) as ListSectionViewHolder
        assertEquals(app.getString(R.string.last_added), lastAdded.title.text.toString())
        // Last added is ordered newest first: dateAdded 30, 20, 10 gives Bravo, alpha, Charlie.
        assertEquals(listOf("Bravo", "alpha", "Charlie"), (lastAdded.recyclerView.adapter as MixedMusicAdapter).items.map { (it as Song).title })
        // the small tiles are a few to the strip's width
        assertTrue(lastAdded.recyclerView.row(0).itemView.width in 1 until lastAdded.recyclerView.width / 3)

        // Tapping the second first-song tile plays the whole list from index 1, which is Bravo.
        first.recyclerView.row(1).itemView.performClick()
        plays(all, 1)
        home.rows(3)
        // After a play a third section appears and most played moves to the top, so row 0 is read
        // again inside the wait.
        idleUntil("most played") { (home.row(0) as ListSectionViewHolder).title.text == app.getString(R.string.most_played) }
        val mostPlayed = home.row(0) as ListSectionViewHolder
        mostPlayed.recyclerView.rows(1)
        assertEquals("Bravo", mostPlayed.recyclerView.row(0).text())
        // Recently played is the third section once a song has played.
        val recent = home.row(2) as ListSectionViewHolder
        assertEquals(app.getString(R.string.recently_played), recent.title.text.toString())
        recent.recyclerView.rows(1)
        assertEquals("Bravo", recent.recyclerView.row(0).text())
    }

    @Test
    fun homeShowsTheEmptyStateWithoutMusic() {
        val home = home()
        // With no songs, the list holds a single row: the no-music note.
        home.rows(1)
        assertEquals(app.getString(R.string.no_music), home.row(0).text())
        // music added later replaces the empty state
        songs()
        // The two sections appear without the page being reopened.
        home.rows(2)
        idleUntil("first songs") { (home.row(0) as? ListSectionViewHolder)?.title?.text == app.getString(R.string.first_song) }
    }

    @Test
    fun homeToolbarSearchOpensTheSearchScreen() {
        val main = started("0")
        // performIdentifierAction returns true only when the search item was handled.
        assertTrue(main.findViewById<Toolbar>(R.id.fragment_home_toolbar).menu.performIdentifierAction(R.id.item_search, 0))
        opened(SearchActivity::class.java)
    }

    @Test
    fun libraryTabsAreSongsAlbumsArtistsPlaylistsAndGenresOnlyWhenSwitchedOn() {
        // The controller is kept so its activity can be read again after the settings result.
        val controller = controller("1")
        val main = controller.get()
        val pages = listOf(SongsFragment::class.java, AlbumsFragment::class.java,
                ArtistsFragment::class.java, PlaylistsFragment::class.java)
        assertEquals(4, main.tabs().tabCount)
        // Tab indexes map to pages in this order: 0 songs, 1 albums, 2 artists, 3 playlists.
        pages.forEachIndexed { index, page -> assertEquals(page, main.tab(index).javaClass) }
        // the page's view made again for the same fragment, as on its way back from a back stack
        val library = main.supportFragmentManager.findFragmentById(R.id.activity_main_fragment_placeholder)!!
        // Detaching and then attaching the library fragment destroys and rebuilds its view; the
        // tab count and pager adapter must be set up again on the new view.
        main.supportFragmentManager.beginTransaction().detach(library).commitNow()
        main.supportFragmentManager.beginTransaction().attach(library).commitNow()
        assertEquals(4, main.tabs().tabCount)
        assertTrue(main.findViewById<ViewPager>(R.id.fragment_library_view_pager).adapter is LibraryFragment.LibraryAdapter)

        main.findViewById<NavigationView>(R.id.activity_main_navigation_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        // Settings is started for a result, and the intent it was started with builds the settings
        // activity the test then drives.
        val request = shadowOf(main).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        val fragment = settings.fragmentManager.findFragmentById(R.id.activity_settings_fragment_placeholder) as SettingsFragment
        (fragment.findPreference("genres") as SwitchPreference).isChecked = true
        // Finishing settings sets its result code. That code is handed back to the main screen,
        // and the looper is idled so the main screen can act on it.
        settings.finish()
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).resultCode, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Read through the controller once the result is handled: the genres switch adds a fifth
        // tab, which is a grid page.
        val again = controller.get()
        assertEquals(5, again.tabs().tabCount)
        assertEquals(LibraryGridFragment::class.java, again.tab(4).javaClass)
    }

    @Test
    fun songsTabListsTheSongsPlaysATappedOneAndItsShuffleButtonPlaysAllShuffled() {
        songs()
        val list = started("1").list(0)
        // Four rows: a header with the shuffle button at 0, then the three songs in title order.
        list.rows(4)
        assertEquals(all, (1..3).map { list.row(it).text() })
        // Row 3 is the third song, Charlie, so the whole list plays from index 2.
        list.row(3).itemView.performClick()
        plays(all, 2)

        val header = list.row(0) as HeaderSectionViewHolder
        assertEquals(app.getString(R.string.shuffle), header.button.text.toString())
        header.button.performClick()
        playsShuffled(all)
    }

    @Test
    fun albumsTabListsTheAlbumsAndATapOpensOne() {
        songs()
        val list = started("1").list(1)
        list.rows(3)
        // Albums follow a header row in name order, First then Second, so row 2 is Second.
        assertEquals(listOf("First", "Second"), (1..2).map { list.row(it).text() })
        list.row(2).itemView.performClick()
        val second = app.libraryModel.albums.value!!.single { it.albumName == "Second" }
        // The intent carries the album's id under album_id; a missing extra gives the default 0,
        // which would not match.
        assertEquals(second.id, opened(AlbumActivity::class.java).getLongExtra("album_id", 0))
    }

    @Test
    fun artistsTabListsTheArtistsAndATapOpensOne() {
        songs()
        val list = started("1").list(2)
        list.rows(3)
        // Artist rows show their name in item_name rather than item_title; Anna sorts before Zeta.
        assertEquals(listOf("Anna", "Zeta"), (1..2).map { list.row(it).text(R.id.item_name) })
        list.row(1).itemView.performClick()
        val anna = app.libraryModel.artists.value!!.single { it.artistName == "Anna" }
        assertEquals(anna.id, opened(ArtistActivity::class.java).getLongExtra("artist_id", 0))
    }

    @Test
    fun favouritesStripsShowTheFavouritesAndMoreOpensTheFavouritesScreenOfTheirType() {
        songs()
        FavoriteUtilsKt.setFavorite(app.libraryModel.songs.value!!.single { it.title == "Charlie" }, app, true)
        // Favourites are told apart by media id alone: the three chosen items have different ids.
        FavoriteUtilsKt.setFavorite(app.libraryModel.albums.await().single { it.albumName == "First" }, app, true)
        FavoriteUtilsKt.setFavorite(app.libraryModel.artists.await().single { it.artistName == "Zeta" }, app, true)
        val controller = controller("1")
        val main = controller.get()
        // Tabs 0, 1 and 2 are expected to open the favourites screen with types 1, 2 and 3; each
        // tab has exactly one favourite.
        listOf(1L, 2L, 3L).forEachIndexed { tab, type ->
            val list = main.list(tab)
            // The songs tab holds the favourites strip plus its header and three songs, five rows;
            // the albums and artists tabs hold the strip, a header and two rows, four.
            idleUntil("favourites on tab $tab") { list.adapter!!.itemCount == (if (tab == 0) 5 else 4) }
            val strip = list.row(0) as ListSectionViewHolder
            assertEquals(app.getString(R.string.favorites), strip.title.text.toString())
            strip.recyclerView.rows(1)
            // Only the songs strip's first entry is checked by its title.
            if (tab == 0) assertEquals("Charlie", strip.recyclerView.row(0).text())
            assertEquals(app.getString(R.string.more), strip.button.text.toString())
            strip.button.performClick()
            assertEquals(type, opened(FavoritesDetailActivity::class.java).getLongExtra("type", 0))
            // The same activity goes through the lifecycle and is reused for the next tab.
            controller.pause().stop().restart().start().resume() // back from the favourites screen
        }
        // all music deleted while favourites show: each tab shows its empty state
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null)
        (0..2).forEach { tab ->
            val list = main.list(tab)
            // Each tab shrinks to a single row whose holder is the empty-state holder; the wait
            // polls with a step of 100.
            idleUntil("empty tab $tab", stepMs = 100) { list.adapter!!.itemCount == 1 && list.findViewHolderForAdapterPosition(0) is EmptyStateViewHolder }
        }
    }

    private fun playlistRow(): RecyclerView.ViewHolder {
        // Titles are sorted with the default case-sensitive order, where uppercase comes first, so
        // the songs go in as Bravo, Charlie, alpha.
        val ids = app.libraryModel.songs.await().sortedBy { it.title }.map { it.id }
        // getOrCreatePlaylist gives the Mix playlist, and the songs are added to it in that order.
        PlaylistManager.instance.addMembers(resolver, PlaylistManager.instance.getOrCreatePlaylist(resolver, "Mix"), ids)
        // The activity starts only after the library model lists the playlist.
        app.libraryModel.playlists.await { it.isNotEmpty() }
        val list = started("1").list(3)
        // The first row is read again inside the wait because the list can fill after the activity
        // starts.
        idleUntil("Mix listed") { list.row(0).text() == "Mix" }
        return list.row(0)
    }

    @Test
    fun playlistsTabPlaysOrShufflesAPlaylistAndATapOpensIt() {
        songs()
        val row = playlistRow()
        // The playlist's own order from playlistRow, not title order.
        val mix = listOf("Bravo", "Charlie", "alpha")
        row.itemView.findViewById<View>(R.id.item_play).performClick()
        plays(mix, 0)
        row.itemView.findViewById<View>(R.id.item_shuffle).performClick()
        playsShuffled(mix)
        row.itemView.performClick()
        val id = app.libraryModel.playlists.value!!.single().id
        assertEquals(id, opened(PlaylistActivity::class.java).getLongExtra("playlist_id", 0))
    }

    @Test
    fun longPressOnAPlaylistDeletesItAfterTheDialog() {
        songs()
        val row = playlistRow()
        // performLongClick returns true only when the long press was handled, here by the delete
        // dialog.
        assertTrue(row.itemView.performLongClick())
        assertEquals(app.getString(R.string.delete_playlist), dialog().titleView.text.toString())
        // Confirming with the positive button deletes the playlist; the wait ends when the model
        // holds no playlists.
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        app.libraryModel.playlists.await { it.isEmpty() }
    }

    @Test
    fun theFabShowsOnThePlaylistsTabAndOpensCreatePlaylist() {
        val main = started("1")
        val fab = main.findViewById<View>(R.id.fragment_library_floating_action_button)
        // Hidden on the first tab shown; it appears only once the playlists tab is selected.
        assertEquals(View.GONE, fab.visibility)
        main.tab(3)
        idleUntil("fab shown") { fab.visibility == View.VISIBLE }
        fab.performClick()
        opened(CreatePlaylistActivity::class.java)
    }

    @Test
    fun genresTabListsTheGenresATapOpensOneAndItsShuffleButtonPlaysItShuffled() {
        songs()
        // The genre's id is parsed from the URI that insert returns, and the same id is used for
        // its members URI.
        val rock = ContentUris.parseId(resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put("name", "Rock") })!!)
        // Every song except alpha joins Rock, so shuffling the genre plays only Bravo and Charlie.
        app.libraryModel.songs.value!!.filter { it.title != "alpha" }.forEach {
            resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", rock), ContentValues().apply { put("audio_id", it.id) })
        }
        // The genres switch is set before the activity starts, so the fifth tab exists from the
        // start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("genres", true).commit()
        val list = started("1").list(4)
        // Genre rows show their name in item_name.
        idleUntil("Rock listed") { list.row(0).text(R.id.item_name) == "Rock" }
        list.row(0).itemView.performClick()
        assertEquals(rock, opened(GenreActivity::class.java).getLongExtra("genre_id", 0))
        list.row(0).itemView.findViewById<View>(R.id.item_shuffle).performClick()
        playsShuffled(listOf("Bravo", "Charlie"))
    }

    @Test
    fun theMenuOnASongRowOffersDeleteAndDeletesTheSongFromTheTab() {
        songs()
        val list = started("1").list(0)
        list.rows(4)
        // Row 2 is Bravo, the second song after the header.
        list.row(2).itemView.findViewById<View>(R.id.item_menu).performClick()
        val menu = TestLibrary.popupMenu()
        // The menu entries are collected so delete can be found by its text, not by a fixed
        // position; the assertion message lists all entries if delete is missing.
        val entries = (0 until menu.adapter.count).map { (menu.adapter.getItem(it) as MenuItem).title.toString() }
        val delete = entries.indexOf(app.getString(R.string.delete))
        assertTrue(entries.toString(), delete >= 0)
        // Clicking by position and id runs the delete entry.
        menu.performItemClick(null, delete, menu.adapter.getItemId(delete))
        list.rows(3)
        // The list shrinks to the header and two songs.
        assertEquals(listOf("alpha", "Charlie"), (1..2).map { list.row(it).text() })
        // The library model no longer holds Bravo either.
        assertFalse(app.libraryModel.songs.await().any { it.title == "Bravo" })
    }
}
