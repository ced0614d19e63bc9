package com.google.android.gms.cast.controls

import android.os.Parcel
import android.view.View
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.internal.zzah
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sun.misc.Unsafe

/**
 * The cast controls' rules that hold without a cast device: StringParcelable through a Parcel, and the skip
 * buttons' visibility from the receiver's media status.
 */
@RunWith(RobolectricTestRunner::class)
class CastControlsTest {

    @Test
    fun stringParcelableCrossesAParcel() {
        // null must survive the round trip as well as a string.
        for (value in listOf("urn:x-cast:de.velvetec.music", null)) {
            val parcel = Parcel.obtain()
            StringParcelable(value).writeToParcel(parcel, 0)
            // Rewinds to the start before reading back what was written.
            parcel.setDataPosition(0)
            val read = StringParcelable.CREATOR.createFromParcel(parcel)
            parcel.recycle()
            assertEquals(value, read.value)
            // The copy read back equals a new one with the same value.
            assertEquals(StringParcelable(value), read)
        }
    }

    /**
     * A CastSession needs Play services' cast module, which is not here; one is allocated without its
     * constructor and answers getRemoteMediaClient, the only thing UIController asks of it.
     */
    open class DeviceLessSession : CastSession(null, null, null, null, null, null) {
        /**
         * Allocated without a constructor, so this stays null until a test sets it.
         */
        var client: RemoteMediaClient? = null
        override fun getRemoteMediaClient() = client
    }

    /**
     * A client with no connection; statuses reach it only through onMessageReceived in status().
     */
    private val receiver = RemoteMediaClient(zzah(null))
    private val session = (Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
            .get(null) as Unsafe).allocateInstance(DeviceLessSession::class.java) as DeviceLessSession

    /** The receiver reports its media status: a queue of items 1, 2, 3 playing [current]. */
    private fun status(current: Int, repeatMode: String = "REPEAT_OFF") = receiver.onMessageReceived(null,
            "urn:x-cast:com.google.cast.media", """{"type":"MEDIA_STATUS","requestId":0,"status":[{"mediaSessionId":1,
            "playerState":"PLAYING","currentItemId":$current,"repeatMode":"$repeatMode","playbackRate":1,
            "currentTime":0,"supportedMediaCommands":15,"items":[{"itemId":1},{"itemId":2},{"itemId":3}]}]}""")

    @Test
    fun skipButtonsShowOnlyWhereTheQueueGoesOn() {
        val context = RuntimeEnvironment.getApplication()
        val next = View(context)
        val previous = View(context)
        // The second argument is the visibility a hidden button takes.
        val nextController = SkipNextButtonController(next, View.INVISIBLE)
        val previousController = SkipPrevButtonController(previous, View.GONE)
        // Set before onSessionConnected, which is when the controllers get the client from the
        // session.
        session.client = receiver

        fun update(current: Int, repeatMode: String = "REPEAT_OFF") {
            status(current, repeatMode)
            nextController.onMediaStatusUpdated()
            previousController.onMediaStatusUpdated()
        }
        fun assertShown(view: View, shown: Boolean, hidden: Int) {
            assertEquals(if (shown) View.VISIBLE else hidden, view.visibility)
            assertEquals(shown, view.isEnabled)
            assertEquals(shown, view.isClickable)
        }

        // Sent before connecting, so the controllers derive their first state from an existing
        // status.
        status(1)
        nextController.onSessionConnected(session)
        previousController.onSessionConnected(session)
        // On item 1 of 1, 2, 3 there is a next item but no previous one.
        assertShown(next, true, View.INVISIBLE)
        assertShown(previous, false, View.GONE)

        update(2)
        assertShown(next, true, View.INVISIBLE)
        assertShown(previous, true, View.GONE)

        update(3)
        // On the last item, next is hidden with INVISIBLE and keeps its space.
        assertShown(next, false, View.INVISIBLE)
        assertShown(previous, true, View.GONE)

        // a repeating queue goes on past either end
        update(3, "REPEAT_ALL")
        assertShown(next, true, View.INVISIBLE)
        update(1, "REPEAT_ALL")
        assertShown(previous, true, View.GONE)

        // while a request is on its way the buttons wait for the next status
        nextController.onSendingRemoteMediaRequest()
        // Only isEnabled is checked here.
        assertEquals(false, next.isEnabled)

        // Detaches the controller from the session.
        nextController.onSessionEnded()
    }
}
