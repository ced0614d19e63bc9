/*
 * Shows one artwork page per upcoming track of the shared playback queue and reports colors taken
 * from each artwork. Each page loads its artwork and a color package after its initial layout and
 * stores the colors in the adapter's swatches map by position. That map also decides which pages
 * survive notifyDataSetChanged, because pages without an entry are rebuilt. Queue callbacks drop
 * entries for the positions they affect, and the page-change listener blends neighbouring colors
 * while scrolling and turns user swipes into next or previous calls.
 */
package de.velvetec.music.view

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.Configuration
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.Scroller
import color.palette.core.ColorPackage
import color.palette.core.ColorGenerator
import de.velvetec.music.model.item.MediaEntity
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.playback.PlaybackQueue
import de.velvetec.music.util.ThemeUtils
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.launchOnMain

class ArtworkPager : ViewPager, PlaybackQueue.QueueListener {

    constructor(context: Context) : super(context) {
        initPager()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPager()
    }

    private val argbEvaluator = ArgbEvaluator()

    private val pageChangeListener = PageChangeListener()

    /**
     * Receives ARGB colors both from finished extraction for the current track and from blending
     * during scrolls; while null, colors are still extracted but not reported.
     */
    var colorUpdateCallbacks: ColorUpdateCallback? = null

    private fun initPager() {
        overScrollMode = OVER_SCROLL_NEVER
        adapter = Adapter()
        addOnPageChangeListener(pageChangeListener)
        installSmoothScroller()
    }

    private lateinit var smoothScroller: SmoothScroller

    // Swaps ViewPager's private scroller for one with a fixed, slower duration
    private fun installSmoothScroller() {
        try {
            val viewpager = ViewPager::class.java
            val scrollerField = viewpager.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            val interpolatorField = viewpager.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true
            // The static interpolator is read with a null receiver and handed to the new scroller,
            // so only the duration differs from stock scrolling.
            smoothScroller = SmoothScroller(this, context, interpolatorField[null] as Interpolator)
            scrollerField[this] = smoothScroller
        } catch (ignored: Exception) {
            // Honestly just ignore this
        }
    }

    /**
     * With clear set every page is rebuilt; otherwise only the current track keeps its color, e.g.
     * at queue position 3 just entry 3 survives and that page stays.
     */
    override fun onQueueChanged(newQueue: List<MediaEntity>, clear: Boolean) {
        if(clear) {
            adapter.swatches.clear()
        } else {
            // Keep only the color of the current track
            val current = PlaybackQueue.INSTANCE.position
            val swatch = adapter.swatches[current]
            adapter.swatches.clear()
            // Restored only if that page had already finished extraction; otherwise it is rebuilt
            // as well.
            swatch?.let { adapter.swatches[current] = it }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Both ends are inclusive: from=2, to=4 drops the colors of positions 2, 3 and 4, so only
     * those pages reload.
     */
    fun onRangeChanged(from: Int, to: Int) {
        (from..to).forEach { adapter.swatches.remove(it) }
        adapter.notifyDataSetChanged()
    }

    /**
     * An insertion shifts every later track, so inserting at 2 clears entries from 2 up to
     * getCount() - 1 while pages 0 and 1 keep theirs.
     */
    override fun onTrackInserted(position: Int) {
        (position until adapter.getCount()).forEach { adapter.swatches.remove(it) }
        adapter.notifyDataSetChanged()
    }

    override fun onTrackSwapped(from: Int, to: Int) {
        // Only the destination is used, and the scroll is animated.
        setCurrentItem(to, true)
    }

    override fun onTrackRemoved(position: Int) {
        (position until adapter.getCount()).forEach { adapter.swatches.remove(it) }
        adapter.notifyDataSetChanged()
    }

    override fun getAdapter() = super.getAdapter() as Adapter

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PlaybackQueue.INSTANCE.addListener(this)
        // Listeners are removed while detached, so changes made meanwhile were missed; all cached
        // colors are cleared and the pager jumps to the current track.
        onQueueChanged(PlaybackQueue.INSTANCE.getUpcomingTracks(false), true)
        onTrackSwapped(-1, PlaybackQueue.INSTANCE.position)
        adapter.notifyDataSetChanged()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        PlaybackQueue.INSTANCE.removeListener(this)
        adapter.swatches.clear()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the height is forced to the measured width, making the pager square;
            // landscape keeps ViewPager's measurement.
            setMeasuredDimension(measuredWidth, measuredWidth)
        }
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        // Any other adapter, including null, is ignored, which keeps the cast in getAdapter valid.
        if(adapter is Adapter) {
            super.setAdapter(adapter)
        }
    }

