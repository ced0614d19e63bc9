/*
 * Shows the saved radio stations in a grid under a collapsing app bar, and lets the user search an
 * online station directory by text or voice through a floating search bar. Typing three or more
 * characters fills the suggestion list through RadioSearchHandler. Submitting a query opens a
 * results dialog instead. Picking a suggestion or a result saves the station into RadioRepository,
 * with its artwork written as a PNG under the app storage "Radio" directory; the observed station
 * list then reaches the grid as a diff. App bar offset callbacks drive the color, elevation and
 * search padding animations, and the collapsed and paddingAdjusted flags keep those animations
 * from restarting or overriding each other.
 */
package de.velvetec.music.ui.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v7.util.DiffUtil
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target

import de.velvetec.music.R
import de.velvetec.music.adapter.RadioAdapter
import de.velvetec.music.adapter.SearchResultsAdapter
import de.velvetec.music.api.DarFmClient
import de.velvetec.music.api.Station
import de.velvetec.music.api.StationStreamKt.getStreamUrl
import de.velvetec.music.database.RadioRepository
import de.velvetec.music.radio.StationSuggestion
import de.velvetec.music.radio.RadioStation
import de.velvetec.music.radio.TaggedStation
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.util2.DataSetDiffCallback
import de.velvetec.music.util2.AdapterUpdateCallback
import de.velvetec.music.ui.activity.MainActivity
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.ThemeUtils.getSearchCardView
import de.velvetec.music.util.DimensionUtilsKt.dpToPx
import de.velvetec.music.util.ImageUtilsKt.getPrimaryDarkThemeColor
import de.velvetec.music.util.ImageUtilsKt.getPrimaryThemeColor
import de.velvetec.music.util.ArtworkUtils.getAppStorageDir
import de.velvetec.music.util.ImageUtilsKt.getPrimaryLightDarkThemeColor
import de.velvetec.music.util.ImageUtilsKt.getPrimaryLightThemeColor
import de.velvetec.music.util.ThemeUtils.isNightMode
import de.velvetec.music.util.joinWithContext
import de.velvetec.music.util.launchOnMain
import de.velvetec.music.util.ThemeUtils.makeLoadingSnackbar
import de.velvetec.music.util.ToolbarSetup
import de.velvetec.music.view.decoration.ItemDecorations

import kotlinx.coroutines.Job

import kotterknife.bindView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder

