/*
 * Lets the user enter a song name and artist, searches radio stations for that song, and starts
 * playing the first match. The search button checks both fields first. It then runs the search off
 * the main thread through awaitWithContext inside launchOnMain. Back on the main thread it hands a
 * CustomRadioStation to PlaybackController and closes the activity with its transition.
 */
package de.velvetec.music.ui.activity

import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import kotterknife.bindView
import kotterknife.bindViews
import de.velvetec.music.R
import de.velvetec.music.api.DarFmClient
import de.velvetec.music.api.StationStreamKt.getStreamUrl as streamUrl
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.radio.CustomRadioStation
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.launchOnMain

class FindStationForSongActivity : AudioActivity() {

	private var searching = false
	private val toolbar by bindView<Toolbar>(R.id.activity_find_station_for_song_toolbar)
	/**
	 * Order matters: index 0 is the song name and index 1 the artist, matching the searchSongs
	 * arguments below.
	 */
	private val editTexts by bindViews<TextInputEditText>(
			R.id.activity_find_station_for_song_name_edit_text,
			R.id.activity_find_station_for_song_artist_edit_text)
	private val searchButton by bindView<FloatingActionButton>(R.id.activity_find_station_for_song_search)
	private val description by bindView<TextView>(R.id.activity_find_station_for_song_description)
	private val stationApi = DarFmClient("YOUR_API_KEY")

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_find_station_for_song)
		Toast.makeText(this, "This is still experimental!", Toast.LENGTH_LONG).show()
		setSupportActionBar(toolbar)
		supportActionBar ?.setDisplayHomeAsUpEnabled(true)
		supportActionBar ?.title = null
		searchButton.setOnClickListener {
			// Any empty or whitespace-only field blocks the search, and each such field gets an
			// error on its enclosing TextInputLayout. These errors are not cleared in this code.
			if (editTexts.any { it.text.toString().isEmpty() || it.text.toString().isBlank() })
				editTexts.forEach {
					if (it.text.toString().isEmpty() || it.text.toString().isBlank())
						((it.parent as FrameLayout).parent as TextInputLayout)
								.error = getString(R.string.must_not_be_empty)
				}
			else launchOnMain {
				val result = awaitWithContext { stationApi.searchSongs(
						editTexts[0].text.toString(),
						editTexts[1].text.toString(),
						false)
				}
				// Both a null result and an empty list end in the "no stations" snackbar.
				if (result != null && result.isNotEmpty()) {
					val firstResult = result.first()
					searching = true
					// Read before play() is called, so it reflects whether audio was already
					// running when the search was made.
					val wasPlayingOnStart = PlaybackController.isPlaying()
					PlaybackController.play(CustomRadioStation(
							firstResult.name,
							firstResult.genre,
							Uri.parse(streamUrl(firstResult)),
							Uri.EMPTY))
					// Without prior playback, the shared-element return transition is removed
					// before finishing.
					if (!wasPlayingOnStart) window.sharedElementReturnTransition = null
					supportFinishAfterTransition()
				} else Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_stations_found), Snackbar.LENGTH_SHORT).show()
			}
		}
	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		// A null item is handed to the superclass unchanged.
		if (item == null) return super.onOptionsItemSelected(item)
		if (item.itemId == android.R.id.home) {
			supportFinishAfterTransition()
			return true
		}
		return super.onOptionsItemSelected(item)
	}
}
