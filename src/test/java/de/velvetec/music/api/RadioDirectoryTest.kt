/*
 * Tests the radio directory client against a directory server started locally, and the saving of a
 * found station. setUp starts that server on a free port and points the client at it through the
 * system properties darfm.api and darfm.stream; tearDown stops it and clears both properties. Some
 * tests point darfm.api at a server of their own, or at a socket that never answers, to shape what
 * the client receives. The saving test writes through RadioRepository and reads the result back
 * through the app's radio LiveData.
 */
package de.velvetec.music.api

import android.net.Uri
import com.sun.net.httpserver.HttpServer
import de.velvetec.music.TestLibrary.app
import de.velvetec.music.TestLibrary.await
import de.velvetec.music.database.RadioRepository
import de.velvetec.music.radio.RadioStation
import de.velvetec.music.radio.TaggedStation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import radiodirectory.RadioDirectoryServer
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The radio directory client against the directory stand-in, and saving stations. */
@RunWith(RobolectricTestRunner::class)
class RadioDirectoryTest {
    /**
     * The tests change darfm.api after this client already exists, so they depend on the client
     * reading the property on each request rather than once at construction.
     */
    private val client = DarFmClient("DARFM_PARTNER_TOKEN")
    private lateinit var base: String

    @Before
    fun setUp() {
        // Port 0 takes any free port. The returned base URL also prefixes the stream property,
        // which is why the expected stream URL below is "$base/stream/1001".
        base = RadioDirectoryServer.start(0)
        System.setProperty("darfm.api", base)
        System.setProperty("darfm.stream", "$base/stream")
    }

    @After
    fun tearDown() {
        // The properties are cleared here so that a later test cannot reach a server that has
        // already stopped.
        RadioDirectoryServer.stop()
        System.clearProperty("darfm.api")
        System.clearProperty("darfm.stream")
    }

    /**
     * Reduces each station to id, name and genre, so the assertions ignore every other field.
     */
    private fun List<Station>.described() = map { Triple(it.id, it.name, it.genre) }

    /** Points the client at a server of its own that writes each answer through [answer], given the path asked for. */
    private fun directory(answer: (String, OutputStream) -> Unit): HttpServer =
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                // A length of 0 in sendResponseHeaders means a chunked body of unknown length. The
                // use block closes the body, which ends the exchange once answer returns. Only the
                // path is passed on, so any query string is dropped.
                createContext("/") { e -> e.sendResponseHeaders(200, 0); e.responseBody.use { answer(e.requestURI.path, it) } }
                start()
                // This overrides the address set in setUp; tearDown clears it again.
                System.setProperty("darfm.api", "http://127.0.0.1:${address.port}")
            }

    @Test
    fun stationsAreSearchedByName() {
        assertEquals(listOf(Triple(1001L, "Test FM", "Rock"), Triple(1002L, "Test Jazz", "Jazz")),
                client.searchStations("test").described())
        assertTrue(client.searchStations("Nothing Like It").isEmpty())
    }

    @Test
    fun aSongSearchFindsTheStationsPlayingIt() {
        assertEquals(listOf(1001L, 1003L), client.searchSongs("Night Drive", "The Examples", false)!!.map { it.id })
    }

    @Test
    fun stationDetailsCarryTheDirectorysFields() {
        val details = client.getStationById(1002)!!
        assertEquals(Triple(1002L, "Test Jazz", "Jazz"), listOf(details).described().single())
        assertEquals("$base/images/1002.png", details.imageUrl)
        // These fields are private, so they are read by reflection. bitrate is compared as the
        // string "96".
        val fields = listOf("websiteUrl", "encoding", "bitrate", "description", "country").map { name ->
            StationDetails::class.java.getDeclaredField(name).apply { isAccessible = true }.get(details)
        }
        assertEquals(listOf("http://www.testjazz.example/", "AAC", "96", "Jazz from morning to night", "US"), fields)
    }

    @Test
    fun aSavedStationIsInsertedOnceThenUpdatedAndListed() {
        val details = client.getStationById(1001)!!
        val repository = RadioRepository.INSTANCE
        // insertStation returns the new row id. getStationIdByUrl, given the directory id 1001,
        // must map back to that same row.
        val row = repository.insertStation(app, TaggedStation(details.name, details.genre, details.id, "/radio/Test FM.png"))
        assertEquals(row, repository.getStationIdByUrl(app, 1001))

        repository.updateStation(app, RadioStation("Test FM", "Rock and Pop", Uri.parse("file:///radio/Test FM.png"),
                Uri.parse(StationStreamKt.getStreamUrl(details)), row))
        // The lookup still finds the same row after updateStation, so the update changed that row
        // and added no second one.
        assertEquals(row, repository.getStationIdByUrl(app, 1001))

        // await blocks until the list is non-empty; single() then fails if the update left two
        // rows.
        val saved = app.radioModel.radio.await { it.isNotEmpty() }.single()
        // After the update, the genre text appears as the artist. The stream URI is built by
        // StationStreamKt from darfm.stream.
        assertEquals(listOf("Test FM", "Rock and Pop", "$base/stream/1001", "/radio/Test FM.png"),
                listOf(saved.title, saved.artist, saved.uri.toString(), saved.artworkUri.path))
    }

    @Test
    fun otherElementsBeforeTheStationsAreSkipped() {
        val station = "<station><station_id>1001</station_id><callsign>Test FM</callsign><genre>Rock</genre></station>"
        // Both shapes of answer put a total element before the station, so the parser has to skip
        // over it to reach the station.
        val server = directory { path, out ->
            out.write((if (path == "/playlist.php") "<playlist><total>1</total>$station</playlist>" else "<stations><total>1</total>$station</stations>").toByteArray())
        }
        try {
            assertEquals(listOf(Triple(1001L, "Test FM", "Rock")), client.searchStations("test").described())
            assertEquals("Test FM", client.getStationById(1001)!!.name)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aDirectoryThatNeverAnswersEndsTheLookupAtTheTimeout() {
        // A backlog of 50 lets the client connect, but nothing ever reads or answers, so the
        // client waits on its read until its timeout.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("darfm.api", "http://127.0.0.1:${silent.localPort}")
            // This client gets a 500 ms timeout. Running it on another thread lets get(5 s) bound
            // the wait, so a lookup that hangs fails the test with a TimeoutException instead of
            // blocking it.
            val lookup = CompletableFuture.supplyAsync { DarFmClient("DARFM_PARTNER_TOKEN", 500).getStationById(1001) }
            assertNull(lookup.get(5, TimeUnit.SECONDS))
        }
    }

    @Test
    fun aLongPageInsteadOfTheDirectorysAnswerHasItsConnectionClosed() {
        val closed = CountDownLatch(1)
        val server = directory { _, out ->
            try {
                out.write("<html>".toByteArray())
                // Writes 1024 × 8192 bytes, 8 MiB, after "<html>". A write throws IOException once
                // the client has closed its end, and that counts the latch down.
                repeat(1024) { out.write(ByteArray(8192)) }
            } catch (e: IOException) {
                closed.countDown()
            }
        }
        try {
            assertNull(client.getStationById(1001))
            // Waits up to five seconds for the server side to notice the closed connection.
            assertTrue("connection closed", closed.await(5, TimeUnit.SECONDS))
        } finally {
            server.stop(0)
        }
    }
}
