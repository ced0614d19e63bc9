/*
 * Base screen for one media item, shown as a header over a list whose adapter comes from the
 * subclass. onCreate picks the theme, sets the layout, runs the slide-in or restores the FAB
 * scale, then setUpViews wires the toolbar, FAB and list. Subclasses pass the item to showItem,
 * which stores it in audioObject, updates the favorite icon and colors the status bar, FAB, type
 * icon and list glow from a palette built off the artwork. Back press, navigation and FAB clicks
 * all run the same shrink-then-finish exit.
 */
package de.velvetec.music.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SmoothScrollBehavior
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import kotterknife.bindOptionalView
import kotterknife.bindView

import color.palette.core.ColorGenerator

import de.velvetec.music.R
import de.velvetec.music.model.item.ContextualMediaItem
import de.velvetec.music.media.Genre
import de.velvetec.music.media.Playlist
import de.velvetec.music.util.SettingsProvider
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.DimensionUtilsKt.dpToPx
import de.velvetec.music.util.ImageUtilsKt.isColorLight
import de.velvetec.music.util.FavoriteUtilsKt.isFavorite
import de.velvetec.music.util.ThemeUtils.isNightMode
import de.velvetec.music.util.launchOnMain
import de.velvetec.music.util.FavoriteUtilsKt.setFavorite
import de.velvetec.music.util.setGlowColor
import de.velvetec.music.util.ImageUtilsKt.setTintedResource
import de.velvetec.music.util.ImageUtilsKt.tintDrawable

/**
 * T bounds the item type, so subclasses get their own item type back from audioObject and
 * showItem.
 */
