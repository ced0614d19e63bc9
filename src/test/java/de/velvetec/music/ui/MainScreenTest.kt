/*
 * Drives MainActivity from a cold start under Robolectric: the licence check, the intro, the
 * storage request, the drawer's pages, view and shortcut intents, the now-playing sheet and the
 * back key. setUp gives every test three songs. playable adds the audio service, and started
 * writes the preferences, grants storage and installs the app before building the activity, then
 * waits for a page. Small helpers search the view tree for text or a visible button, read shortcut
 * intents from the manifest's XML, and catch a process exit through a temporary SecurityManager.
 * tearDown ends playback and resets the night mode.
 */
package de.velvetec.music.ui

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.preference.ListPreference
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import de.velvetec.music.R
import de.velvetec.music.TestLibrary
import de.velvetec.music.TestLibrary.addSong
import de.velvetec.music.TestLibrary.app
import de.velvetec.music.TestLibrary.await
import de.velvetec.music.TestLibrary.idleUntil
import de.velvetec.music.playback.AudioService
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.playback.PlaybackQueue
import de.velvetec.music.ui.activity.AboutActivity
import de.velvetec.music.ui.activity.AppIntroActivity
import de.velvetec.music.ui.activity.MainActivity
import de.velvetec.music.ui.activity.SettingsActivity
import de.velvetec.music.ui.fragment.FolderBrowserFragment
import de.velvetec.music.ui.fragment.HomeFragment
import de.velvetec.music.ui.fragment.LibraryFragment
import de.velvetec.music.ui.fragment.NowPlayingFragment
import de.velvetec.music.ui.fragment.RadioFragment
import de.velvetec.music.ui.fragment.SettingsFragment
import de.velvetec.music.ui.viewholder.SongViewHolders
import de.velvetec.music.util.FavoriteUtilsKt
import de.velvetec.music.util.ThemeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.security.Permission

