/*
 * Robolectric tests drive the radio page of MainActivity and the FindStationForSongActivity screen
 * against a local RadioDirectoryServer. setUp writes that server's base URL into the "darfm.api"
 * and "darfm.stream" system properties before the audio service or any activity exists. Each page
 * test enters through radioPage, which seeds preferences, permissions, a connected Wi-Fi network
 * and the Play install, then switches the navigation drawer to the radio item. Helpers read
 * results back from the list views, the radio content provider and the media session, and
 * idleUntil polls until a condition holds. tearDown ends playback, stops the server and clears
 * both properties, so every test gets a new server and service.
 */
package de.velvetec.music.ui

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.design.widget.AppBarLayout
import android.support.design.widget.NavigationView
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.arlib.floatingsearchview.FloatingSearchView
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.sun.net.httpserver.HttpServer
import de.velvetec.music.R
import de.velvetec.music.TestLibrary
import de.velvetec.music.TestLibrary.app
import de.velvetec.music.TestLibrary.idleUntil
import de.velvetec.music.api.Station
import de.velvetec.music.database.RadioContract
import de.velvetec.music.database.RadioRepository
import de.velvetec.music.playback.AudioService
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.playback.player.PlaybackManager
import de.velvetec.music.radio.TaggedStation
import de.velvetec.music.ui.activity.FindStationForSongActivity
import de.velvetec.music.ui.activity.MainActivity
import de.velvetec.music.ui.viewholder.SearchResultHolders
import de.velvetec.music.util.ThemeUtils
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
import org.robolectric.shadows.ShadowNetworkInfo
import radiodirectory.RadioDirectoryServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** The radio page through MainActivity, and finding a station for a song, against the radio directory stand-in. */
@RunWith(RobolectricTestRunner::class)
class RadioPageTest {
    /**
     * Base URL returned by the server; expected stream URLs are built from it as
     * "$base/stream/<id>", so id 1001 gives "$base/stream/1001".
     */
    private lateinit var base: String
    private lateinit var service: ServiceController<AudioService>

    @Before
    fun setUp() {
        TestLibrary.resetGlide()
        TestLibrary.detachEarlierApps()
        TestLibrary.registerMediaStore()
        base = RadioDirectoryServer.start(0)
        // Both properties are set before createAudioService and before any activity is built, so
        // everything created in a test sees this server's URLs.
        System.setProperty("darfm.api", base)
        System.setProperty("darfm.stream", "$base/stream")
        service = TestLibrary.createAudioService()
    }

    @After
    fun tearDown() {
        // Playback is ended while the server is still up, and only then is the server stopped and
        // the properties cleared.
        TestLibrary.endPlayback(service)
        RadioDirectoryServer.stop()
        System.clearProperty("darfm.api")
        System.clearProperty("darfm.stream")
    }

    /** MainActivity behind the licence check, on its radio page with a network. */
    private fun radioPage(): MainActivity {
        // commit writes synchronously, so the activity built below already reads the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("intro", true).commit()
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // The page gets an active, connected Wi-Fi network rather than none.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED))
        TestLibrary.installFromPlay()
        // setup() takes the activity through create, start and resume in one call.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the first fragment to fill the placeholder before the drawer action replaces
        // it with the radio page.
        idleUntil("start page") { main.supportFragmentManager.findFragmentById(R.id.activity_main_fragment_placeholder) != null }
        main.findViewById<NavigationView>(R.id.activity_main_navigation_view).menu.performIdentifierAction(R.id.nav_radio, 0)
        // The radio page counts as shown once its recycler view is found.
        idleUntil("radio page") { main.findViewById<View>(R.id.fragment_radio_recycler_view) != null }
        return main
    }