abstract class DetailActivity<T : ContextualMediaItem> : AudioActivity(),
        AppBarLayout.OnOffsetChangedListener,
        Toolbar.OnMenuItemClickListener,
        View.OnClickListener {

    /**
     * Optional because it can be absent from the layout; setUpViews dereferences it with !! in
     * portrait, so the portrait layout must contain it.
     */
    protected val appBarLayout:     AppBarLayout?           by bindOptionalView(R.id.activity_item_detail_appbar_layout)
    protected val toolbar:          Toolbar                 by bindView(R.id.activity_item_detail_toolbar)
    // Activity.getTitle() is final: Java subclasses reach this view as getTitleView()
    @get:JvmName("getTitleView")
    protected val title:            TextView                by bindView(R.id.activity_item_detail_title)
    protected val description:      TextView                by bindView(R.id.activity_item_detail_description)
    protected val typeIcon:         ImageView               by bindView(R.id.activity_item_detail_type_icon)
    protected val image:            ImageView               by bindView(R.id.activity_item_detail_appbar_image)
    protected val gradient:         View                    by bindView(R.id.activity_item_detail_image_gradient_top)
    protected val recyclerView:     RecyclerView            by bindView(R.id.activity_item_detail_recycler_view)
    protected val floatingActionButton: FloatingActionButton  by bindView(R.id.activity_item_detail_floating_action_button)
    private   val header:           ConstraintLayout          by bindView(R.id.activity_item_detail_header)

    /**
     * Null means no menu is inflated; the favorite lookups need the inflated menu to contain
     * item_add_to_favorites.
     */
    open val menuResId: Int? = null

    /**
     * Set only by showItem; toggling a favorite before that throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var audioObject: T

    /**
     * Called once, from setUpViews during onCreate.
     */
    abstract fun createAdapter(): RecyclerView.Adapter<*>
    abstract fun getTypeIconRes(): Int

    private fun refreshFavoriteIcon() = launchOnMain {
        // The favorite check runs through awaitWithContext, then the icon is set back in the
        // launchOnMain block.
        val isFavorite = awaitWithContext { isFavorite(audioObject, this@DetailActivity) }

        toolbar.menu.findItem(R.id.item_add_to_favorites)
                .setIcon(if (isFavorite) R.drawable.ic_favorite_white_24dp else R.drawable.ic_favorite_border_white_24dp)
    }

    private fun toggleFavorite() = launchOnMain {
        val isFavorite = awaitWithContext { isFavorite(audioObject, this@DetailActivity) }
        // Writes the negation of the state just read; the icon then follows the value setFavorite
        // returns, not the requested one.
        val updated = awaitWithContext { setFavorite(audioObject, this@DetailActivity, !isFavorite) }

        toolbar.menu.findItem(R.id.item_add_to_favorites)
                .setIcon(ContextCompat.getDrawable(this@DetailActivity,
                        if (updated) R.drawable.ic_favorite_white_24dp else R.drawable.ic_favorite_border_white_24dp))
    }

    private fun setUpViews() {
        // Only portrait gets the smooth-scroll behavior and the offset listener that drives
        // elevation.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            (appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams).behavior = SmoothScrollBehavior(recyclerView)
            appBarLayout?.addOnOffsetChangedListener(this)
        }

        menuResId?.let { toolbar.inflateMenu(it) }
        toolbar.setNavigationOnClickListener(this)
        toolbar.setOnMenuItemClickListener(this)
        // The back arrow is tinted white to stand out against the artwork header.
        toolbar.navigationIcon = tintDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp)!!, Color.WHITE)

        floatingActionButton.setOnClickListener(this)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = createAdapter()
    }

    /**
     * Shadow appears only when fully collapsed: with totalScrollRange 300, offset -300 sets about
     * 4dp of elevation, while offset -120 (120 < 300) resets it to 0.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, offset: Int) {
        val newElevation = dpToPx(this, 4).toFloat()

        if (offset == -appBarLayout!!.totalScrollRange) {
            // Comparing first avoids setting the same elevation again on every scroll step.
            if (appBarLayout.elevation != newElevation)
                appBarLayout.elevation = newElevation
        } else if (-offset < appBarLayout.totalScrollRange) {
            if (appBarLayout.elevation == newElevation)
                appBarLayout.elevation = 0f
        }
    }

    protected open fun showItem(item: T) {
        launchOnMain {
            audioObject = item

            // Playlists and genres skip the favorite lookup, so their menu icon stays as inflated.
            if (item !is Playlist && item !is Genre)
                refreshFavoriteIcon()

            // The artwork is shown at once; a separate load feeds the palette below.
            item.showArtwork(image)

            val artwork = awaitWithContext { item.loadArtwork(this@DetailActivity) }
            // Scheme mode flags differ between night and day themes
            val flags = if (isNightMode(this@DetailActivity)) 2 else 3
            // Palette generation runs through awaitWithContext, like the artwork load.
            val pkg = awaitWithContext { ColorGenerator.instance.build(artwork).createPackage(flags or 48) }

            window.statusBarColor = pkg.primaryColor
            // A light primary color turns on dark status bar icons; otherwise the flag is cleared
            // so the icons stay light.
            if (isColorLight(pkg.primaryColor)) {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }

            floatingActionButton.backgroundTintList = ColorStateList.valueOf(pkg.primaryColor)
            setTintedResource(floatingActionButton, R.drawable.ic_play_arrow_black_24dp, pkg.accent)

            setTintedResource(typeIcon,
                    getTypeIconRes(),
                    when {
                        isNightMode(this@DetailActivity) -> pkg.primaryColor
                        // The literal exceeds Int range and is a Long in Kotlin, so toInt() turns
                        // it into the color int.
                        isColorLight(pkg.textPrimary) -> 0x8A000000.toInt()
                        else -> pkg.textPrimary
                    }
            )

            recyclerView.setGlowColor(pkg.primaryColor)
        }
    }

    /**
     * Only the favorites item is consumed; others return false.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.item_add_to_favorites -> {
                toggleFavorite()
                true
            }
            else -> false
        }
    }

    override fun onBackPressed() {
        // Replaces the default back action: the FAB shrinks over 200 ms and the activity finishes
        // when that animation ends.
        floatingActionButton.animate().scaleX(0f).scaleY(0f).setDuration(200).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                try {
                    // Any exception from finishing or the transition is swallowed.
                    finish()
                    overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom)
                } catch (ignored: Exception) {}
            }
        }).start()
    }

    /**
     * Receives clicks from both the navigation icon and the FAB; unless a subclass overrides it,
     * both start the exit.
     */
    override fun onClick(v: View?) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The == true check also covers a null preference; the theme must be set before
        // setContentView to apply.
        if (isNightMode(this) && SettingsProvider.getApp(this).prefManagement.amoled() == true) {
            setTheme(R.style.ItemDetailTheme_Amoled)
        }

        setContentView(R.layout.activity_item_detail)

        // Only the first launch plays the slide-in; a recreated screen gets the FAB at full size
        // directly.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay)
        } else {
            floatingActionButton.scaleX = 1f
            floatingActionButton.scaleY = 1f
        }

        setUpViews()
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()

        // Grows the FAB to full size once the window's enter animation finishes, over the same 200
        // ms the exit uses.
        floatingActionButton.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
    }

}
