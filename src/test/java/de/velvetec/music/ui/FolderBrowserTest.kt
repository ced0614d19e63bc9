package de.velvetec.music.ui

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentValues
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import de.velvetec.music.R
import de.velvetec.music.TestLibrary
import de.velvetec.music.TestLibrary.app
import de.velvetec.music.TestLibrary.await
import de.velvetec.music.TestLibrary.idleUntil
import de.velvetec.music.playback.AudioService
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.playback.PlaybackQueue
import de.velvetec.music.ui.activity.MainActivity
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** The folders page of MainActivity on a tree of audio files in the device's Music directory. */
@RunWith(RobolectricTestRunner::class)
class FolderBrowserTest {
    /**
     * Nullable because only the playing test creates a service; tearDown gets null otherwise.
     */
    private var service: ServiceController<AudioService>? = null
    private lateinit var music: File
    private lateinit var main: MainActivity
    private val list get() = main.findViewById<RecyclerView>(R.id.mfb_fragment_folder_browser_recycler_view)
    private val tabLayout get() = main.findViewById<TabLayout>(R.id.mfb_fragment_folder_browser_tab_layout)
    private val emptyText get() = main.findViewById<TextView>(R.id.mfb_fragment_folder_browser_empty_text)

    @Before
    fun setUp() {
        TestLibrary.resetGlide()
        TestLibrary.detachEarlierApps()
        TestLibrary.registerMediaStore()
        music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        // The sizes are chosen for their labels: 1500 bytes shows as "1.50 KB" and 2,500,000 as
        // "2.50 MB", so units step by 1000 with two decimals.
        file("Live.2001.mp3", 1500)
        file("b.ogg", 2_500_000)
        file("notes.txt", 10)
        file("Band/Album/One.mp3", 100)
        file("Band/Album/Two.flac", 200)
        file("Band/Album/cover.jpg", 300)
        // A folder with no files is still listed, and opening it shows the empty text.
        File(music, "Band/Empty").mkdirs()
    }