/** The program's start through MainActivity: licence, intro, permission, pages, intents, now-playing sheet, back. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Null unless playable ran; tearDown receives it either way.
     */
    private var service: ServiceController<AudioService>? = null
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        TestLibrary.resetGlide()
        TestLibrary.detachEarlierApps()
        TestLibrary.registerMediaStore()
        // Bravo and alpha share the album Second and the artist Zeta; dateAdded falls 30, 20, 10,
        // so last added is Bravo, alpha, Charlie.
        addSong("Bravo", "Zeta", "Second", track = 2, dateAdded = 30)
        addSong("alpha", "Zeta", "Second", track = 1, dateAdded = 20)
        addSong("Charlie", "Anna", "First", dateAdded = 10)
    }

    @After
    fun tearDown() {
        TestLibrary.endPlayback(service)
        // The default night mode is process-wide, so the theme test's change is undone before the
        // next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    private fun playable() {
        // The service is created only once the model holds all three songs.
        service = TestLibrary.createAudioService(app.libraryModel.songs.await { it.size == 3 })
    }

    /** Installed from Play, the intro seen and storage granted: MainActivity opens its start page. */
    private fun started(startPage: String = "0", intent: Intent? = null): MainActivity {
        // commit writes synchronously, so the activity reads these values during setup.
        prefs.edit().putBoolean("intro", true).putString("start_page", startPage).commit()
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        TestLibrary.installFromPlay()
        // started returns only once the placeholder holds a fragment, so callers can check the
        // page's type at once.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { main ->
            idleUntil("start page") { page(main) != null }
        }
    }

    private fun page(main: MainActivity): Fragment? {
        // Idles the main looper first so pending fragment transactions run before the lookup; null
        // means no page was placed.
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentById(R.id.activity_main_fragment_placeholder)
    }

    private fun MainActivity.select(id: Int) =
            findViewById<NavigationView>(R.id.activity_main_navigation_view).menu.performIdentifierAction(id, 0)

    /**
     * Depth-first search: true if any TextView under view shows exactly this text; leaf views of
     * other kinds never match.
     */
    private fun shows(view: View, text: String): Boolean = when (view) {
        is TextView -> view.text.toString() == text
        is ViewGroup -> (0 until view.childCount).any { shows(view.getChildAt(it), text) }
        else -> false
    }

    /**
     * Returns the first visible Button with this text, searching children in order, or null.
     */
    private fun button(view: View, text: String): Button? = when (view) {
        is Button -> view.takeIf { it.text == text && it.visibility == View.VISIBLE }
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { button(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /**
     * Thrown from checkExit, it carries the status out of System.exit and, being a
     * SecurityException, stops the exit from happening.
     */
    private class Exit(val status: Int) : SecurityException()

    /** Runs [block] and returns the status it ends the process with, or null. */
    private fun exitStatus(block: () -> Unit): Int? {
        /**
         * The previous manager is kept and put back in finally, so it returns whether block
         * returns, exits or throws.
         */
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is intercepted.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw Exit(status)
        })
        /**
         * null means block returned without calling exit; any other exception passes through to
         * the caller.
         */
        return try {
            block()
            null
        } catch (exit: Exit) {
            exit.status
        } finally {
            System.setSecurityManager(previous)
        }
    }

    private fun titles() = PlaybackQueue.INSTANCE.getUpcomingTracks(false).map { it.title }

    /** The intent of the launcher's static shortcut [id], as the manifest gives them to MainActivity. */
    private fun shortcut(id: String): Intent {
        // The activity's meta-data names the shortcuts XML resource, and GET_META_DATA is needed
        // for metaData to be filled.
        val main = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), PackageManager.GET_META_DATA)
        val xml = app.resources.getXml(main.metaData.getInt("android.app.shortcuts"))
        val android = "http://schemas.android.com/apk/res/android"
        // Holds the id of the shortcut element being read, so the intent element that follows is
        // matched to it.
        var shortcut: String? = null
        // Walks every parser event up to the end of the document, skipping all but start tags.
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG) continue
            if (xml.name == "shortcut") shortcut = xml.getAttributeValue(android, "shortcutId")
            // The matching intent's action, target package and target class become an explicit
            // Intent.
            if (xml.name == "intent" && shortcut == id) return Intent(xml.getAttributeValue(android, "action"))
                    .setClassName(xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass"))
        }
        // An id with no shortcut fails the test.
        error("no shortcut $id")
    }

    @Test
    fun withoutAPlayInstallOnlyTheLicenceDialogShowsAndOkEndsTheScreen() {
        // installFromPlay is not called here, so only the licence dialog appears.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("License validation failed.", dialog.contentView!!.text.toString())
        // The dialog cannot be cancelled, so its positive button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(main.isFinishing)
        // No page was ever placed.
        assertNull(page(main))
    }

    @Test
    fun theIntroRunsOnFirstStartAndCancellingItEndsTheApp() {
        // Storage is granted and the app installed but intro is not set, so MainActivity starts
        // the intro for a result.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        TestLibrary.installFromPlay()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lateinit var request: org.robolectric.shadows.ShadowActivity.IntentForResult
        // The request is waited for because it is made after setup; the next call consumes it.
        idleUntil("intro") { shadowOf(main).peekNextStartedActivityForResult() != null }
        request = shadowOf(main).nextStartedActivityForResult
        assertEquals(AppIntroActivity::class.java.name, request.intent.component!!.className)

        val intro = Robolectric.buildActivity(AppIntroActivity::class.java, request.intent).setup().get()
        val slides = ArrayList<String>()
        // Each pass records the slide's identifying text, then presses Next, or Done on the last
        // slide, until the intro finishes.
        while (!intro.isFinishing) {
            // A slide counts as the first if it shows the app name; otherwise it is whichever of
            // the storage or artist-metadata texts it shows, and first throws if neither is shown.
            slides += intro.getString(R.string.app_name).takeIf { shows(intro.window.decorView, it) }
                    ?: listOf(R.string.intro_storage_permission, R.string.pref_artist_metadata_title)
                            .map { intro.getString(it) }.first { shows(intro.window.decorView, it) }
            (button(intro.window.decorView, "Next") ?: button(intro.window.decorView, "Done"))!!.performClick()
        }
        // Three slides are passed before Done finishes the intro with RESULT_OK.
        assertEquals(3, slides.size)
        assertEquals(Activity.RESULT_OK, shadowOf(intro).resultCode)

        // Handing RESULT_OK back marks intro as seen and places the home page.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(prefs.getBoolean("intro", false))
        assertTrue(page(main) is HomeFragment)

        // Handing back a cancel ends the process with status 0, which exitStatus catches.
        assertEquals(0, exitStatus { shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null) })
    }

    @Test
    fun storageIsAskedForWhenNotHeldAndGrantingItOpensTheStartPage() {
        // The intro is marked seen and the app installed, but storage is not granted, so
        // MainActivity asks for it.
        prefs.edit().putBoolean("intro", true).commit()
        TestLibrary.installFromPlay()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil("permission request") { shadowOf(screen.get()).lastRequestedPermission != null }
        val refused = shadowOf(screen.get()).lastRequestedPermission
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), refused.requestedPermissions.toList())
        // Both permissions are answered as denied, so no page is placed.
        screen.get().onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertNull(page(screen.get()))
        // turned after the refusal: the new screen asks again
        val main = screen.recreate().get()
        idleUntil("permission request again") { shadowOf(main).lastRequestedPermission != null }
        val asked = shadowOf(main).lastRequestedPermission

        // The permissions are granted in the shadow and also reported as granted in the result,
        // after which the home page is placed.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(page(main) is HomeFragment)
    }

    @Test
    fun theDrawerOpensThePagesSettingsAndAboutAndTheStartPageSettingPicksTheFirst() {
        // start_page 1 opens the library; each drawer item then swaps the fragment in the
        // placeholder.
        val main = started(startPage = "1")
        assertTrue(page(main) is LibraryFragment)
        main.select(R.id.nav_home)
        assertTrue(page(main) is HomeFragment)
        main.select(R.id.nav_folder_browser)
        assertTrue(page(main) is FolderBrowserFragment)

        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // With no active network, choosing radio shows the no-network note and the folder browser
        // stays.
        connectivity.setActiveNetworkInfo(null)
        main.select(R.id.nav_radio)
        idleUntil("no network note") { shows(main.window.decorView, main.getString(R.string.no_network)) }
        assertTrue(page(main) is FolderBrowserFragment)
        // A connected Wi-Fi network lets radio open.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        main.select(R.id.nav_radio)
        assertTrue(page(main) is RadioFragment)

        // Settings is started for a result, while about is a plain start.
        main.select(R.id.nav_settings)
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, settings.intent.component!!.className)
        main.select(R.id.nav_about)
        assertEquals(AboutActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun changingTheThemeInSettingsAppliesItAndRecreatesTheMainScreen() {
        val main = started()
        main.select(R.id.nav_settings)
        val request = shadowOf(main).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        val fragment = settings.fragmentManager.findFragmentById(R.id.activity_settings_fragment_placeholder) as SettingsFragment
        (fragment.findPreference("general_theme") as ListPreference).value = "2"
        // Setting the theme value to 2 gives the settings result code 17 and switches the default
        // night mode to yes, both before the settings activity closes.
        assertEquals(17, shadowOf(settings).resultCode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // Receiving that result and idling ends with the main screen destroyed, as it is recreated
        // for the new theme.
        shadowOf(main).receiveResult(request.intent, 17, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isDestroyed)
    }

    @Test
    fun viewIntentsAndTheLauncherShortcutsPlay() {
        playable()
        val songs = app.libraryModel.songs.value!!
        // A view intent for the file path plays the matching song, Bravo.
        started(intent = Intent(Intent.ACTION_VIEW, Uri.parse("file:///music/Zeta/Second/Bravo.mp3")))
        idleUntil("Bravo plays") { PlaybackController.currentTrack?.title == "Bravo" }

        // no favourites: nothing new plays
        started(intent = shortcut("play_favorites"))
        // Waits for the song summaries before the queue is checked; with no favourites the queue
        // is still just Bravo.
        app.libraryModel.songSummaries.await()
        assertEquals(listOf("Bravo"), titles())
        // Once Charlie is a favourite, the same shortcut plays Charlie alone.
        FavoriteUtilsKt.setFavorite(songs.first { it.title == "Charlie" }, app, true)
        started(intent = shortcut("play_favorites"))
        idleUntil("favourites play") { titles() == listOf("Charlie") }

        started(intent = shortcut("play_last_added"))
        // Last added plays newest first.
        idleUntil("last added play") { titles() == listOf("Bravo", "alpha", "Charlie") }

        started(intent = shortcut("shuffle"))
        // Shuffle plays all three songs; the titles are sorted so only the set is compared.
        idleUntil("all shuffled") { PlaybackQueue.INSTANCE.isShuffled && titles().sortedBy { it!!.lowercase() } == listOf("alpha", "Bravo", "Charlie") }
    }

    @Test
    fun theNowPlayingSheetShowsTheSongControlsPlaybackAndListsTheQueue() {
        playable()
        val main = started()
        val sheet = main.supportFragmentManager.findFragmentById(R.id.activity_main_fragment_nowplaying) as NowPlayingFragment
        // The sheet stays hidden while nothing plays.
        assertTrue(ThemeUtils.isSheetHidden(sheet.mainBottomSheet))

        // The queue is the library's order, starting at index 0, which is alpha.
        PlaybackController.play(app.libraryModel.songs.await(), 0)
        idleUntil("alpha shows") { main.findViewById<TextView>(R.id.fragment_nowplaying_title).text == "alpha" && PlaybackController.isPlaying() }
        assertFalse(ThemeUtils.isSheetHidden(sheet.mainBottomSheet))

        // The same button pauses, then resumes.
        main.findViewById<View>(R.id.fragment_nowplaying_play_pause).performClick()
        idleUntil("paused") { !PlaybackController.isPlaying() }
        main.findViewById<View>(R.id.fragment_nowplaying_play_pause).performClick()
        idleUntil("playing again") { PlaybackController.isPlaying() }
        // next moves to Bravo, and previous goes back to alpha.
        main.findViewById<View>(R.id.fragment_nowplaying_next).performClick()
        idleUntil("Bravo") { main.findViewById<TextView>(R.id.fragment_nowplaying_title).text == "Bravo" }
        main.findViewById<View>(R.id.fragment_nowplaying_previous).performClick()
        idleUntil("alpha again") { PlaybackController.currentTrack?.title == "alpha" }

        val pager = main.findViewById<ViewPager>(R.id.fragment_nowplaying_artwork_pager)
        // The drag needs a pager that is laid out and holds three pages.
        idleUntil("pager laid out") { pager.width > 0 && pager.adapter!!.count == 3 }
        pager.beginFakeDrag()
        // A leftward drag of 70 percent of the width moves to the next page, which makes Bravo
        // play.
        pager.fakeDragBy(-pager.width * 0.7f)
        pager.endFakeDrag()
        idleUntil("swiped to Bravo") { PlaybackController.currentTrack?.title == "Bravo" }

        // The toggle opens the queue layout, which has one row per song.
        main.findViewById<View>(R.id.fragment_nowplaying_queue_toggle).performClick()
        val queue = main.findViewById<RecyclerView>(R.id.fragment_nowplaying_queue)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fragment_nowplaying_queue_layout).visibility)
        assertEquals(3, queue.adapter!!.itemCount)
        idleUntil("queue rows") { queue.childCount == 3 }
        // Tapping the third row plays Charlie without changing the queue's order.
        queue.getChildAt(2).performClick()
        idleUntil("Charlie from the queue") { PlaybackController.currentTrack?.title == "Charlie" }
        assertEquals(listOf("alpha", "Bravo", "Charlie"), titles())
        // back from the first song goes round to the last: the rows before it dim and count up to it
        for (title in listOf("Bravo", "alpha", "Charlie")) {
            main.findViewById<View>(R.id.fragment_nowplaying_previous).performClick()
            // Each press steps back one song: Charlie to Bravo, to alpha, then round to Charlie.
            // The wait also requires the adapter to have no pending updates before the next press.
            idleUntil(title, stepMs = 100) { PlaybackController.currentTrack?.title == title && !queue.hasPendingAdapterUpdates() }
        }
        // With Charlie at position 2, the rows' index texts read -2, -1 and 0, and the first child
        // of each row has an alpha of 0.5. A row without a holder gives a pair that cannot match,
        // so the wait simply continues.
        idleUntil("rows dimmed and counted from Charlie", stepMs = 100) {
            (0..2).map {
                val row = queue.findViewHolderForAdapterPosition(it) as SongViewHolders.SongDraggableViewHolder?
                row?.index?.text.toString() to (row?.itemView as ViewGroup?)?.getChildAt(0)?.alpha
            } == listOf("-2" to 0.5f, "-1" to 0.5f, "0" to 0.5f)
        }
        // The toggle closes the queue layout again.
        main.findViewById<View>(R.id.fragment_nowplaying_queue_toggle).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.fragment_nowplaying_queue_layout).visibility)
    }

    @Test
    fun backClosesTheDrawerThenTheQueueThenTheSheetThenGoesUpAFolderThenFinishes() {
        playable()
        // A Band/Album folder under the public music directory gives the folder browser something
        // to enter; start_page 2 opens that browser.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Band/Album").mkdirs()
        val main = started(startPage = "2")
        val drawer = main.findViewById<DrawerLayout>(R.id.activity_main_drawerlayout)
        // the drawer slides as it is drawn, in computeScroll
        drawer.openDrawer(Gravity.START)
        idleUntil("drawer open", stepMs = 50) { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.START) }
        // The first back closes the drawer.
        main.onBackPressed()
        idleUntil("drawer closed", stepMs = 50) { drawer.computeScroll(); !drawer.isDrawerOpen(Gravity.START) }

        val sheet = main.supportFragmentManager.findFragmentById(R.id.activity_main_fragment_nowplaying) as NowPlayingFragment
        PlaybackController.play(app.libraryModel.songs.await(), 0)
        idleUntil("sheet shown") { !ThemeUtils.isSheetHidden(sheet.mainBottomSheet) }
        // Opening the queue also expands the sheet.
        main.findViewById<View>(R.id.fragment_nowplaying_queue_toggle).performClick()
        idleUntil("sheet expanded") { ThemeUtils.isSheetExpanded(sheet.mainBottomSheet) }
        // The next back closes only the queue, and the sheet stays expanded.
        main.onBackPressed()
        assertEquals(View.GONE, main.findViewById<View>(R.id.fragment_nowplaying_queue_layout).visibility)
        assertTrue(ThemeUtils.isSheetExpanded(sheet.mainBottomSheet))
        // The back after that collapses the sheet.
        main.onBackPressed()
        idleUntil("sheet collapsed") { ThemeUtils.isSheetCollapsed(sheet.mainBottomSheet) }

        val folders = main.findViewById<RecyclerView>(R.id.mfb_fragment_folder_browser_recycler_view)
        // Finds the on-screen child that is a TextView showing this name, or null.
        val row = { name: String -> (0 until folders.childCount).map { folders.getChildAt(it) }.firstOrNull { (it as? TextView)?.text == name } }
        idleUntil("music folder listed") { row("Band") != null }
        row("Band")!!.performClick()
        idleUntil("in Band", stepMs = 50) { row("Album") != null }
        // The looper is run 200 ms further before back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        // Back from Band returns to the music folder without finishing the screen.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        idleUntil("back in the music folder") { row("Band") != null }
        // up to the file system's root, then back ends the screen
        var presses = 0
        // Each press climbs one folder. The counter caps the loop at 20 presses, so it ends even
        // if the screen never finishes, and the assertion below then fails.
        while (!main.isFinishing && presses++ < 20) main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
