/*
 * Opens a detail screen for one favorites section with a shared-element transition from a list
 * card, and holds that transition back until the grid is ready. startWithTransition pairs the
 * source title, card and each visible child with transition names and passes the section type and
 * child count as extras. onCreate picks a theme, postpones the enter transition and builds the
 * grid in setupLayout. The custom layout manager reads the same "items" count, waits until the
 * view at the last shared position is laid out, then starts the postponed transition through a
 * one-shot pre-draw listener.
 */
package de.velvetec.music.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.util.Pair
import android.support.v7.widget.CardView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import kotterknife.bindView
import de.velvetec.music.R
import de.velvetec.music.adapter.FavoritesDetailAdapter
import de.velvetec.music.ui.viewholder.SectionViewHolders
import de.velvetec.music.util.SettingsProvider
import de.velvetec.music.util.ThemeUtils.isNightMode
import de.velvetec.music.util.DimensionUtilsKt.dpToPx
import de.velvetec.music.view.decoration.ItemDecorations

class FavoritesDetailActivity : AudioActivity() {

    companion object {
        fun startWithTransition(activity: Activity, holder: SectionViewHolders.ListSectionViewHolder,
                                type: Long) {
            val titlePair = Pair.create(holder.title as View,
                    activity.getString(R.string.transition_name_title))
            val cardPair = Pair.create(holder.itemView,
                    activity.getString(R.string.transition_name_card))
            // Each visible child's transition name is its index as a string, so three children
            // become "0", "1" and "2".
            val childPairs = Array(holder.recyclerView.childCount) {
                Pair.create(holder.recyclerView.getChildAt(it), it.toString())
            }
            activity.startActivity(Intent(activity, FavoritesDetailActivity::class.java)
                    .putExtra("type", type).putExtra("items", childPairs.size),
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, titlePair, cardPair,
                            *childPairs).toBundle())
        }
    }

    private val close by bindView<ImageView>(R.id.activity_favorites_detail_close)
    private val recyclerView by bindView<RecyclerView>(R.id.activity_favorites_detail_recycler_view)
    private val card by bindView<CardView>(R.id.activity_favorites_detail_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The comparison with true also covers a null amoled setting. The theme is set before
        // setContentView so the inflated layout uses it.
        setTheme(if (isNightMode(this) && SettingsProvider.getApp(this).prefManagement.amoled() == true)
            R.style.FavoritesDetailTheme_Amoled
        else R.style.FavoritesDetailTheme)
        setContentView(R.layout.activity_favorites_detail)
        // Started again only by PreDrawListener, once the grid's last shared item has been laid
        // out.
        supportPostponeEnterTransition()
        setupLayout(savedInstanceState, intent.getLongExtra("type", 0))
    }

    private fun setupLayout(savedInstanceState: Bundle?, type: Long) {
        val listener = View.OnClickListener { supportFinishAfterTransition() }
        close.setOnClickListener(listener)
        (card.parent as FrameLayout).setOnClickListener(listener)
        // Type 1 gets fewer, wider columns: 2 in portrait and 3 in landscape, against 3 and 4 for
        // every other type.
        val spanCount = when (type) {
            1L -> if (resources.configuration.orientation ==
                    Configuration.ORIENTATION_PORTRAIT) 2 else 3
            else -> if (resources.configuration.orientation ==
                    Configuration.ORIENTATION_PORTRAIT) 3 else 4
        }
        val layoutManager = PostponedTransitionGridLayoutManager(this, this, spanCount)
        // Prefetching as many items as there were shared children helps the shared views exist
        // early.
        layoutManager.setInitialPrefetchItemCount(intent.getIntExtra("items", 0))
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(ItemDecorations.SpacingItemDecoration(this, spanCount, includeEdge = true))
        recyclerView.adapter = FavoritesDetailAdapter(type, this)
        // Other types reserve two rows of cells plus 12dp. For example, at 1080px width, 3 spans
        // and 4dp = 12px, (1080 - 4·12) / 3 · 2 = 688, plus 36 gives 724px.
        recyclerView.minimumHeight = if (type == 1L)
            dpToPx(this, 216) else ((resources.displayMetrics.widthPixels -
                (layoutManager.spanCount + 1) * dpToPx(this, 4)) /
                layoutManager.spanCount * 2) + dpToPx(this, 12)
        if (savedInstanceState != null) {
            close.translationX = 0f
        }
    }

    // Starts the postponed enter transition once the last shared item has been laid out.
    class PostponedTransitionGridLayoutManager : GridLayoutManager {

        /**
         * Used to read the launching intent and to reach the activity's RecyclerView.
         */
        private val activity: FavoritesDetailActivity

        /**
         * onLayoutCompleted runs after every layout pass, so this flag keeps the listener from
         * being added more than once.
         */
        private var preDrawRegistered = false

        constructor(activity: FavoritesDetailActivity, context: Context, spanCount: Int) :
                super(context, spanCount) {
            this.activity = activity
        }

        constructor(activity: FavoritesDetailActivity, context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) :
                super(context, spanCount, orientation, reverseLayout) {
            this.activity = activity
        }

        constructor(activity: FavoritesDetailActivity, context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
                super(context, attrs, defStyleAttr, defStyleRes) {
            this.activity = activity
        }

        override fun onLayoutCompleted(state: RecyclerView.State?) {
            super.onLayoutCompleted(state)
            // If the "items" extra is 0 or missing, position -1 finds no view, so no listener is
            // added here.
            if (!preDrawRegistered && findViewByPosition(activity.intent.getIntExtra("items", 0) - 1)?.isLaidOut == true) {
                preDrawRegistered = true
                activity.recyclerView.viewTreeObserver.addOnPreDrawListener(PreDrawListener(this))
            }
        }

        /**
         * Starts the activity's postponed enter transition just before the next frame is drawn.
         */
        class PreDrawListener(private val manager: PostponedTransitionGridLayoutManager) :
                ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing itself first makes the listener fire once. Returning true lets that
                // frame draw.
                manager.activity.recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
                manager.activity.supportStartPostponedEnterTransition()
                return true
            }
        }
    }

}