    @After
    fun tearDown() {
        TestLibrary.endPlayback(service)
        // The default night mode is process-wide, so it is set back for the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * Files are zero-filled to the given size; only their names and sizes matter to the list.
     */
    private fun file(path: String, size: Int) =
            File(music, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    /** Installed from Play, intro seen, storage granted, the folders page as start page. */
    private fun started() {
        // commit writes synchronously, so the values are in place before the activity reads them;
        // start page "2" is the folders page.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("intro", true).putString("start_page", "2").commit()
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        TestLibrary.installFromPlay()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** What each visible row shows: a folder's name, or a file's name and size. */
    private fun rows(): List<String> = (0 until list.childCount).map { list.getChildAt(it) }.map {
        (it as? TextView)?.text?.toString() ?: listOf(R.id.mfb_item_file_name, R.id.mfb_item_file_size)
                .joinToString(" ") { id -> it.findViewById<TextView>(id).text }
    }

    /**
     * Waits until the list is visible and shows exactly these rows in this order; the message
     * reports what was showing instead.
     */
    private fun shows(vararg expected: String) = idleUntil("rows ${expected.toList()}, showing ${rows()}") {
        list.visibility == View.VISIBLE && rows() == expected.toList()
    }

    /**
     * Matches the text before the first space, so "Live.2001.mp3 1.50 KB" is found by
     * "Live.2001.mp3".
     */
    private fun row(name: String): View = list.getChildAt(rows().indexOfFirst { it.substringBefore(" ") == name })

    /** Taps a folder row and lets the delayed tab selection happen, as a user's time would. */
    private fun open(name: String) {
        row(name).performClick()
        // Advances the main looper by 200 ms so the tab selection posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    private fun tabs() = (0 until tabLayout.tabCount).map {
        tabLayout.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.mfb_tab_text).text.toString()
    }

    private fun selectedTab() = tabs()[tabLayout.selectedTabPosition]

    /**
     * One tab for "ROOT", then one per segment of the Music folder's absolute path: "/a/Music"
     * gives ROOT, a, Music.
     */
    private val musicTabs get() = listOf("ROOT") + music.path.split("/").filter { it.isNotEmpty() }

    @Test
    fun theMusicFolderListsItsAudioFilesWithSizesThenItsFolders() {
        started()
        // notes.txt is filtered out; "Live.2001.mp3" counts as mp3 (the text after the last dot);
        // names sort case-sensitively, files come before folders
        shows("Live.2001.mp3 1.50 KB", "b.ogg 2.50 MB", "Band")
        assertEquals(musicTabs, tabs())
        assertEquals("Folders", main.findViewById<Toolbar>(R.id.mfb_fragment_folder_browser_toolbar).title)
    }

    @Test
    fun foldersAddBreadcrumbTabsATabGoesBackAndTheHomeItemOpensTheMusicFolder() {
        started()
        shows("Live.2001.mp3 1.50 KB", "b.ogg 2.50 MB", "Band")
        open("Band")
        shows("Album", "Empty")
        open("Album")
        shows("One.mp3 100.00 B", "Two.flac 200.00 B")
        assertEquals(musicTabs + listOf("Band", "Album"), tabs())
        assertEquals("Album", selectedTab())

        (tabLayout.getTabAt(tabs().indexOf("Band"))!!.customView!!.parent as View).performClick()
        shows("Album", "Empty")
        // Going back through a tab keeps the deeper tabs in place.
        assertEquals(musicTabs + listOf("Band", "Album"), tabs())

        main.findViewById<Toolbar>(R.id.mfb_fragment_folder_browser_toolbar).menu.performIdentifierAction(R.id.mfb_menu_home_dir, 0)
        shows("Live.2001.mp3 1.50 KB", "b.ogg 2.50 MB", "Band")
        // The home item reopens the Music folder and selects its tab.
        assertEquals("Music", selectedTab())
    }

    @Test
    fun tappingAFilePlaysItAndItsMenuAddsItToTheQueue() {
        // "One" gets ".mp3" added; "Two.flac" is used as it stands, and the title is the name
        // before the first dot.
        for (name in listOf("One", "Two.flac")) {
            val path = File(music, "Band/Album/" + if ('.' in name) name else "$name.mp3").path
            app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("title", name.substringBefore(".")); put("artist", "Band"); put("album", "Album")
                put("duration", 180000L); put("_data", path)
            })
        }
        // The service is created only once the library holds both songs.
        service = TestLibrary.createAudioService(app.libraryModel.songs.await { it.size == 2 })
        started()
        shows("Live.2001.mp3 1.50 KB", "b.ogg 2.50 MB", "Band")
        open("Band")
        shows("Album", "Empty")
        open("Album")
        shows("One.mp3 100.00 B", "Two.flac 200.00 B")

        row("One.mp3").performClick()
        idleUntil("One plays") { PlaybackController.currentTrack?.title == "One" && PlaybackController.isPlaying() }
        // Tapping a file queues just that file.
        assertEquals(listOf("One"), PlaybackQueue.INSTANCE.getUpcomingTracks(false).map { it.title })

        row("Two.flac").findViewById<View>(R.id.mfb_item_file_more).performClick()
        val popup = TestLibrary.popupMenu()
        val items = (0 until popup.adapter.count).map { popup.adapter.getItem(it) as MenuItem }
        assertTrue(items.map { it.title.toString() }.containsAll(listOf("Add to queue", "Delete")))
        val queue = items.indexOfFirst { it.title == "Add to queue" }
        // Clicks the popup row at the item's position with its id, as a tap on it would.
        popup.performItemClick(null, queue, popup.adapter.getItemId(queue))
        idleUntil("Two queued") { PlaybackQueue.INSTANCE.getUpcomingTracks(false).map { it.title } == listOf("One", "Two") }
    }


    @Test
    fun backGoesUpAFolderAndFinishesOnlyAtTheStartFolderAndAnEmptyFolderSaysSo() {
        started()
        shows("Live.2001.mp3 1.50 KB", "b.ogg 2.50 MB", "Band")
        open("Band")
        shows("Album", "Empty")
        open("Empty")
        // An empty folder hides the list and shows the text in its place.
        idleUntil("empty text") { emptyText.visibility == View.VISIBLE && list.visibility == View.GONE }
        assertEquals("No music in this folder", emptyText.text.toString())

        main.onBackPressed()
        shows("Album", "Empty")
        assertEquals(View.GONE, emptyText.visibility)
        main.onBackPressed()
        shows("Live.2001.mp3 1.50 KB", "b.ogg 2.50 MB", "Band")
        // the start folder is "/": back keeps climbing above the Music folder and finishes only there
        for (level in musicTabs.indices.reversed().drop(1)) {
            main.onBackPressed()
            assertFalse(main.isFinishing)
            assertEquals(musicTabs[level], selectedTab())
        }
        // Only a back press at the start folder finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun aFileWhoseArtCannotBeReadIsListedWithoutACrash() {
        file("Broken.mp3", 10)
        // The retriever throws for this path, as it would for a file whose art cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(File(music, "Broken.mp3").path), RuntimeException("setDataSource failed"))
        var crash: Throwable? = null
        // Records an uncaught exception on this thread instead of letting it end the test before
        // the check below.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            started()
            // "Broken.mp3" comes first because the order is case-sensitive and "B" sorts before
            // "L".
            shows("Broken.mp3 10.00 B", "Live.2001.mp3 1.50 KB", "b.ogg 2.50 MB", "Band")
            // Keeps idling for about half a second so a late failure from loading the art has time
            // to surface.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        } finally {
            // The handler is removed in finally so it does not outlive the test.
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertEquals(null, crash)
    }
}
