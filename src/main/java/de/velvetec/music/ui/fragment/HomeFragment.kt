/*
 * Shows the home screen as a vertical list whose rows each host a nested horizontal list backed by
 * its own section adapter. onViewCreated builds the views and adapters, and onActivityCreated,
 * which runs after it, attaches LiveData observers from the home and library models. Those
 * observers diff each new list into its section adapter and set MainAdapter's two nullable flags.
 * The flags decide how many rows exist and which view type each row gets: an empty state, a
 * first-song list or a most-played grid, then last-added and recently-played grids. The toolbar
 * menu opens search.
 */
package de.velvetec.music.ui.fragment

import android.arch.lifecycle.Observer
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.util.DiffUtil
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import de.velvetec.music.R
import de.velvetec.music.adapter.MusicAdapters.MixedMusicAdapter
import de.velvetec.music.adapter.MusicAdapters.SongAdapter
import de.velvetec.music.ui.activity.MainActivity
import de.velvetec.music.ui.activity.SearchActivity
import de.velvetec.music.ui.viewholder.EmptyStateViewHolder
import de.velvetec.music.ui.viewholder.SectionViewHolders
import de.velvetec.music.util.ToolbarSetup
import de.velvetec.music.util2.ItemDiffCallback
import de.velvetec.music.view.decoration.ItemDecorations
import kotterknife.bindView

class HomeFragment : BaseFragment(), Toolbar.OnMenuItemClickListener {

	override val layoutResId = R.layout.fragment_home

	private val appBarLayout: AppBarLayout by bindView(R.id.fragment_home_app_bar_layout)

	private val toolbar: Toolbar by bindView(R.id.fragment_home_toolbar)

	private val recyclerView: RecyclerView by bindView(R.id.fragment_home_recycler_view)

	/**
	 * Lazy, so it is computed once, on first use in onCreateViewHolder, when the fragment is
	 * attached and its resources are available.
	 */
	private val recyclerViewHeight: Int by lazy { computeRecyclerViewHeight() }

	private lateinit var mainAdapter: MainAdapter
	private lateinit var layoutManager: LinearLayoutManager

	private lateinit var firstSongAdapter: SongAdapter
	private lateinit var mostPlayedAdapter: MixedMusicAdapter
	private lateinit var lastAddedAdapter: MixedMusicAdapter
	private lateinit var recentlyPlayedAdapter: MixedMusicAdapter

	/**
	 * The lateinit adapters read here are assigned in onViewCreated, which runs before this
	 * method, so they are ready when an observer fires.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		styleMusic.homeModel.mostPlayed.observe(this, Observer {
			if (it != null && it.isNotEmpty()) {
				// Switch the first section from "first song" to "most played"
				val wasShowingFirstSong = mainAdapter.firstSongFirst == true
				mainAdapter.firstSongFirst = false
				// Row 0 changes view type, so it is rebound, and row 2 is inserted, since the
				// first-song layout shows only two rows in total.
				if (wasShowingFirstSong) {
					mainAdapter.notifyItemChanged(0)
					mainAdapter.notifyItemInserted(2)
				}
				// The diff is taken against the old items before they are replaced, so the section
				// animates the changes instead of rebinding everything.
				val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(mostPlayedAdapter.items, it))
				mostPlayedAdapter.items = it
				diffResult.dispatchUpdatesTo(mostPlayedAdapter)
			} else {
				// Nothing played yet, fall back to the "first song" section
				val wasShowingMostPlayed = mainAdapter.firstSongFirst != true
				mainAdapter.firstSongFirst = true
				// Row 0 changes view type and row 2 is removed, leaving the count at two.
				if (wasShowingMostPlayed) {
					mainAdapter.notifyItemChanged(0)
					mainAdapter.notifyItemRemoved(2)
				}
				// The observer of an earlier empty update is replaced, so repeated empty updates
				// do not stack observers.
				styleMusic.libraryModel.songs.removeObservers(this)
				styleMusic.libraryModel.songs.observe(this, Observer {
					if (it != null && it.isNotEmpty()) {
						val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(firstSongAdapter.songs, it))
						firstSongAdapter.songs = it
						diffResult.dispatchUpdatesTo(firstSongAdapter)
					}
				})
			}
		})
		// This observer alone decides between the empty state and content.
		styleMusic.homeModel.songs.observe(this, Observer {
			if (it != null && it.isNotEmpty()) {
				val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(lastAddedAdapter.items, it))
				lastAddedAdapter.items = it
				diffResult.dispatchUpdatesTo(lastAddedAdapter)
				// The first non-empty result, or one after the empty state, switches to content;
				// later updates just diff the section.
				if (mainAdapter.empty != false) {
					mainAdapter.empty = false
					mainAdapter.notifyDataSetChanged()
				}
			} else {
				// Any null or empty result shows only the empty-state row, so the count becomes 1.
				mainAdapter.empty = true
				mainAdapter.notifyDataSetChanged()
			}
		})
		// A null or empty result is ignored, so the section keeps its previous items.
		styleMusic.homeModel.recentlyPlayed.observe(this, Observer {
			if (it != null && it.isNotEmpty()) {
				val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(recentlyPlayedAdapter.items, it))
				recentlyPlayedAdapter.items = it
				diffResult.dispatchUpdatesTo(recentlyPlayedAdapter)
			}
		})
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		ToolbarSetup.setupToolbar(toolbar, activity as MainActivity, R.string.home)
		toolbar.inflateMenu(R.menu.menu_main)
		toolbar.setOnMenuItemClickListener(this)

		mainAdapter = MainAdapter()
		layoutManager = LinearLayoutManager(activity)

		firstSongAdapter = SongAdapter()
		mostPlayedAdapter = MixedMusicAdapter(activity)
		lastAddedAdapter = MixedMusicAdapter(activity, true)
		recentlyPlayedAdapter = MixedMusicAdapter(activity)

		recyclerView.setHasFixedSize(true)
		recyclerView.adapter = mainAdapter
		recyclerView.layoutManager = layoutManager
	}

	/**
	 * A null item or any menu id other than search returns false, leaving the click unhandled.
	 */
	override fun onMenuItemClick(item: MenuItem?): Boolean {
		if (item != null) {
			return when (item.itemId) {
				R.id.item_search -> {
					startActivity(Intent(activity, SearchActivity::class.java))
					true
				}
				else -> false
			}
		}
		return false
	}

