/*
 * Loads one genre by its "genre_id" extra through GenreViewModel and shows its name, song count
 * and songs. The genre observer fills the header through showItem, and the songs observer replaces
 * the adapter's list. The floating button and a row tap both hand that same list to
 * PlaybackController.
 */
package de.velvetec.music.ui.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import de.velvetec.music.R
import de.velvetec.music.media.Genre
import de.velvetec.music.media.Song
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.model.GenreViewModel
import de.velvetec.music.ui.viewholder.SongViewHolders.SongIndexedViewHolder

/**
 * Shows the songs of a genre
 */
class GenreActivity : DetailActivity<Genre>() {

    private lateinit var model: GenreViewModel

    private val genreAdapter = GenreAdapter()

    override fun createAdapter(): RecyclerView.Adapter<*> = genreAdapter

    override fun getTypeIconRes(): Int = R.drawable.opaque_ic_shuffle_black_24dp

    override fun showItem(item: Genre) {
        super.showItem(item)

        title.text = item.name
        // A null song count is used as 0, both for choosing the plural form and as the shown
        // number.
        description.text = resources.getQuantityString(R.plurals.number_of_songs, item.songCount ?: 0, item.songCount ?: 0)
    }

    override fun onClick(view: View?) {
        if (view == floatingActionButton) {
            // Plays from the first song; with no songs loaded nothing happens.
            if (genreAdapter.items.isNotEmpty()) PlaybackController.play(genreAdapter.items, 0)
        } else {
            // Every other click, including one with a null view, goes back.
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model = ViewModelProviders.of(this).get(GenreViewModel::class.java)
        // A missing extra loads id 0.
        model.loadGenre(intent.getLongExtra("genre_id", 0))

        // Null values are skipped, so the header keeps the last genre shown.
        model.genre.observe(this, Observer { if (it != null) showItem(it) })
        model.songs.observe(this, Observer {
            // A null list empties the adapter; the whole list is redrawn, since no diff is made.
            genreAdapter.items = it ?: emptyList()
            genreAdapter.notifyDataSetChanged()
        })
    }

    inner class GenreAdapter : RecyclerView.Adapter<SongIndexedViewHolder>() {

        var items: List<Song> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongIndexedViewHolder =
                SongIndexedViewHolder(parent, { holder, _, _ -> PlaybackController.play(items, holder.adapterPosition) }, null, 1)

        override fun onBindViewHolder(holder: SongIndexedViewHolder, position: Int) {
            holder.bind(items[position], position)
        }

        override fun getItemCount(): Int = items.size
    }
}