class RadioFragment : BaseFragment(), AppBarLayout.OnOffsetChangedListener, Toolbar.OnMenuItemClickListener, View.OnClickListener,
        FloatingSearchView.OnFocusChangeListener, FloatingSearchView.OnMenuItemClickListener,
        FloatingSearchView.OnQueryChangeListener, FloatingSearchView.OnSearchListener,
        SearchSuggestionsAdapter.OnBindSuggestionCallback, PlaybackController.PlaybackCallback {

    override val layoutResId: Int = R.layout.fragment_radio
    private val appBarLayout: AppBarLayout by bindView(R.id.fragment_radio_app_bar_layout)
    private val collapsingToolbarLayout: CollapsingToolbarLayout by bindView(R.id.fragment_radio_collapsing_toolbar_layout)
    private val toolbar: Toolbar by bindView(R.id.fragment_radio_toolbar)
    private val recyclerView: RecyclerView by bindView(R.id.fragment_radio_recycler_view)
    private val floatingSearchView: FloatingSearchView by bindView(R.id.fragment_radio_floating_search_view)
    private val floatingActionButton: FloatingActionButton by bindView(R.id.fragment_radio_floating_action_button)


    /**
     * True once a color animation toward the collapsed look has started. It is set at the start of
     * animateColors, so onOffsetChanged starts only one animation per state change and not one per
     * scroll callback.
     */
    private var collapsed = false

    /**
     * True only while animateSearchPadding's animator runs, so onOffsetChanged does not overwrite
     * the padding being animated.
     */
    private var paddingAdjusted = false

    /**
     * Assigned in onViewCreated; the span lookup reads its spanCount so the header always fills a
     * full row.
     */
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Assigned in onViewCreated and read by the observer registered in onActivityCreated, which
     * relies on the fragment lifecycle calling onViewCreated first.
     */
    private lateinit var adapter: RadioAdapter

    private val suggestionHandler = RadioSearchHandler()

    /**
     * An inner class, so its coroutines can reach the fragment's view, activity and
     * floatingSearchView; a null view is the sign that the page has gone.
     */
    inner class RadioSearchHandler {
        // Holds only the latest suggestion job, so a new keystroke or a submitted search can
        // cancel it; search and save jobs are not kept here.
        private var searchJob: Job? = null
        // One client serves suggestions, full searches, detail lookups and the results dialog.
        private val searchSource = DarFmClient("DARFM_PARTNER_TOKEN")

        fun getSearchJob(): Job? {
            return searchJob
        }

        // Called for each suggestion bind. The icon is cleared first so a recycled row does not
        // keep the previous station's image while the details load.
        fun loadSuggestionIcon(suggestion: StationSuggestion, icon: ImageView): Job = launchOnMain {
            Glide.clear(icon)
            val stationDetails = awaitWithContext { searchSource.getStationDetails(suggestion, false) }
            // Loading is skipped if the lookup failed, if the view is gone, or if the image URL
            // contains the fixed path fragment, so the icon stays cleared in those cases.
            if (stationDetails != null && view != null && !stationDetails.imageUrl.contains("dar.fm/images/darimg")) {
                Glide.with(activity).load(stationDetails.imageUrl)
                        .placeholder(R.drawable.placeholder_album).centerCrop().dontAnimate().into(icon)
            }
        }

        // Clears search focus and shows a loading snackbar, then fetches full details, writes the
        // artwork PNG and either updates or inserts the station. Image failures only drop the
        // image; they never stop the save.
        fun saveStation(station: Station) = launchOnMain {
            // The save goes on when the user leaves the page, so it keeps the activity it started with.
            val activity = activity
            floatingSearchView.clearSearchFocus()
            // view!! requires the fragment view to exist when the save starts.
            val snackBar = makeLoadingSnackbar(view!!, R.string.saving_station).apply {
                show()
            }
            // Without details (the lookup failed) the image load below fails and the station is
            // stored without an image.
            val details = awaitWithContext { searchSource.getStationById(station.id) }
            // A non-null bitmap after the try block means the PNG was written to file; the catch
            // resets it so both branches below can test only bitmap.
            var bitmap: Bitmap? = null
            var file: File? = null
            try {
                // The parent against which the target path is checked; it is built from the same
                // storage path as fullFileName.
                val radioDirectory = File(getAppStorageDir(activity).path + File.separator + "Radio")
                // The station name is URL-encoded so characters like "/" or spaces become "%2F"
                // and "+" and stay inside a single file name.
                // The suffix is that of the PNG written below.
                val fullFileName: String = getAppStorageDir(activity).path + File.separator +
                        "Radio" + File.separator + URLEncoder.encode(station.name, "UTF-8") + ".png"
                val targetFile = File(fullFileName)
                // Canonical paths resolve "..", so a station name that escapes
                // the Radio directory is rejected before any bitmap is fetched or written; the
                // trailing separator stops a sibling like "Radio2" from passing the prefix check.
                if (!targetFile.canonicalPath.startsWith(radioDirectory.canonicalPath + File.separator)) {
                    throw IOException("Image file name resolves outside of the radio directory")
                }
                // get() blocks until Glide delivers the full-size bitmap, which is why the load
                // runs inside awaitWithContext.
                bitmap = awaitWithContext {
                    Glide.with(activity).load(details?.imageUrl).asBitmap()
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
                }
                file = targetFile
                awaitWithContext {
                    // Missing parent directories are created first, so a first save on a new
                    // install can still create the file.
                    if (file?.exists() != true) {
                        file?.parentFile?.mkdirs()
                        file?.createNewFile()
                    }
                    // FileOutputStream truncates an existing file, so saving the same station name
                    // again replaces its old artwork.
                    val output = file?.let { FileOutputStream(it) }
                    // use closes the stream even when compressing or flushing throws.
                    output.use {
                        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, output)
                        output?.flush()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // No image file was written, so the station is stored without one.
                bitmap = null
            }
            // The lookup key is station.id; a result of -1 means no stored row exists, so the
            // station is inserted, and any other value is the row id to update.
            val id = awaitWithContext { RadioRepository.INSTANCE.getStationIdByUrl(activity, station.id) }
            if (id != -1L) {
                val savedStation = RadioStation(
                        station.name,
                        station.genre,
                        if (bitmap != null) Uri.parse("file://" + file?.path.orEmpty()) else Uri.EMPTY,
                        Uri.parse(getStreamUrl(station)),
                        id
                )
                joinWithContext {
                    RadioRepository.INSTANCE.updateStation(activity, savedStation)
                }
            } else {
                // New rows get a plain path string or null instead of a URI, and the station id
                // goes where the update branch puts the stream URL.
                val savedStation = TaggedStation(station.name, station.genre, station.id, if (bitmap != null) file?.path.orEmpty() else null)
                joinWithContext {
                    RadioRepository.INSTANCE.insertStation(activity, savedStation)
                }
                view?.let { Snackbar.make(it, activity.getString(R.string.station_saved), Snackbar.LENGTH_SHORT).show() }
            }
            snackBar.dismiss()
            view?.let { Snackbar.make(it, activity.getString(R.string.station_saved), Snackbar.LENGTH_SHORT).show() }
        }

        // Queries of three or more characters run a full search: "ab" does nothing, "abc"
        // searches. The results appear in a dialog only if the view still exists.
        fun searchStations(query: String) {
            if (query.length > 2) {
                launchOnMain {
                    val snackBar = makeLoadingSnackbar(view!!, R.string.search_stations).apply {
                        show()
                    }
                    // Any exception from the client becomes null, so a failed search shows no
                    // dialog and only removes the snackbar.
                    val result = awaitWithContext { runCatching { searchSource.searchStations(query) }.getOrNull() }
                    if (result != null && view != null) {
                        showResultsDialog(result, searchSource)
                    }
                    snackBar.dismiss()
                }
            }
        }

        // Each call cancels the previous suggestion job, so only the latest query's results reach
        // swapSuggestions.
        fun onSearchQueryChanged(oldQuery: String, query: String) {
            searchJob?.cancel()
            if (query.length > 2) {
                searchJob = launchOnMain {
                    floatingSearchView.showProgress()
                    val result = awaitWithContext { runCatching { searchSource.searchStations(query) }.getOrNull() }
                    val suggestions = ArrayList<StationSuggestion>()
                    // A failed or null search still swaps in an empty list, which clears the old
                    // suggestions.
                    result?.forEach {
                        suggestions.add(StationSuggestion.companion.fromStation(it))
                    }
                    floatingSearchView.swapSuggestions(suggestions)
                    floatingSearchView.hideProgress()
                }
            } else if (oldQuery.length > 2) {
                floatingSearchView.hideProgress()
            }
        }
    }

    /**
     * Each result row calls saveStation, the same path a clicked suggestion takes.
     */
    private fun showResultsDialog(list: List<Station>, client: DarFmClient) {
        MaterialDialog.Builder(activity)
                .title(R.string.results)
                .adapter(
                        SearchResultsAdapter(list, client) { _, item ->
                            suggestionHandler.saveStation(item)
                        },
                        LinearLayoutManager(activity)
                )
                .negativeText(R.string.dismiss)
                .show()
    }

    /**
     * Animates over the scrim's duration. Collapsing moves the status bar from light to lightDark,
     * the app bar from primary to primaryDark, and the search view from primaryDark to primary;
     * expanding runs each pair in reverse.
     */
    private fun animateColors(collapse: Boolean) {
        // Set before the animation starts, so offset callbacks that arrive during it do not start
        // it again.
        collapsed = collapse
        val evaluator = ArgbEvaluator()
        val primaryDarkColor = getPrimaryDarkThemeColor(activity)
        val primaryLightColor = getPrimaryLightThemeColor(activity)
        val primaryLightDarkColor = getPrimaryLightDarkThemeColor(activity)
        val primaryColor = getPrimaryThemeColor(activity)
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = collapsingToolbarLayout.scrimAnimationDuration
            addUpdateListener {
                val main = activity as MainActivity
                main.drawerLayout.setStatusBarBackgroundColor(evaluator.evaluate(it.animatedFraction, if (collapse) primaryLightColor else primaryLightDarkColor, if (collapse) primaryLightDarkColor else primaryLightColor) as Int)
                appBarLayout.setBackgroundColor(evaluator.evaluate(it.animatedFraction, if (collapse) primaryColor else primaryDarkColor, if (collapse) primaryDarkColor else primaryColor) as Int)
                floatingSearchView.setBackgroundColor(evaluator.evaluate(it.animatedFraction, if (collapse) primaryDarkColor else primaryColor, if (collapse) primaryColor else primaryDarkColor) as Int)
                // Collapsing raises the search card from 0 to 2dp and expanding lowers it from 2dp
                // to 0; at fraction 0.5 both give 1dp.
                getSearchCardView(floatingSearchView).setCardElevation(dpToPx(this@RadioFragment, 2) * if (collapse) it.animatedFraction else 1 - it.animatedFraction)
            }
            start()
        }
    }

    /**
     * Focused, the top padding moves to 6dp; unfocused, it moves back to the app bar bottom minus
     * 60dp, the same value onOffsetChanged applies.
     */
    private fun animateSearchPadding(focused: Boolean) {
        paddingAdjusted = true
        // For example, if appBarLayout.bottom is 300 and dpToPx(this, 60) returns 120, unfocusing
        // animates the padding from its current value to 180.
        ValueAnimator.ofInt(floatingSearchView.paddingTop, if (focused) dpToPx(this, 6) else appBarLayout.bottom - dpToPx(this, 60)).apply {
            duration = 200L
            addUpdateListener {
                floatingSearchView.setPadding(0, it.animatedValue as Int, 0, 0)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    paddingAdjusted = false
                }
            })
            start()
        }
    }

    /**
     * Keeps the search bar just above the app bar's bottom edge while scrolling, and switches
     * between the collapsed and expanded looks.
     */
    override fun onOffsetChanged(layout: AppBarLayout?, verticalOffset: Int) {
        if (!floatingSearchView.isSearchBarFocused() && !paddingAdjusted) {
            // Skipped while focused or while a padding animation runs, so neither the 6dp focused
            // padding nor an animation in progress is overwritten.
            floatingSearchView.setPadding(0, layout!!.bottom - dpToPx(this, 60), 0, 0)
        }
        // Fully collapsed means the offset equals the whole scroll range; with a range of 400, an
        // offset of -400 collapses, while -399 counts as expanded.
        if (-verticalOffset == layout!!.totalScrollRange && !collapsed) {
            collapsingToolbarLayout.setScrimsShown(true, true)
            animateColors(true)
        } else if (-verticalOffset != layout.totalScrollRange && collapsed) {
            collapsingToolbarLayout.setScrimsShown(false, true)
            animateColors(false)
        }
    }

    /**
     * Assumes every bound item is a StationSuggestion and the left icon is non-null.
     */
    override fun onBindSuggestion(suggestionView: View?, leftIcon: ImageView?, textView: TextView?, item: SearchSuggestion?, itemPosition: Int) {
        suggestionHandler.loadSuggestionIcon(item as StationSuggestion, leftIcon!!)
    }

    /**
     * The suggestion is passed where a Station is expected, so it is saved the same way a dialog
     * result is.
     */
    override fun onSuggestionClicked(searchSuggestion: SearchSuggestion?) {
        suggestionHandler.saveStation(searchSuggestion as StationSuggestion)
    }

    /**
     * Null queries become empty strings, which fall below the three-character threshold.
     */
    override fun onSearchTextChanged(oldQuery: String?, newQuery: String?) {
        suggestionHandler.onSearchQueryChanged(oldQuery.orEmpty(), newQuery.orEmpty())
    }

    /**
     * Shared by the toolbar and the floating search view's menu; only the three known items report
     * the click as handled.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.item_voice_input -> {
                // Request code 14 is the one onActivityResult checks for a speech result.
                startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 14)
                true
            }
            R.id.item_search -> {
                floatingSearchView.setSearchFocused(true)
                true
            }
            R.id.item_custom_station -> {
                CustomStationDialog.show(null, activity.supportFragmentManager)
                true
            }
            else -> false
        }
    }

    /**
     * The pending suggestion job is cancelled before the full search, so late suggestions do not
     * appear over the results dialog.
     */
    override fun onSearchAction(currentQuery: String?) {
        floatingSearchView.clearSearchFocus()
        suggestionHandler.getSearchJob()?.cancel()
        suggestionHandler.searchStations(currentQuery.orEmpty())
    }

    /**
     * Delegates so that both menus handle the same items.
     */
    override fun onActionMenuItemSelected(item: MenuItem?) {
        onMenuItemClick(item)
    }

    /**
     * Slides the button back to its place while playing and 56dp down otherwise.
     */
    override fun onSetPlaying(visible: Boolean) {
        floatingActionButton.animate()
                .translationY(if (visible) 0f else dpToPx(this, 56).toFloat())
                .setDuration(200)
                .start()
    }

    /**
     * Undoes onFocus: it empties the query and suggestions, restores the padding and scales the
     * action button from 0 back to 1.
     */
    override fun onFocusCleared() {
        floatingSearchView.hideProgress()
        floatingSearchView.clearQuery()
        floatingSearchView.clearSuggestions()
        animateSearchPadding(false)
        // The animated color runs from primary to primaryDark, the reverse of onFocus.
        ValueAnimator.ofArgb(getPrimaryThemeColor(activity), getPrimaryDarkThemeColor(activity)).setDuration(200).apply {
            addUpdateListener {
                floatingActionButton.scaleX = it.animatedFraction
                floatingActionButton.scaleY = it.animatedFraction
                // When collapsed, the search view's color and elevation belong to animateColors
                // and are left alone.
                if (!collapsed) {
                    // This goes from 2dp back to 0, the mirror of onFocus, which goes from 0 to
                    // 2dp.
                    getSearchCardView(floatingSearchView).cardElevation = (1 - it.animatedFraction) * dpToPx(this@RadioFragment, 2)
                    floatingSearchView.setBackgroundColor(it.animatedValue as Int)
                }
            }
            start()
        }
    }

    /**
     * Moves the search bar to the top, collapses the app bar with animation, and shrinks the
     * action button to zero scale.
     */
    override fun onFocus() {
        animateSearchPadding(true)
        appBarLayout.setExpanded(false, true)
        ValueAnimator.ofArgb(getPrimaryDarkThemeColor(activity), getPrimaryThemeColor(activity)).setDuration(200).apply {
            addUpdateListener {
                floatingActionButton.scaleX = 1 - it.animatedFraction
                floatingActionButton.scaleY = 1 - it.animatedFraction
                if (!collapsed) {
                    getSearchCardView(floatingSearchView).cardElevation = it.animatedFraction * dpToPx(this@RadioFragment, 2)
                    floatingSearchView.setBackgroundColor(it.animatedValue as Int)
                }
            }
            start()
        }
    }

    /**
     * Each emitted station list is diffed against the adapter's current items, so the grid
     * animates only the rows that changed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        styleMusic.radioModel.radio.observe(this, Observer<List<RadioStation>> { list ->
            val newDataSet = list ?: listOf()
            val oldDataSet = adapter.items
            // The diff is computed before items is replaced, because oldDataSet refers to the
            // adapter's current list.
            val diffResult = DiffUtil.calculateDiff(DataSetDiffCallback(oldDataSet, newDataSet))
            adapter.items = newDataSet
            // The first adapter position is not part of the data set
            diffResult.dispatchUpdatesTo(AdapterUpdateCallback(adapter, 1))
        })
    }

    /**
     * Only the first recognition result is used; it is shown in the search bar and then searched
     * as if submitted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            floatingSearchView.setSearchText(intent!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)[0])
            onSearchAction(intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)[0])
        }
    }

    /**
     * The action button only shows a notice; other views that route here are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            floatingActionButton.id -> Toast.makeText(activity, "\"Find Station By Song\" is coming soon! The feature isn't ready yet.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removes the playback callback added in onViewCreated and cancels the suggestion job; save
     * and full search jobs keep running.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        PlaybackController.removeCallback(this)
        val main = activity as MainActivity
        // Restores the status bar to primaryLight, the color animateColors uses for the expanded
        // state.
        main.drawerLayout.setStatusBarBackgroundColor(getPrimaryLightThemeColor(activity))

        suggestionHandler.getSearchJob()?.cancel()
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On restore, the expanded colors are animated in, matching collapsed starting as false.
        if (savedInstanceState != null) {
            animateColors(false)
        }
        appBarLayout.addOnOffsetChangedListener(this)

        ToolbarSetup.setupToolbar(toolbar, activity as MainActivity, R.string.radio)
        toolbar.inflateMenu(R.menu.menu_radio)
        toolbar.setOnMenuItemClickListener(this)

        // Portrait uses three columns and landscape four; the decoration below gets the same
        // count.
        layoutManager = GridLayoutManager(activity, if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 4)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The first item spans the whole row
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) layoutManager.spanCount else 1
            }
        }

        adapter = RadioAdapter()
        recyclerView.apply {
            layoutManager = this@RadioFragment.layoutManager
            adapter = this@RadioFragment.adapter
            // Item spacing is set up with the grid's column count, with one header row
            // left out.
            addItemDecoration(ItemDecorations.SpacingItemDecoration(activity, this@RadioFragment.layoutManager.spanCount, includeEdge = true, headerCount = 1))
        }

        floatingSearchView.apply {
            setSearchHint(getString(R.string.search_stations))
            setOnSearchListener(this@RadioFragment)
            setOnBindSuggestionCallback(this@RadioFragment)
            setOnQueryChangeListener(this@RadioFragment)
            setOnMenuItemClickListener(this@RadioFragment)
            setOnFocusChangeListener(this@RadioFragment)
            // A translucent white divider in night mode and a translucent black one otherwise.
            setDividerColor(if (isNightMode(activity)) 0x1FFFFFFF else 0x1F000000)
        }
        // These starting values match the end state of animateColors(false), so the first collapse
        // animation starts from the colors on screen.
        floatingSearchView.setBackgroundColor(getPrimaryDarkThemeColor(activity))
        getSearchCardView(floatingSearchView).cardElevation = 0f

        floatingActionButton.setOnClickListener(this)
        // If playback is already active, the button is shown at once instead of waiting for a
        // callback.
        if (PlaybackController.isActive) {
            floatingActionButton.translationY = 0f
        }
        // Registered last; onDestroyView removes it so the controller does not call into a
        // destroyed view.
        PlaybackController.addCallback(this)
    }
}