	// Height of two rows of grid cells: 3 columns in portrait, 5 in landscape, 4dp spacing
	private fun computeRecyclerViewHeight(): Int {
		// Uses the fragment's resources for the dp conversion and the activity's for screen width
		// and orientation.
		val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
		val metrics = activity.resources.displayMetrics
		return if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Worked example with width 1080px and density 3: padding is 12px, so (1080 − 48) / 3
			// = 344, times 2 = 688, plus 36 gives 724px.
			Math.round(((metrics.widthPixels - padding * 4) / 3f) * 2f + padding * 3)
		} else Math.round(((metrics.widthPixels - padding * 6) / 5f) * 2f + padding * 3)
	}

	/**
	 * Inner class, so it reads the fragment's section adapters and recyclerViewHeight directly.
	 */
	inner internal class MainAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

		/**
		 * Null means no result has arrived yet, and the list shows nothing.
		 */
		internal var empty: Boolean? = null
		internal var firstSongFirst: Boolean? = null

		/**
		 * Worked examples: empty = true gives 1. With empty = false, firstSongFirst = true gives 2
		 * and anything else gives 3. If empty is null, the result is 0 whatever firstSongFirst is.
		 */
		override fun getItemCount(): Int {
			var baseItems = 0
			if (empty != null) {
				baseItems++
				if (empty != true) {
					baseItems += if (firstSongFirst == true) 1 else 2
				}
			}
			return baseItems
		}

		/**
		 * Only section holders are bound; the empty-state holder needs no data.
		 */
		override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
			if (holder is SectionViewHolders.ListSectionViewHolder) {
				when (position) {
					0 -> {
						val adapter: RecyclerView.Adapter<*> = if (firstSongFirst == true) firstSongAdapter else mostPlayedAdapter
						holder.bindSection(adapter, if (firstSongFirst == true) R.string.first_song else R.string.most_played)
					}
					1 -> holder.bindSection(lastAddedAdapter, R.string.last_added)
					2 -> holder.bindSection(recentlyPlayedAdapter, R.string.recently_played)
				}
			}
		}

		/**
		 * With empty still null the count is 0, so RecyclerView does not ask for a view type and
		 * the non-null assertion is not reached in that state.
		 */
		override fun getItemViewType(position: Int): Int {
			return when {
				empty!! -> 0
				position == 0 && firstSongFirst == true -> 1
				// Positions 1 and 2 map to types 3 and 4. Each section thus has its own type, so
				// each gets its own layout manager.
				position == 0 && firstSongFirst != true -> 2
				else -> position + 2
			}
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
			return when (viewType) {
				0 -> {
					EmptyStateViewHolder(parent, R.drawable.empty_state_no_music, R.string.no_music)
				}
				1 -> SectionViewHolders.ListSectionViewHolder(parent, LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false), ItemDecorations.ItemSpacingDecoration(activity), recyclerViewHeight)
				// Types 2, 3 and 4 are two-row horizontal grids, and each gets its own layout
				// manager instance.
				2, 3, 4 -> {
					val layoutManager = GridLayoutManager(activity, 2, GridLayoutManager.HORIZONTAL, false)
					// Some cells take the full span of the grid
					layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
						override fun getSpanSize(position: Int): Int {
							// A full-span cell fills both rows. Type 3 widens its third item;
							// types 2 and 4 widen their first.
							return if ((viewType == 2 || viewType == 4) && position == 0 || viewType == 3 && position == 2) {
								layoutManager.spanCount
							} else 1
						}
					}
					// Only the last-added grid, type 3, passes true to the spacing decoration.
					val decoration = ItemDecorations.GridSpacingDecoration(activity, viewType == 3)
					SectionViewHolders.ListSectionViewHolder(parent, layoutManager, decoration, recyclerViewHeight)
				}
				else -> null
			}
		}
	}

}
