/*
 * Drives the now-playing bottom sheet from two sources: the queue, through the QueueListener
 * callbacks, and the player, through playbackCallback. Both are registered in onStart and removed
 * in onStop, so updates arrive only while the fragment is started. For that reason onStart also
 * replays the current track, since changes made while stopped were missed. User actions go the
 * other way: to PlaybackController for transport and seeking, and to PlaybackQueue for drag
 * reordering. The arrow switches the sheet's middle area between the artwork pager and the queue
 * list.
 */
package de.velvetec.music.ui.fragment

import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.Fragment
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import de.velvetec.music.R
import de.velvetec.music.adapter.QueueAdapter
import de.velvetec.music.model.item.MediaEntity
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.playback.PlaybackQueue
import de.velvetec.music.ui.activity.AudioActivity
import de.velvetec.music.util.ThemeUtils
import de.velvetec.music.view.ArtworkPager
import de.velvetec.music.view.CustomBottomSheetBehavior
import de.velvetec.music.view.ExpandMoreImageView
import kotterknife.bindView

/**
 * The now-playing bottom sheet of MainActivity: the current track with play-pause, next, previous
 * and a seek bar, the artwork pager over the queue, and the queue list that the arrow toggles.
 */
class NowPlayingFragment : Fragment(), PlaybackQueue.QueueListener,
        ArtworkPager.ColorUpdateCallback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /** The sheet's behaviour, set on the fragment's view by the activity layout. */
    val mainBottomSheet: CustomBottomSheetBehavior<*> by lazy {
        // Lazy because the fragment's view exists only after onCreateView, so the first read must
        // come after it.
        BottomSheetBehavior.from(view!!) as CustomBottomSheetBehavior<*>
    }

    private val header by bindView<View>(R.id.fragment_nowplaying_header)
    private val title by bindView<TextView>(R.id.fragment_nowplaying_title)
    private val artist by bindView<TextView>(R.id.fragment_nowplaying_artist)
    private val previous by bindView<ImageButton>(R.id.fragment_nowplaying_previous)
    private val playPause by bindView<ImageButton>(R.id.fragment_nowplaying_play_pause)
    private val next by bindView<ImageButton>(R.id.fragment_nowplaying_next)
    private val queueToggle by bindView<ExpandMoreImageView>(R.id.fragment_nowplaying_queue_toggle)
    private val artworkPager by bindView<ArtworkPager>(R.id.fragment_nowplaying_artwork_pager)
    private val seekBar by bindView<SeekBar>(R.id.fragment_nowplaying_seek_bar)
    private val queueLayout by bindView<View>(R.id.fragment_nowplaying_queue_layout)
    private val queueList by bindView<RecyclerView>(R.id.fragment_nowplaying_queue)

    private lateinit var queueAdapter: QueueAdapter

    /**
     * Rows may be dragged up or down; swiping is off, since no swipe directions are given.
     */
    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Each step of a drag moves the track in the queue itself, and returning true lets the
            // list move the row.
            PlaybackQueue.INSTANCE.moveTrack(viewHolder.adapterPosition, target.adapterPosition, false)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        // Long-press dragging is off, so a drag starts only on touch-down on a row's handle.
        override fun isLongPressDragEnabled() = false
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_nowplaying, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One listener serves all five controls; onClick tells them apart.
        listOf(header, previous, playPause, next, queueToggle).forEach { it.setOnClickListener(this) }
        seekBar.setOnSeekBarChangeListener(this)
        artworkPager.colorUpdateCallbacks = this
        // The drag handle of a row starts dragging it at once.
        queueAdapter = QueueAdapter({ event, holder ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) itemTouchHelper.startDrag(holder)
            false
        }, activity as AudioActivity)
        queueList.layoutManager = LinearLayoutManager(activity)
        queueList.adapter = queueAdapter
        itemTouchHelper.attachToRecyclerView(queueList)
    }

    override fun onStart() {
        super.onStart()
        PlaybackQueue.INSTANCE.addListener(this)
        // The adapter listens to the queue too; notifyDataSetChanged catches up on changes made
        // while the fragment was stopped.
        PlaybackQueue.INSTANCE.addListener(queueAdapter)
        queueAdapter.notifyDataSetChanged()
        PlaybackQueue.INSTANCE.currentTrack?.let { onTrackChanged(it) }
        // With no active playback, the sheet starts hidden.
        if (!PlaybackController.isActive) ThemeUtils.hideBottomSheet(mainBottomSheet)
        PlaybackController.addCallback(playbackCallback)
    }

    override fun onStop() {
        super.onStop()
        // Removal mirrors onStart, so no callback reaches the views of a stopped fragment.
        PlaybackController.removeCallback(playbackCallback)
        PlaybackQueue.INSTANCE.removeListener(queueAdapter)
        PlaybackQueue.INSTANCE.removeListener(this)
    }

    /** Closes the queue if it shows; false when it was closed already. */
    fun toggleQueue(): Boolean {
        // Returns false without any change when the queue is already closed, and onClick then
        // opens it instead.
        if (queueLayout.visibility != View.VISIBLE) return false
        queueLayout.visibility = View.GONE
        artworkPager.visibility = View.VISIBLE
        queueToggle.toggleExpanded()
        return true
    }

    override fun onClick(view: View) {
        when (view) {
            header -> ThemeUtils.expandSheet(mainBottomSheet)
            previous -> PlaybackController.previous()
            next -> PlaybackController.next()
            // Chooses by the playing state at the moment of the tap.
            playPause -> if (PlaybackController.isPlaying()) PlaybackController.pause() else PlaybackController.resume()
            queueToggle -> if (!toggleQueue()) {
                queueLayout.visibility = View.VISIBLE
                artworkPager.visibility = View.GONE
                queueToggle.toggleExpanded()
                // Opening the queue also expands the sheet so that the list is visible.
                ThemeUtils.expandSheet(mainBottomSheet)
            }
        }
    }

    override fun onTrackChanged(track: MediaEntity) {
        title.text = track.title
        artist.text = track.artist
        // A null duration gives a max of 0, and progress starts again at 0 for each track; the
        // bar's units are those of the positions passed to seekTo and onSeekTo.
        seekBar.max = (track.duration ?: 0L).toInt()
        seekBar.progress = 0
    }

    /** The player's state: the play-pause icon, the seek bar, and the sheet shown while a queue plays. */
    private val playbackCallback = object : PlaybackController.PlaybackCallback {
        override fun onPause() {}

        override fun onStop() {}

        override fun onSetState(state: Int) {
            // Only STATE_PLAYING shows the pause icon; every other state shows play.
            playPause.setImageResource(if (state == PlaybackStateCompat.STATE_PLAYING)
                R.drawable.opaque_ic_pause_white_24dp else R.drawable.opaque_ic_play_arrow_white_24dp)
        }

        override fun onSeekTo(position: Long) {
            seekBar.progress = position.toInt()
        }

        override fun onSetPlaying(playing: Boolean) {
            // When not playing the sheet is hidden; when playing it is shown collapsed only if it
            // was hidden, so an expanded sheet stays expanded.
            if (!playing) ThemeUtils.hideBottomSheet(mainBottomSheet)
            else if (ThemeUtils.isSheetHidden(mainBottomSheet)) ThemeUtils.setStateCollapsed(mainBottomSheet)
        }
    }

    override fun onColorChanged(color: Int) {
        // The header background follows the colour the artwork pager reports.
        header.setBackgroundColor(color)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags seek: progress set by onSeekTo or onTrackChanged arrives with fromUser
        // false and so doesn't loop into another seek.
        if (fromUser) PlaybackController.seekTo(progress.toLong())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
