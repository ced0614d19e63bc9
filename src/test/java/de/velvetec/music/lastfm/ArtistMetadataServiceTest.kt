/*
 * Tests ArtistMetadataService against an artist-info server started locally, reached through the
 * lastfm.api system property. setUp adds one song, so the library holds exactly one artist, whose
 * id is kept in clara. Each test writes the opt-in and network settings to the default shared
 * preferences. It then lets the app start service requests and drains them with
 * runStartedServices, which runs each ArtistMetadataService intent synchronously. Results are
 * checked through the file URIs MetadataStore keeps for the artist.
 */
package de.velvetec.music.lastfm

import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.widget.ImageView
import artistinfo.ArtistInfoServer
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable
import de.velvetec.music.R
import de.velvetec.music.TestLibrary
import de.velvetec.music.TestLibrary.addSong
import de.velvetec.music.TestLibrary.app
import de.velvetec.music.TestLibrary.await
import de.velvetec.music.TestLibrary.idleUntil
import de.velvetec.music.database.MetadataStore
import de.velvetec.music.media.Artist
import de.velvetec.music.ui.activity.ArtistActivity
import de.velvetec.music.util.PlayCountUpdater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Artist images and biographies fetched from the artist-info stand-in while the artist list loads. */
@RunWith(RobolectricTestRunner::class)
class ArtistMetadataServiceTest {
    /**
     * Holds the id of the single artist that setUp finds; it stays 0 until then.
     */
    private var clara = 0L

    @Before
    fun setUp() {
        System.setProperty("lastfm.api", ArtistInfoServer.start(0))
        TestLibrary.registerMediaStore()
        addSong("Romance", "Clara Schumann", "Piano Works")
        // await returns the first value the list produces; single() checks that the one song
        // produced one artist.
        clara = app.libraryModel.artists.await().single().id
    }

    @After
    fun tearDown() {
        ArtistInfoServer.stop()
        System.clearProperty("lastfm.api")
    }

    /**
     * commit writes synchronously, so the service sees the new values when it runs straight
     * afterwards.
     */
    private fun settings(optIn: Boolean, networkType: String = "0") =
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("artist_metadata", optIn).putString("allowed_network_type", networkType).commit()

    /** Runs the service requests the app has started so far. */
    private fun runStartedServices() {
        while (true) {
            // nextStartedService removes the intent it returns, so the loop ends when no started
            // intent remains.
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == ArtistMetadataService::class.java.name)
                // handleIntent runs the intent on this thread, so the fetch has finished when it
                // returns. Intents for any other service are dropped.
                Robolectric.buildIntentService(ArtistMetadataService::class.java, intent).handleIntent()
        }
    }

    /**
     * Returns Uri.EMPTY when nothing was stored, which the negative tests assert.
     */
    private fun stored(type: String) = MetadataStore.INSTANCE.getMetadataFileUri(app, clara, type)

    @Test
    fun optedInArtistListFetchesImageAndBiography() {
        settings(optIn = true)
        // Loading the artist list is what starts the service requests that are run next.
        val before = app.libraryModel.artists.await()
        runStartedServices()

        assertTrue(File(stored("artist_image").path).length() > 0)
        assertTrue(File(stored("artist_biography").path).readText().contains("Clara"))

        // the artists URI was notified: the reloaded list item carries the stored image
        val image = Artist::class.java.getDeclaredField("artistImageUri").apply { isAccessible = true }
        // it !== before demands a new list object, that is, a reload after the change
        // notification. artistImageUri is private, so it is read by reflection.
        app.libraryModel.artists.await { it !== before && image.get(it.single()) == stored("artist_image") }

        // the artist screen shows the fetched image on the first visit
        val screen = Robolectric.buildActivity(ArtistActivity::class.java,
                Intent(app, ArtistActivity::class.java).putExtra("artist_id", clara)).setup().get()
        val header = screen.findViewById<ImageView>(R.id.activity_item_detail_appbar_image)
        // Glide loads asynchronously, so this runs the looper until the header holds the loaded
        // bitmap.
        idleUntil("fetched image shown") { header.drawable is GlideBitmapDrawable }
    }

    @Test
    fun aPlayedArtistOnTheHomeListIsLookedUpToo() {
        settings(optIn = true)
        // Drops the requests started by setUp's artist load, so whatever runs later must come from
        // the play count and the home list.
        while (shadowOf(app).nextStartedService != null) continue
        // join waits for the asynchronous update, so the most-played list can include the artist.
        PlayCountUpdater.updatePlayCountAsync(app.libraryModel.artists.await().single(), app).join()
        app.homeModel.mostPlayed.await { it.isNotEmpty() }
        runStartedServices()
        assertTrue(File(stored("artist_image").path).length() > 0)
    }

    @Test
    fun nothingIsFetchedWithoutOptInOrOnAForbiddenNetwork() {
        settings(optIn = false)
        // Any requests started so far do run here, but with opt-in off they store nothing.
        runStartedServices()
        assertEquals(Uri.EMPTY, stored("artist_image"))

        // Wi-Fi only, while Robolectric's network is mobile
        settings(optIn = true, networkType = "1")
        // Started directly, so that this artist is asked for even though no list load starts it.
        app.startService(Intent(app, ArtistMetadataService::class.java)
                .putExtra("artist_name", "Clara Schumann").putExtra("artist_id", clara))
        runStartedServices()
        assertEquals(Uri.EMPTY, stored("artist_biography"))
    }

    @Test
    fun anUnknownArtistLeavesNoRowsAndIsNotRequestedAgain() {
        settings(optIn = true)
        val unknown = Intent(app, ArtistMetadataService::class.java)
                .putExtra("artist_name", "Nobody Known").putExtra("artist_id", 99L)
        // The first request, for an artist the server does not know, stores no image row.
        Robolectric.buildIntentService(ArtistMetadataService::class.java, unknown).handleIntent()
        assertEquals(Uri.EMPTY, MetadataStore.INSTANCE.getMetadataFileUri(app, 99, "artist_image"))

        val counter = ServerSocket(0)
        var requests = 0
        // The accept loop counts connections. Closing the socket makes accept throw; the exception
        // is swallowed and the loop ends. The thread is a daemon, so it cannot keep the JVM alive.
        thread(isDaemon = true) { while (!counter.isClosed) try { counter.accept().use { requests++ } } catch (e: Exception) {} }
        System.setProperty("lastfm.api", "http://127.0.0.1:${counter.localPort}/2.0/")
        Robolectric.buildIntentService(ArtistMetadataService::class.java, unknown).handleIntent()
        counter.close()
        // No connection arrived, so the artist that failed before was not requested again.
        assertEquals(0, requests)
    }
}
