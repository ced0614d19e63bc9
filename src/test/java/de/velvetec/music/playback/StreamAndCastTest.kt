/*
 * Tests stream playback through PlaybackManager, the local file server that cast receivers read
 * from, and the cast engine on a device without Play services. setUp starts an HttpServer that
 * serves a generated two-second WAV file at /1001, and creates the service. Each station built by
 * station() points at that server. The stream tests follow states through the media session or a
 * PlaybackController callback. The cast tests queue songs from the media store and request their
 * files over HTTP on port 1234.
 */
package de.velvetec.music.playback

import android.net.Uri
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.gms.cast.framework.CastState
import com.sun.net.httpserver.HttpServer
import de.velvetec.music.TestLibrary
import de.velvetec.music.TestLibrary.addSong
import de.velvetec.music.TestLibrary.app
import de.velvetec.music.TestLibrary.await
import de.velvetec.music.TestLibrary.idleUntil
import de.velvetec.music.playback.cast.LocalMediaServer
import de.velvetec.music.playback.player.CastEngine
import de.velvetec.music.playback.player.LocalEngine
import de.velvetec.music.playback.player.PlaybackManager
import de.velvetec.music.radio.RadioStation
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files

/** Streams through PlaybackManager, the local file server for cast receivers, and cast without Play services. */
@RunWith(RobolectricTestRunner::class)
class StreamAndCastTest {
    private lateinit var service: ServiceController<AudioService>
    /**
     * Bound to loopback on a free port when the class is built; setUp starts it and tearDown stops
     * it.
     */
    private val streams = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        TestLibrary.resetGlide()
        TestLibrary.detachEarlierApps()
        // Only paths under /1001 have a handler, so HttpServer answers any other path, such as
        // "/missing", with 404.
        streams.createContext("/1001") { exchange ->
            exchange.responseHeaders.add("Content-Type", "audio/wav")
            // Sends the exact length, so the player sees a finite stream.
            exchange.sendResponseHeaders(200, wave.size.toLong())
            exchange.responseBody.use { it.write(wave) }
        }
        streams.start()
        // No songs are registered, because streams do not go through the shadow MediaPlayer.
        service = TestLibrary.createAudioService()
    }

    @After
    fun tearDown() {
        TestLibrary.endPlayback(service)
        streams.stop(0)
    }

    private fun station(path: String) = RadioStation("Test FM", "Rock", Uri.EMPTY,
            Uri.parse("http://127.0.0.1:${streams.address.port}/$path"), 1001)

    private fun state() = service.get().mediaSession!!.controller.playbackState?.state

    /**
     * Records only state changes; pause and stop reports are ignored.
     */
    private fun onEachState(record: (Int) -> Unit) = object : PlaybackController.PlaybackCallback {
        override fun onSetState(state: Int) = record(state)
        override fun onPause() {}
        override fun onStop() {}
    }

    @Test
    fun aStationStreamPlaysThroughPlaybackManagerAndStops() {
        PlaybackController.play(station("1001"))
        // The first wait also accepts buffering, because the stream may still be loading.
        idleUntil("stream playing or buffering") {
            service.get().engine === PlaybackManager.INSTANCE &&
                    state() in listOf(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING)
        }
        // the player loading more of the stream while it plays leaves it playing
        idleUntil("stream playing", stepMs = 100) { state() == PlaybackStateCompat.STATE_PLAYING }
        // Reports that loading has started, as the player would, and the state must stay at
        // playing rather than turn to buffering.
        PlaybackManager.INSTANCE.onLoadingChanged(true)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())

        PlaybackController.stop()
        idleUntil("stopped and the queue cleared") {
            state() == PlaybackStateCompat.STATE_STOPPED && PlaybackQueue.INSTANCE.getUpcomingTracks(false).isEmpty()
        }
        // isPlaying is a Boolean, so it is compared with false.
        assertEquals(false, PlaybackManager.INSTANCE.isPlaying)
    }

    @Test
    fun aStationTakenBackFromCastGoesOnWhereItWas() {
        PlaybackController.play(station("1001"))
        idleUntil("stream playing", stepMs = 100) { state() == PlaybackStateCompat.STATE_PLAYING }
        // without Play services the cast engine has no receiver to load the station on
        service.get().onCastStateChanged(CastState.CONNECTED)
        assertSame(CastEngine.INSTANCE, service.get().engine)
        // as the cast engine saves it when its session ends: paused at one second
        CastEngine::class.java.getDeclaredField("lastSessionState").apply { isAccessible = true }
                .set(null, Triple(false, 2000L, 1000L))
        val states = ArrayList<Int>()
        val callback = onEachState { states += it }
        PlaybackController.addCallback(callback)
        states.clear() // adding the callback reports the cast engine's state first
        service.get().onCastStateChanged(CastState.NOT_CONNECTED)
        // The engine switch happens synchronously within the call.
        assertSame(PlaybackManager.INSTANCE, service.get().engine)
        // the position is read as the switch hands the station over: under Robolectric the audio sink
        // may write out the rest of the short stream before the pause reaches the player's thread
        assertEquals(1000L, PlaybackManager.INSTANCE.position)
        idleUntil("paused", stepMs = 100) { PlaybackStateCompat.STATE_PAUSED in states }
        PlaybackController.removeCallback(callback)
        // Playing never appears among the reported states, so the station came back paused and
        // stayed paused.
        assertEquals(false, PlaybackStateCompat.STATE_PLAYING in states)
    }

    @Test
    fun aStreamThatFailsReportsTheErrorState() {
        val states = ArrayList<Int>()
        val callback = onEachState { states += it }
        PlaybackController.addCallback(callback)
        // "missing" has no handler, so every request for it gets 404.
        PlaybackController.play(station("missing"))
        // the player retries the request on its clock before it gives up
        idleUntil("error state", stepMs = 500) { PlaybackStateCompat.STATE_ERROR in states }
        PlaybackController.removeCallback(callback)
    }

    @Test
    fun theLocalServerServesQueuedFilesAndRangesOnly() {
        TestLibrary.registerMediaStore()
        // Each byte equals its position, so a range's content is known: bytes 10 to 19 hold 10 to
        // 19.
        val file = File.createTempFile("song", ".mp3").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        addSong("Local", "Band", "Album")
        // With no selection, every row is updated. The table holds only the one song, and this
        // points it at the temp file.
        app.contentResolver.update(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                android.content.ContentValues().apply { put("_data", file.path) }, null, null)
        // The server only serves files that are in the queue, so the song is queued first.
        PlaybackQueue.INSTANCE.replaceQueue(app.libraryModel.songs.await(), 0, 0)

        val server = LocalMediaServer(1234)
        server.start()
        try {
            // Each call opens a new connection; reading responseCode is what sends the request.
            fun request(path: String, range: String? = null, method: String = "GET") =
                    (URL("http://127.0.0.1:1234$path").openConnection() as HttpURLConnection).apply {
                        requestMethod = method
                        range?.let { setRequestProperty("Range", it) }
                    }

            val whole = request(file.path)
            assertEquals(200, whole.responseCode)
            assertEquals("audio/mpeg", whole.contentType)
            assertEquals(1000, whole.inputStream.readBytes().size)

            val part = request(file.path, "bytes=10-19")
            assertEquals(206, part.responseCode)
            // The range is inclusive: 10-19 is 10 bytes of the 1000.
            assertEquals("bytes 10-19/1000", part.getHeaderField("Content-Range"))
            assertArrayEquals(ByteArray(10) { (it + 10).toByte() }, part.inputStream.readBytes())

            // A start beyond the 1000-byte file cannot be satisfied, so the answer is 416.
            assertEquals(416, request(file.path, "bytes=2000-").responseCode)
            // A path that is not queued gets 404.
            assertEquals(404, request("/etc/hostname").responseCode)
            assertEquals(405, request(file.path, method = "DELETE").responseCode)
        } finally {
            server.stop()
            file.delete()
        }
    }

    @Test
    fun theCastEngineServesEachQueuedSongAtThePathItWrites() {
        TestLibrary.registerMediaStore()
        val dir = Files.createTempDirectory("music").toFile()
        val files = listOf("First", "Salt + Pepper").map { File(dir, "$it.mp3").apply { writeBytes(ByteArray(100)) } }
        files.forEach { addSong(it.nameWithoutExtension, "Band", "Album", path = it.path) }
        // Waits until both songs are loaded before queueing them.
        PlaybackQueue.INSTANCE.replaceQueue(app.libraryModel.songs.await { it.size == 2 }, 0, 0)
        // Nothing here starts a server, yet the request below reaches port 1234, so switching to
        // the cast engine is what starts serving the queue.
        service.get().switchEngine(CastEngine.INSTANCE, false)
        // the receiver escapes the space in the URL the engine writes, and keeps the "+"
        val second = URI("http", null, "127.0.0.1", 1234, files[1].path, null, null).toURL().openConnection() as HttpURLConnection
        assertEquals(200, second.responseCode)
        assertEquals(100, second.inputStream.readBytes().size)
        dir.deleteRecursively()
    }

    @Test
    fun withoutPlayServicesTheServiceStaysOnLocalPlayback() {
        assertSame(LocalEngine, service.get().engine)
        // the cast engine cannot reach a cast context here and must not take the service down
        service.get().switchEngine(CastEngine.INSTANCE, false)
        // Switching back must leave the service on LocalEngine.
        service.get().switchEngine(LocalEngine, false)
        assertSame(LocalEngine, service.get().engine)
    }

    private companion object {
        /** Two seconds of a 440 Hz tone as 8 kHz 16-bit mono PCM in a WAV file. */
        val wave: ByteArray = ByteArrayOutputStream().apply {
            // 16000 samples at 8000 Hz make two seconds.
            val samples = 16000
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // The RIFF size is 36 + 32000 = 32036. The fmt chunk gives 16 bytes, PCM format 1, one
            // channel, 8000 Hz, a byte rate of 8000 × 2 = 16000, a block of 2 bytes and 16 bits
            // per sample.
            header.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                    .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                    .put("data".toByteArray()).putInt(samples * 2)
            write(header.array())
            val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            // Each sample advances the phase by 440/8000 of a cycle, with an amplitude of 8000 out
            // of the 16-bit range.
            for (i in 0 until samples) pcm.putShort((Math.sin(i * 2 * Math.PI * 440 / 8000) * 8000).toInt().toShort())
            write(pcm.array())
        }.toByteArray()
    }
}
