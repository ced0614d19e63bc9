package de.velvetec.music.api

import android.net.Uri
import de.velvetec.music.TestLibrary.app
import de.velvetec.music.TestLibrary.await
import de.velvetec.music.database.RadioRepository
import de.velvetec.music.radio.RadioStation
import de.velvetec.music.radio.TaggedStation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import radiodirectory.RadioDirectoryServer

/** The radio directory client against the directory stand-in, and saving stations. */
@RunWith(RobolectricTestRunner::class)
class RadioDirectoryTest {
    private val client = DarFmClient("DARFM_PARTNER_TOKEN")
    private lateinit var base: String

    @Before
    fun setUp() {
        base = RadioDirectoryServer.start(0)
        System.setProperty("darfm.api", base)
        System.setProperty("darfm.stream", "$base/stream")
    }

    @After
    fun tearDown() {
        RadioDirectoryServer.stop()
        System.clearProperty("darfm.api")
        System.clearProperty("darfm.stream")
    }

    private fun List<Station>.described() = map { Triple(it.id, it.name, it.genre) }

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
        assertEquals("http://localhost:${Uri.parse(base).port}/images/1002.png", details.imageUrl)
        val fields = listOf("websiteUrl", "encoding", "bitrate", "description", "country").map { name ->
            StationDetails::class.java.getDeclaredField(name).apply { isAccessible = true }.get(details)
        }
        assertEquals(listOf("http://www.testjazz.example/", "AAC", "96", "Jazz from morning to night", "US"), fields)
    }

    @Test
    fun aSavedStationIsInsertedOnceThenUpdatedAndListed() {
        val details = client.getStationById(1001)!!
        val repository = RadioRepository.INSTANCE
        val row = repository.insertStation(app, TaggedStation(details.name, details.genre, details.id, "/radio/Test FM.png"))
        assertEquals(row, repository.getStationIdByUrl(app, 1001))

        repository.updateStation(app, RadioStation("Test FM", "Rock and Pop", Uri.parse("file:///radio/Test FM.png"),
                Uri.parse(StationStreamKt.getStreamUrl(details)), row))
        assertEquals(row, repository.getStationIdByUrl(app, 1001))

        val saved = app.radioModel.radio.await { it.isNotEmpty() }.single()
        assertEquals(listOf("Test FM", "Rock and Pop", "$base/stream/1001", "/radio/Test FM.png"),
                listOf(saved.title, saved.artist, saved.uri.toString(), saved.artworkUri.path))
    }
}