    inner class Adapter : PagerAdapter() {
        /**
         * Maps queue position to its color package; an entry exists only once that page's
         * extraction has finished.
         */
        val swatches = HashMap<Int, ColorPackage>()

        override fun getItemPosition(obj: Any?): Int {
            val pagePosition = (obj as View).getTag("position".hashCode()) as Int
            // A missing color returns POSITION_NONE, so notifyDataSetChanged destroys and
            // recreates that page.
            return if(!swatches.containsKey(pagePosition)) POSITION_NONE else pagePosition
        }

        override fun isViewFromObject(view: View, obj: Any?) = view == obj

        /**
         * Read from the queue on every call, so the page count follows the queue directly.
         */
        override fun getCount() = PlaybackQueue.INSTANCE.getUpcomingTracks(false).size

        override fun instantiateItem(container: ViewGroup?, position: Int): Any {
            return createImageView(container, position)
        }

        fun createImageView(container: ViewGroup?, position: Int): ImageView {
            val imageView = if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                VerticalSquareImageView(context)
            } else {
                ImageView(context)
            }
            // The same tag key is read back in getItemPosition.
            imageView.setTag("position".hashCode(), position)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            container?.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val layoutChangeListener = LayoutChangeListener(imageView, position)
            imageView.addOnLayoutChangeListener(layoutChangeListener)
            return imageView
        }

        override fun destroyItem(group: ViewGroup?, position: Int, obj: Any?) {
            val imageView = obj as ImageView
            group?.removeView(imageView)
            // A destroyed page loses its color, so extraction runs again when it is recreated.
            if(swatches.containsKey(position)) swatches.remove(position)
        }

        inner class LayoutChangeListener(private val imageView: ImageView, private val position: Int) : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?,
                                        left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Removal runs on a later main-loop pass, so loading is tied to the page's initial
                // layout rather than to instantiateItem.
                imageView.post { imageView.removeOnLayoutChangeListener(this) }

                // Load the artwork and extract its colors off the main thread
                launchOnMain {
                    val track = PlaybackQueue.INSTANCE.getTrackAt(position)!!
                    track.showArtwork(imageView)
                    val bitmap = awaitWithContext {
                        PlaybackQueue.INSTANCE.getTrackAt(position)!!.loadArtwork(this@ArtworkPager.context)
                    }
                    val darkText = ThemeUtils.isNightMode(this@ArtworkPager.context)
                    val swatch = awaitWithContext {
                        // The mode is 0x12 in night mode and 0x13 otherwise.
                        ColorGenerator.instance.build(bitmap).createPackage((if(darkText) 2 else 3) or 0x10)
                    }
                    // Only the current track's page pushes its color directly; other colors serve
                    // scroll blending.
                    if(position == PlaybackQueue.INSTANCE.position) {
                        colorUpdateCallbacks?.onColorChanged(swatch.primaryColor)
                    }
                    // Stored last, so getItemPosition treats the page as stale until extraction is
                    // done.
                    swatches[position] = swatch
                }
            }
        }
    }

    inner class PageChangeListener : ViewPager.OnPageChangeListener {
        private var scrollState = SCROLL_STATE_IDLE
        private var pageOffset = 0f

        private var isDragging = false

        override fun onPageScrollStateChanged(state: Int) {
            // A drag that settles marks the scroll as user-driven until it rests; setCurrentItem
            // starts settling from idle and never sets isDragging.
            if(scrollState == SCROLL_STATE_DRAGGING && state == SCROLL_STATE_SETTLING) {
                isDragging = true
            } else if(scrollState == SCROLL_STATE_SETTLING && state == SCROLL_STATE_IDLE) {
                isDragging = false
            }
            scrollState = state
        }

        /**
         * position is the left page and positionOffset runs from 0 to 1, so at 0.25 the color is
         * 75% left and 25% right; if the right page has no color yet, the thrown exception is
         * swallowed and nothing is sent.
         */
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            pageOffset = positionOffset
            try {
                // Blend between the colors of the two visible pages
                colorUpdateCallbacks?.onColorChanged(argbEvaluator.evaluate(positionOffset,
                    adapter.swatches[position]?.primaryColor,
                    adapter.swatches[position + 1]!!.primaryColor) as Int)
            } catch (ignored: Exception) { }
        }

        /**
         * Only user swipes move the queue, one track in the swipe direction, so onTrackSwapped
         * scrolls don't trigger it again.
         */
        override fun onPageSelected(position: Int) {
            if(isDragging) {
                // Compared with the queue position: current 4 and selected 5 calls next(), equal
                // positions do nothing.
                val current = PlaybackQueue.INSTANCE.position
                if(current < position) PlaybackController.next()
                else if(current > position) PlaybackController.previous()
            }
        }
    }

    class SmoothScroller(private val pager: ArtworkPager, context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // The requested duration is discarded; any scroll started here takes 1000 ms.
            super.startScroll(startX, startY, dx, dy, 1000)
        }
    }

    interface ColorUpdateCallback {
        fun onColorChanged(color: Int)
    }
}
