package de.velvetec.music

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.Context
import android.os.Looper
import android.provider.MediaStore
import android.content.ContentUris
import com.bumptech.glide.Glide
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import de.velvetec.music.media.Song
import de.velvetec.music.playback.AudioService
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.playback.PlaybackQueue
import com.bumptech.glide.manager.RequestManagerRetriever
import mediastore.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Test helpers: the MediaStore stand-in filled with a test's own songs, and waiting for LiveData. */
object TestLibrary {
    /**
     * Read anew on each use, since each test runs with a new application.
     */
    val app: StyleMusic get() = RuntimeEnvironment.getApplication() as StyleMusic

    fun registerMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    }

    /**
     * Returns the new row's id. Songs with the same title, artist and album share a path.
     */
    fun addSong(title: String, artist: String, album: String, track: Int = 1, dateAdded: Long = 0,
                context: Context = app, path: String = "/music/$artist/$album/$title.mp3"): Long = ContentUris.parseId(context.contentResolver.insert(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put("title", title); put("artist", artist); put("album", album); put("track", track)
        // Every song lasts three minutes and is from 2001.
        put("duration", 180000L); put("year", 2001); put("date_added", dateAdded)
        put("_data", path)
    })!!)

    /**
     * Glide's singletons outlive a test, with loads whose main-thread answers the test's end dropped:
     * a later load of the same artwork would wait on them. Each test starts with a new Glide.
     */
    fun resetGlide() {
        Glide::class.java.getDeclaredMethod("tearDown").apply { isAccessible = true }.invoke(null)
        RequestManagerRetriever::class.java.getDeclaredField("applicationManager").apply { isAccessible = true }
                .set(RequestManagerRetriever.get(), null)
    }

    /** The playback queue is process-wide: the applications of earlier tests still listen to it. */
    fun detachEarlierApps() {
        // A private static field reached by reflection. Earlier apps are dropped and this test's
        // app stays.
        val listeners = PlaybackQueue::class.java.getDeclaredField("listeners").apply { isAccessible = true }
        (listeners.get(null) as MutableList<*>).removeAll { it is StyleMusic && it !== app }
    }

    /** Installs the app as if from Play and runs its start again, so the licence check passes. */
    fun installFromPlay() {
        // The same application object runs onCreate a second time.
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        app.onCreate()
    }

    /** Runs the main looper until [condition] holds, moving the device clock on by [stepMs] each time. */
    fun idleUntil(what: String, stepMs: Long = 0, condition: () -> Boolean) {
        // The limit is ten seconds of real time, however far the device clock moves.
        val deadline = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // With stepMs 0, only tasks already due run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs))
            // Lets background threads make progress between rounds.
            Thread.sleep(10)
        }
    }

    /**
     * Creates the playback service and lets a bind to it reach it, as the system would; the shadow
     * MediaPlayer plays each of [songs] for three minutes.
     */
    fun createAudioService(songs: Collection<Song> = emptyList()): ServiceController<AudioService> {
        // Registered before the service exists: each song's uri gets a 180000 ms duration and no
        // preparation delay.
        songs.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, it.uri), ShadowMediaPlayer.MediaInfo(180000, 0)) }
        return Robolectric.buildService(AudioService::class.java).create().also {
            // Binds to AudioService get the binder of this very service instance.
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java),
                    it.get().onBind(Intent()))
        }
    }

    /** Ends a test's playback service, the controller's bind to it and the application. */
    fun endPlayback(service: ServiceController<AudioService>?) {
        service?.destroy()
        // Tells the controller its bind has ended, after the service is gone.
        PlaybackController.onServiceDisconnected(null)
        // The application ends last.
        app.onTerminate()
    }

    /** Waits for the pop-up menu a tap opened and returns its list of entries. */
    fun popupMenu(): ListView {
        // Searches depth first and returns the first ListView found in the tree.
        fun findList(view: View): ListView? = when (view) {
            is ListView -> view
            is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findList(view.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var list: ListView? = null
        idleUntil("pop-up menu") {
            // Takes the last window holding a list, which is the newest pop-up when several are
            // open.
            list = WindowManagerGlobal.getInstance().windowViews.mapNotNull { findList(it) }.lastOrNull()
            list != null
        }
        return list!!
    }

    /** Observes until a value arrives that [until] accepts, running the main looper meanwhile. */
    fun <T> LiveData<T>.await(until: (T) -> Boolean = { true }): T {
        // null means no value yet, so a LiveData that emits null keeps waiting until the deadline.
        var latest: T? = null
        val observer = Observer<T> { latest = it }
        observeForever(observer)
        try {
            val deadline = System.currentTimeMillis() + 10000
            while (latest == null || !until(latest!!)) {
                check(System.currentTimeMillis() < deadline) { "no matching value, last: $latest" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return latest!!
        } finally {
            // The observer is removed even when the wait times out.
            removeObserver(observer)
        }
    }
}