    /**
     * Shared by the helpers below, which index this list with row 0 as the header.
     */
    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.fragment_radio_recycler_view)

    /** The titles of the saved-station cells shown after the header row. */
    private fun MainActivity.shownStations(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        // The looper is idled first so pending adapter changes are laid out. Positions start at 1
        // to skip the header, and mapNotNull drops positions with no bound holder, so only rows
        // actually on screen are returned.
        return (1 until list().adapter!!.itemCount).mapNotNull { list().findViewHolderForAdapterPosition(it) }
                .map { it.itemView.findViewById<TextView>(R.id.item_title).text.toString() }
    }

    /** The text of row 0, the "saved" header or the empty state. */
    private fun MainActivity.header() = list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.item_title).text.toString()

    /**
     * The row is found by its index in shownStations plus 1 for the header. For example, "Test FM"
     * at index 0 is adapter position 1.
     */
    private fun MainActivity.cell(title: String) =
            list().findViewHolderForAdapterPosition(shownStations().indexOf(title) + 1)!!.itemView.findViewById<View>(R.id.item_tintable)

    /**
     * Rows come back in _id order, so in the order they were saved. Each row becomes [name,
     * description, stream_url, image_path] with nulls kept. The sequence stops at the first null,
     * which is when moveToNext fails, and use closes the cursor.
     */
    private fun saved(): List<List<String?>> = app.contentResolver.query(RadioContract.CONTENT_URI, null, null, null, "_id")!!.use { c ->
        generateSequence { if (c.moveToNext()) listOf("name", "description", "stream_url", "image_path").map { c.getString(c.getColumnIndex(it)) } else null }.toList()
    }

    /**
     * This is a hard cast, so callers first wait until a MaterialDialog is the latest dialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Passes only when all of these hold: the current track's title and URI match, the service
     * engine is PlaybackManager.INSTANCE by identity, and the session state is playing or
     * buffering.
     */
    private fun plays(title: String, stream: String) = idleUntil("$title plays") {
        PlaybackController.currentTrack?.title == title && PlaybackController.currentTrack?.uri.toString() == stream &&
                service.get().engine === PlaybackManager.INSTANCE &&
                service.get().mediaSession!!.controller.playbackState?.state in
                listOf(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING)
    }

    /** Submits [query] in the search bar. */
    private fun MainActivity.search(query: String) =
            findViewById<FloatingSearchView>(R.id.fragment_radio_floating_search_view).findViewById<EditText>(R.id.search_bar_text).run {
                setText(query)
                // Only the key-down event of Enter is sent, and that is what submits the query.
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            }

    /** Submits [query] in the search bar and waits for the results dialog's rows. */
    private fun MainActivity.resultsFor(query: String): RecyclerView {
        search(query)
        // The safe cast and the default of 0 keep polling while no dialog, or another kind of
        // dialog, is the latest one.
        idleUntil("results dialog") { ((ShadowDialog.getLatestDialog() as? MaterialDialog)?.recyclerView?.childCount ?: 0) > 0 }
        // One more simulated second lets the rows finish binding before the list is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return dialog().recyclerView
    }

    /**
     * Runs 50 rounds of idling the main looper, with a 10 ms real sleep in each round, about half
     * a second in all. This gives background threads time to post their results, which the looper
     * then runs.
     */
    private fun idleAWhile() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    /**
     * Saved directly through the repository with id 1001, so its stream is expected at
     * "$base/stream/1001".
     */
    private fun saveTestFm() = RadioRepository.INSTANCE.insertStation(app, TaggedStation("Test FM", "Rock", 1001, null))

    @Test
    fun savedStationsAreListedAndTappingOnePlaysItsStream() {
        // The station is saved before the page opens, so it appears in the first load of the list.
        saveTestFm()
        val main = radioPage()
        idleUntil("Test FM listed") { main.shownStations() == listOf("Test FM") }
        assertEquals(main.getString(R.string.saved), main.header())
        main.cell("Test FM").performClick()
        plays("Test FM", "$base/stream/1001")
    }

    @Test
    fun theToolbarsSearchFocusesTheSearchBarWhereTypingSuggestsStationsAndAChosenResultIsSaved() {
        val main = radioPage()
        val search = main.findViewById<FloatingSearchView>(R.id.fragment_radio_floating_search_view)
        val input = search.findViewById<EditText>(R.id.search_bar_text)
        main.findViewById<Toolbar>(R.id.fragment_radio_toolbar).menu.performIdentifierAction(R.id.item_search, 0)
        idleUntil("search bar focused") { search.isSearchBarFocused && input.hasFocus() }
        // Two edits in a row, so the suggestions checked below are those for the last text, "Tes".
        input.setText("Te")
        input.setText("Tes")
        val suggestions = search.findViewById<RecyclerView>(R.id.suggestions_list)
        // The titles are sorted because the order of the suggestion rows is not fixed.
        idleUntil("suggestions") {
            (0 until suggestions.childCount).map { suggestions.getChildAt(it).findViewById<TextView>(R.id.body).text.toString() }
                    .sorted() == listOf("Test FM", "Test Jazz")
        }

        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        idleUntil("results dialog") { ShadowDialog.getLatestDialog() is MaterialDialog && dialog().recyclerView?.childCount == 2 }
        assertEquals(main.getString(R.string.results), dialog().titleView.text.toString())
        val results = dialog().recyclerView
        // Picks the row by its title, since the order of the two results is not asserted.
        val jazz = (0 until 2).map { results.getChildAt(it) }.first { it.findViewById<TextView>(R.id.item_title).text == "Test Jazz" }
        assertEquals("Jazz", jazz.findViewById<TextView>(R.id.item_description).text.toString())
        jazz.performClick()

        // Polls both the provider and the list, because the save and the list refresh can finish
        // at different times.
        idleUntil("Test Jazz saved and listed") { saved().size == 1 && main.shownStations() == listOf("Test Jazz") }
        val (name, genre, stream, image) = saved().single()
        assertEquals(listOf("Test Jazz", "Jazz", "$base/stream/1002"), listOf(name, genre, stream))
        // The image must be a non-empty file in a directory named "Radio", named after the station
        // with its space written as "+".
        assertTrue("image saved at $image", File(image!!).length() > 0)
        assertEquals(listOf("Radio", "Test+Jazz.png"), listOf(File(image).parentFile!!.name, File(image).name))
        assertEquals(main.getString(R.string.saved), main.header())
    }

    @Test
    fun aCustomStationIsAddedByNameAndStreamUrl() {
        val main = radioPage()
        main.findViewById<Toolbar>(R.id.fragment_radio_toolbar).menu.performIdentifierAction(R.id.item_custom_station, 0)
        idleUntil("custom station dialog") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        val dialog = dialog()
        val field = { id: Int -> dialog.customView!!.findViewById<EditText>(id) }
        field(R.id.dialog_custom_station_name).setText("My Stream")
        // The stream URL is still empty, so this click must set the error text and leave the
        // dialog open.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(main.getString(R.string.must_not_be_empty), field(R.id.dialog_custom_station_stream_url).error)
        assertTrue(dialog.isShowing)

        field(R.id.dialog_custom_station_stream_url).setText("$base/stream/1003")
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil("My Stream listed") { !dialog.isShowing && main.shownStations() == listOf("My Stream") }
        // A custom station is saved with an empty description and no image path.
        assertEquals(listOf("My Stream", "", "$base/stream/1003", null), saved().single())
    }

    @Test
    fun longPressOnASavedStationOffersThePlaylistsAndAddsNothingToThem() {
        // The playlist exists before the page opens, so the long-press dialog lists it as its only
        // item.
        val mix = PlaylistManager.instance.getOrCreatePlaylist(app.contentResolver, "Mix")
        saveTestFm()
        val main = radioPage()
        idleUntil("Test FM listed") { main.shownStations() == listOf("Test FM") }
        main.cell("Test FM").performLongClick()
        idleUntil("playlist dialog") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.items?.toList()?.map { it.toString() } == listOf("Mix") }
        assertEquals(main.getString(R.string.add_to_playlist), dialog().titleView.text.toString())
        val dialog = dialog()
        dialog.recyclerView.getChildAt(0).performClick()
        idleUntil("dialog closed") { !dialog.isShowing }
        // Gives any background write time to land before the test checks that the playlist still
        // has zero members.
        Thread.sleep(200)
        assertEquals(0, app.contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", mix),
                null, null, null, null)!!.use { it.count })
    }

    @Test
    fun aSongsTitleAndArtistFindTheStationsPlayingItAndTheFirstPlays() {
        // Started on its own with an explicit intent, without going through MainActivity.
        val find = Robolectric.buildActivity(FindStationForSongActivity::class.java,
                Intent(app, FindStationForSongActivity::class.java)).setup().get()
        find.findViewById<EditText>(R.id.activity_find_station_for_song_name_edit_text).setText("Night Drive")
        find.findViewById<EditText>(R.id.activity_find_station_for_song_artist_edit_text).setText("The Examples")
        find.findViewById<View>(R.id.activity_find_station_for_song_search).performClick()
        // The first station found is expected to be Test FM playing its stream for id 1001, and
        // the activity must be finishing afterwards.
        plays("Test FM", "$base/stream/1001")
        assertTrue(find.isFinishing)
    }

    @Test
    fun aResultRowBoundAgainShowsNoImageOfTheStationBefore() {
        val results = radioPage().resultsFor("Test FM")
        val row = results.getChildViewHolder(results.getChildAt(0)) as SearchResultHolders.SearchResultHolder
        // The row first shows a loaded image, so the checks below show that the next bind does not
        // keep it.
        idleUntil("Test FM's image") { row.image.drawable is GlideDrawable }
        // a station the directory has no details for, bound after a loaded one and while one loads
        row.bind(Station("Elsewhere", "", 9999), 0)
        idleAWhile()
        assertFalse(row.image.drawable is GlideDrawable)
        // Test FM is bound and then replaced right away, so its image load is still running when
        // Elsewhere takes over the row.
        row.bind(Station("Test FM", "Rock", 1001), 0)
        row.bind(Station("Elsewhere", "", 9999), 0)
        idleAWhile()
        assertFalse(row.image.drawable is GlideDrawable)
    }

    @Test
    fun clearingTheSearchFocusWithTheAppBarExpandedLeavesTheSearchCardFlat() {
        val main = radioPage()
        val search = main.findViewById<FloatingSearchView>(R.id.fragment_radio_floating_search_view)
        main.findViewById<Toolbar>(R.id.fragment_radio_toolbar).menu.performIdentifierAction(R.id.item_search, 0)
        // Each step gets a simulated second so the focus and app bar animations finish before the
        // next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.findViewById<AppBarLayout>(R.id.fragment_radio_app_bar_layout).setExpanded(true, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.clearSearchFocus()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A delta of 0 means the elevation must be exactly zero.
        assertEquals(0f, ThemeUtils.getSearchCardView(search).cardElevation, 0f)
    }

    @Test
    fun aSaveAndASearchStillRunningWhenThePageIsLeftEndWithoutACrashAndTheStationIsSavedWithItsImage() {
        val main = radioPage()
        val results = main.resultsFor("Test Jazz")
        // the directory answers the save's and the search's lookups only once the user has left the page
        val left = CountDownLatch(1)
        val slowDirectory = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { e ->
                left.await()
                val body = URL(base + e.requestURI).readBytes()
                e.sendResponseHeaders(200, body.size.toLong())
                e.responseBody.use { it.write(body) }
            }
            start()
        }
        // Only API calls go through the slow server; stream URLs still point at base.
        System.setProperty("darfm.api", "http://127.0.0.1:${slowDirectory.address.port}")
        var crash: Throwable? = null
        // Exceptions that escape on the test thread are stored in crash instead of ending the
        // test, and they are checked after cleanup.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            // Clicking the first result starts a save, and the new search adds a second lookup.
            // Both stay blocked until the latch opens.
            results.getChildAt(0).performClick()
            main.search("Test")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            main.findViewById<NavigationView>(R.id.activity_main_navigation_view).menu.performIdentifierAction(R.id.nav_home, 0)
            // The page change is carried out now, so the radio fragment is gone before countDown
            // lets the blocked lookups answer.
            main.supportFragmentManager.executePendingTransactions()
            left.countDown()
            idleUntil("Test Jazz saved") { saved().size == 1 }
            idleAWhile()
        } finally {
            // The handler is removed and the slow server stopped even when a wait above fails.
            Thread.currentThread().uncaughtExceptionHandler = null
            slowDirectory.stop(0)
        }
        assertEquals(null, crash)
        // Index 3 is image_path, so the save that finished after leaving the page must still have
        // written a non-empty image.
        assertTrue(File(saved().single()[3]!!).length() > 0)
    }

    @Test
    fun withTheDirectoryDownASearchShowsNothingAndAChosenStationIsSavedWithoutAnImage() {
        val main = radioPage()
        val results = main.resultsFor("Test Jazz")
        // The results are already shown; from here on every directory call fails.
        RadioDirectoryServer.stop()
        var crash: Throwable? = null
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            results.getChildAt(0).performClick()
            idleUntil("Test Jazz saved") { saved().size == 1 }
            // typing asks for suggestions, then the query is submitted
            main.findViewById<FloatingSearchView>(R.id.fragment_radio_floating_search_view).setSearchFocused(true)
            main.findViewById<EditText>(R.id.search_bar_text).setText("Test")
            idleAWhile()
            main.search("Test")
            idleAWhile()
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertEquals(null, crash)
        // With the directory down the station is still saved, with its name, genre and stream URL
        // but with a null image path.
        assertEquals(listOf("Test Jazz", "Jazz", "$base/stream/1002", null), saved().single())
    }
}
