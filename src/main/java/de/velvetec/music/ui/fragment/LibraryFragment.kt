package de.velvetec.music.ui.fragment

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import de.velvetec.music.R
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.activity.CreatePlaylistActivity
import de.velvetec.music.ui.activity.MainActivity
import de.velvetec.music.ui.activity.SearchActivity
import de.velvetec.music.ui.fragment.library.ArtistsFragment
import de.velvetec.music.ui.fragment.library.LibraryGridFragment as GenresFragment
import de.velvetec.music.ui.fragment.library.BaseLibraryFragment
import de.velvetec.music.ui.fragment.library.AlbumsFragment
import de.velvetec.music.ui.fragment.library.PlaylistsFragment
import de.velvetec.music.ui.fragment.library.SongsFragment
import de.velvetec.music.util.DimensionUtilsKt.dpToPx
import de.velvetec.music.util.ToolbarSetup
import kotterknife.bindView

class LibraryFragment : BaseFragment(), AppBarLayout.OnOffsetChangedListener,
        ViewPager.OnPageChangeListener, Toolbar.OnMenuItemClickListener, View.OnClickListener,
        PlaybackController.PlaybackCallback {

    override val layoutResId = R.layout.fragment_library

    override fun onPageScrollStateChanged(state: Int) { }
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

    /**
     * The views are looked up in view on first access and again once the view is recreated, so
     * they must not be touched before onViewCreated.
     */
    private val appBarLayout: AppBarLayout by bindView(R.id.fragment_library_app_bar_layout)

    private val toolbar: Toolbar by bindView(R.id.fragment_library_toolbar)

    private val tabLayout: TabLayout by bindView(R.id.fragment_library_tab_layout)

    private val viewPager: ViewPager by bindView(R.id.fragment_library_view_pager)

    private val floatingActionButton: FloatingActionButton by bindView(R.id.fragment_library_floating_action_button)

    inner class LibraryAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * An index outside 0..4 makes the cast of null fail.
         */
        override fun getItem(position: Int) =
            when(position) {
                0 -> SongsFragment()
                1 -> AlbumsFragment()
                2 -> ArtistsFragment()
                3 -> PlaylistsFragment()
                4 -> GenresFragment()
                else -> null
            } as Fragment

        // The fifth tab is only shown when enabled in the settings
        override fun getCount() = if (styleMusic.prefManagement.genres() == true) 5 else 4
    }

    override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
        val collapsedElevation = dpToPx(this, 4).toFloat()
        // Elevate the app bar only while it is fully collapsed
        when {
            // verticalOffset runs from 0 (expanded) to -totalScrollRange (collapsed); checking the
            // current elevation avoids setting the same value on every scroll step.
            verticalOffset == -layout.totalScrollRange && layout.elevation != collapsedElevation ->
                layout.elevation = collapsedElevation
            verticalOffset > -layout.totalScrollRange && layout.elevation == collapsedElevation ->
                layout.elevation = 0F
        }
    }

    override fun onMenuItemClick(item: MenuItem?) = when (item?.itemId) {
        R.id.item_search -> {
            startActivity(Intent(activity, SearchActivity::class.java))
            true
        }
        else -> false
    }

    override fun onPageSelected(position: Int) {
        // instantiateItem returns the fragment already attached for this position instead of a new
        // one, so the cast to BaseLibraryFragment requires every page fragment to extend it.
        val fragment = (viewPager.adapter as LibraryAdapter).instantiateItem(viewPager, position) as BaseLibraryFragment
        if (fragment.isScrolledFromTop()) {
            appBarLayout.setExpanded(false, true)
        }
        // Only page 3, the playlists page, shows the FAB; hide() is skipped when the button is
        // already GONE.
        if (position == 3) floatingActionButton.show()
        else if (floatingActionButton.visibility != View.GONE) floatingActionButton.hide()
    }

    /**
     * Shifting by 56dp moves the button out of sight while it keeps its layout position.
     */
    override fun onSetPlaying(visible: Boolean) {
        floatingActionButton.animate()
                .translationY(if (visible) 0F else dpToPx(this, 56).toFloat())
                .setDuration(200L)
                .start()
    }

    override fun onClick(view: View) {
        if (view.id == floatingActionButton.id) {
            startActivity(Intent(activity, CreatePlaylistActivity::class.java))
        }
    }

    /**
     * Both listeners are removed here because the fragment can outlive its view, and the bus would
     * otherwise keep a reference to it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewPager.removeOnPageChangeListener(this)
        PlaybackController.removeCallback(this)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appBarLayout.addOnOffsetChangedListener(this)
        ToolbarSetup.setupToolbar(toolbar, activity as MainActivity, R.string.library)
        toolbar.inflateMenu(R.menu.menu_main)
        toolbar.setOnMenuItemClickListener(this)
        viewPager.adapter = LibraryAdapter(childFragmentManager)
        viewPager.addOnPageChangeListener(this)
        tabLayout.setupWithViewPager(viewPager)
        val icons = intArrayOf(
            R.drawable.ic_tab_songs,
            R.drawable.ic_tab_albums,
            R.drawable.ic_tab_artists,
            R.drawable.ic_tab_playlists,
            R.drawable.ic_tab_genres
        )
        // tabCount follows getCount, so with genres hidden only the first four icons are used.
        for (i in 0 until tabLayout.tabCount) {
            tabLayout.getTabAt(i)?.setIcon(icons[i])
        }
        // Before Marshmallow the tab icons have to be tinted by hand
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val typedArray = context.obtainStyledAttributes(
                    intArrayOf(R.attr.colorTabIconDisabled, R.attr.colorAccent))
            val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
            // Colors are listed in the order of states: index 1 of the typed array (colorAccent)
            // for selected, index 0 (colorTabIconDisabled) for the empty catch-all state, which
            // has to come last because the first matching state wins.
            val colors = intArrayOf(typedArray.getColor(1, Color.GRAY), typedArray.getColor(0, Color.GRAY))
            val colorStateList = ColorStateList(states, colors)
            for (i in 0 until tabLayout.tabCount) {
                val tab = tabLayout.getTabAt(i)
                tab?.icon?.setTintList(colorStateList)
                // Tab 0 is selected at startup, so its icon gets the selected state up front to
                // pick up the accent tint.
                if (i == 0) tab?.icon?.state = intArrayOf(android.R.attr.state_selected)
            }
            typedArray.recycle()
        }
        // The FAB starts shifted away and is brought back only when playback is already running;
        // later changes come through onSetPlaying.
        if (PlaybackController.isActive) {
            floatingActionButton.translationY = 0F
        }
        PlaybackController.addCallback(this)
        floatingActionButton.setOnClickListener(this)
    }

}
