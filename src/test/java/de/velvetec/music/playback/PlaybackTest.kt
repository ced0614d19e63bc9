/*
 * Tests local playback by driving PlaybackController, the shared PlaybackQueue and LocalEngine
 * against an AudioService built through Robolectric. setUp resets Glide and detaches applications
 * left over from earlier tests. It then adds four tracks of one album to the media store, keeps
 * One to Three as the list to play and Four for queue edits, and creates the service with every
 * song registered on the shadow MediaPlayer. Commands take effect through the main looper, so most
 * checks wait with idleUntil instead of asserting right after a call. tearDown ends the service,
 * the controller's bind and the application, because the queue and the engines are singletons that
 * outlive a test.
 */
package de.velvetec.music.playback

import android.app.Notification
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.gms.cast.framework.CastState
import de.velvetec.music.TestLibrary
import de.velvetec.music.TestLibrary.addSong
import de.velvetec.music.TestLibrary.app
import de.velvetec.music.TestLibrary.await
import de.velvetec.music.TestLibrary.idleUntil
import de.velvetec.music.database.StatisticsContract
import de.velvetec.music.media.Song
import de.velvetec.music.playback.player.CastEngine
import de.velvetec.music.playback.player.LocalEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.util.DataSource

/** Local playback through PlaybackController and AudioService as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var service: ServiceController<AudioService>
    private lateinit var songs: List<Song>
    private lateinit var four: Song
    /**
     * This is the process-wide queue that the controller also uses, which is why setUp detaches
     * earlier applications from it.
     */
    private val queue = PlaybackQueue.INSTANCE

    @Before
    fun setUp() {
        TestLibrary.resetGlide()
        TestLibrary.detachEarlierApps()
        TestLibrary.registerMediaStore()
        // Track numbers run from 1 to 4 in title order.
        listOf("One", "Two", "Three", "Four").forEachIndexed { i, title -> addSong(title, "Band", "Album", track = i + 1) }
        val all = app.libraryModel.songs.await().associateBy { it.title }
        songs = listOf(all["One"]!!, all["Two"]!!, all["Three"]!!)
        four = all["Four"]!!
        // All four songs are registered, Four included, so the shadow player can play Four when it
        // arrives by URI.
        service = TestLibrary.createAudioService(all.values)
    }

    @After
    fun tearDown() {
        TestLibrary.endPlayback(service)
    }

    /**
     * Returns null until the media session has published a state.
     */
    private fun state() = service.get().mediaSession!!.controller.playbackState?.state
    private fun current() = PlaybackController.currentTrack?.title
    /**
     * While Two plays, this returns One, Two, Three, so it lists the whole queue and not only the
     * tracks after the current one.
     */
    private fun titles() = queue.getUpcomingTracks(false).map { it.title }

    /**
     * Builds the same DataSource the shadow player was given, so comparing it with the active
     * player's source tells which file that player holds.
     */
    private fun source(title: String) = DataSource.toDataSource(app, (songs + four).first { it.title == title }.uri)

    private fun playing(title: String) {
        val source = source(title)
        // The controller, the session state and the active player must all agree, so a state
        // change alone does not satisfy the wait.
        idleUntil("playing $title") {
            current() == title && state() == PlaybackStateCompat.STATE_PLAYING &&
                    LocalEngine.activePlayer?.let { shadowOf(it).dataSource == source && it.isPlaying } == true
        }
    }

    @Test
    fun playsAListFromAPositionAndFollowsTheTransportCommands() {
        // Index 1 starts at Two.
        PlaybackController.play(songs, 1)
        playing("Two")
        assertEquals(listOf("One", "Two", "Three"), titles())

        PlaybackController.pause()
        idleUntil("paused") { state() == PlaybackStateCompat.STATE_PAUSED }
        PlaybackController.resume()
        playing("Two")

        PlaybackController.next()
        playing("Three")
        PlaybackController.previous()
        playing("Two")

        PlaybackController.seekTo(60000)
        // The range lets the clock run on for up to a second after the seek while the track keeps
        // playing.
        idleUntil("seeked") { LocalEngine.position in 60000L..61000L }
    }

    @Test
    fun shuffleRepeatAndCompletionMoveThroughTheQueue() {
        PlaybackController.play(songs, 0)
        playing("One")
        // Shuffle mode 1 turns shuffling on, as the isShuffled wait shows.
        PlaybackController.setShuffleMode(1)
        idleUntil("shuffled") { queue.isShuffled }
        // After the shuffle, the current track stays first in the queue.
        assertEquals("One", titles().first())
        PlaybackController.setShuffleMode(0)
        idleUntil("unshuffled") { !queue.isShuffled }

        // a finished track goes on to the next one, which was prepared on the second player
        shadowOf(LocalEngine.activePlayer).invokeCompletionListener()
        // Only current() is checked, because the completion hands over to a player prepared ahead
        // of time rather than to the one that finished.
        idleUntil("Two current") { current() == "Two" }

        // the media session hands repeat mode commands to the engine, its callback
        LocalEngine.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL)
        // With repeat all, next goes from Two to Three and then wraps from the last track, Three,
        // to One.
        PlaybackController.next()
        playing("Three")
        PlaybackController.next()
        playing("One")
    }

    @Test
    fun queueEditsKeepTheCurrentTrack() {
        PlaybackController.play(songs, 1)
        playing("Two")

        // true inserts after the current track, giving One, Two, Four, Three.
        queue.addTrack(four, true)
        assertEquals(listOf("One", "Two", "Four", "Three"), titles())
        // Moves Four from index 2 to index 3.
        queue.moveTrack(2, 3, false)
        assertEquals(listOf("One", "Two", "Three", "Four"), titles())
        // false appends at the end. The same song may then stand in the queue twice.
        queue.addTrack(songs[0], false)
        assertEquals(listOf("One", "Two", "Three", "Four", "One"), titles())

        // Only the first One goes; the appended One stays at the end, and Two is still current.
        queue.removeTrack(queue.getTrackAt(0)!!)
        assertEquals("Two", current())
        assertEquals(listOf("Two", "Three", "Four", "One"), titles())
        assertEquals("Three", PlaybackController.nextTrack?.title)

        // with the current song removed, next plays the one that followed it, previous the one before
        queue.removeTrack(queue.currentTrack!!)
        // With the current track removed, the queue is Three, Four, One. The next call plays
        // Three, the track that followed the removed one.
        assertEquals(listOf("Three", "Four", "One"), titles())
        PlaybackController.next()
        playing("Three")
        // Removing Three leaves Four, One, and previous then plays One.
        queue.removeTrack(queue.currentTrack!!)
        PlaybackController.previous()
        playing("One")
    }

    @Test
    fun notificationShowsTheTrackAndItsActionsWork() {
        PlaybackController.play(songs, 0)
        playing("One")
        // The notification is posted asynchronously after playback starts.
        idleUntil("notification") { shadowOf(service.get()).lastForegroundNotification != null }
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("One", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Band", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Previous", "Pause", "Next"), notification.actions.map { it.title.toString() })

        // The notification's actions are sent as start commands; each call gets its own start id.
        service.get().onStartCommand(Intent("com.example.music.PAUSE"), 0, 1)
        idleUntil("paused") { state() == PlaybackStateCompat.STATE_PAUSED }
        service.get().onStartCommand(Intent("com.example.music.SKIP_FORWARD"), 0, 2)
        playing("Two")
        service.get().onStartCommand(Intent("com.example.music.STOP"), 0, 3)
        // STOP clears the whole queue, not only the current track.
        idleUntil("stopped and cleared") { queue.getUpcomingTracks(false).isEmpty() }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // the controller lets go of its bind, so that the service ends; a later play binds a new one
        assertTrue(PlaybackController in shadowOf(app).unboundServiceConnections)
        // The old service is destroyed and a new one created, so that its binder is the one the
        // next play binds to.
        service.destroy()
        service = TestLibrary.createAudioService(songs)
        PlaybackController.play(songs, 1)
        playing("Two")
    }

    @Test
    fun repeatAllGoesOnFromTheLastSongToTheFirst() {
        // Index 2 is Three, the last track in the list.
        PlaybackController.play(songs, 2)
        playing("Three")
        // the media session hands repeat mode commands to the engine, its callback
        LocalEngine.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL)
        shadowOf(LocalEngine.activePlayer).invokeCompletionListener()
        // The data source is checked as well, so the player has really moved on to One and is not
        // merely reporting it.
        idleUntil("One after Three") { current() == "One" && shadowOf(LocalEngine.activePlayer).dataSource == source("One") }
    }

    @Test
    fun theSessionPlaysWhatIsAskedForBySearchOrUri() {
        // the media session hands these commands to the engine, its callback
        val callback = service.get().engine
        // The search text "Three" matches that title in the library.
        callback.onPlayFromSearch("Three", Bundle())
        playing("Three")
        // Four is not in the played list; it resolves by its URI alone.
        callback.onPlayFromUri(four.uri, null)
        playing("Four")
    }

    @Test
    fun aMediaBrowserClientGetsTheBrowserServiceBinder() {
        // A bind with the browser service action gets a binder with the browser interface, not the
        // one onBind(Intent()) gave in setUp.
        val browser = service.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        assertEquals("android.service.media.IMediaBrowserService", browser?.interfaceDescriptor)
    }

    @Test
    fun theEngineTakingOverFromCastGoesOnWithTheTrackWhereItWas() {
        PlaybackController.play(songs, 1)
        playing("Two")
        // without Play services the cast engine has no receiver to load the track on
        service.get().onCastStateChanged(CastState.CONNECTED)
        // The engine switches even though no receiver exists to load the track on.
        assertSame(CastEngine.INSTANCE, service.get().engine)
        // as the cast engine saves it when its session ends: paused at one minute
        CastEngine::class.java.getDeclaredField("lastSessionState").apply { isAccessible = true }
                .set(null, Triple(false, 180000L, 60000L))
        // Switching back reads lastSessionState, so Two has to resume on the local player paused
        // at 60000 ms.
        service.get().onCastStateChanged(CastState.NOT_CONNECTED)
        idleUntil("Two paused at one minute") {
            state() == PlaybackStateCompat.STATE_PAUSED && LocalEngine.position == 60000L &&
                    shadowOf(LocalEngine.activePlayer).dataSource == source("Two")
        }
        PlaybackController.resume()
        playing("Two")
    }

    @Test
    fun unpluggingTheHeadsetPausesPluggingItInDoesNot() {
        PlaybackController.play(songs, 0)
        playing("One")
        // A state extra of 1 means a headset was plugged in, which must leave playback running.
        app.sendBroadcast(Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1))
        // A single idle delivers the broadcast, so a pause it wrongly caused would show in the
        // next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())
        app.sendBroadcast(Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0))
        idleUntil("paused") { state() == PlaybackStateCompat.STATE_PAUSED }
    }

    @Test
    fun startingASongCountsAPlayAndAnnouncesIt() {
        PlaybackController.play(songs, 2)
        playing("Three")
        idleUntil("metachanged") {
            shadowOf(app).broadcastIntents.any { it.action == "com.android.music.metachanged" && it.getStringExtra("track") == "Three" }
        }
        idleUntil("play counted") {
            // The play is counted asynchronously, so this polls the statistics row for Three until
            // played_count reaches 1.
            app.contentResolver.query(StatisticsContract.CONTENT_URI, null, "media_id = ?",
                    arrayOf(songs[2].id.toString()), null)!!.use { it.moveToFirst() && it.getInt(it.getColumnIndex("played_count")) == 1 }
        }
    }

    @Test
    fun tracksOutsideTheQueueResolveAsTheCodeWraps() {
        PlaybackController.play(songs, 2)
        playing("Three")
        // Index -1 resolves to the last track, so negative indices count back from the end.
        assertEquals("Three", queue.getTrackAt(-1)?.title)
        // Index 3 is one past the end and gives null; there is no forward wrap.
        assertNull(queue.getTrackAt(3))
        // At the last track with repeat off, there is no next track.
        assertNull(PlaybackController.nextTrack)
        // the media session hands repeat mode commands to the engine, its callback
        LocalEngine.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL)
        // With repeat all, the next track after the last one wraps to One.
        assertEquals("One", PlaybackController.nextTrack?.title)
        // getTrackAt ignores repeat mode, so index 7 is still null.
        assertNull(queue.getTrackAt(7))
    }
}
