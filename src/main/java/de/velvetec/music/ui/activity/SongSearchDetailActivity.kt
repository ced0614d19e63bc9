/*
 * Builds a bare RecyclerView of the library songs whose titles contain the "query" extra, ignoring
 * case, and filters them again each time the library's song list changes.
 */
package de.velvetec.music.ui.activity

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import de.velvetec.music.media.Song
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.viewholder.SongViewHolders.SongNormalViewHolder
import de.velvetec.music.util.SettingsProvider

/**
 * All songs whose titles contain the "query" extra; a tap plays them from that song.
 */
class SongSearchDetailActivity : AudioActivity() {

    private val adapter = SongsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes the empty string, which every title contains, so all songs are
        // listed.
        val query = intent.getStringExtra("query").orEmpty()
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // No layout file is used: the list is the whole content view.
        setContentView(recyclerView)
        SettingsProvider.getApp(this).libraryModel.songs.observe(this, Observer {
            adapter.songs = it.orEmpty().filter { it.title.orEmpty().contains(query, true) }
            adapter.notifyDataSetChanged()
        })
    }

    /**
     * A nested class rather than an inner one, so it holds no reference to the activity.
     */
    class SongsAdapter : RecyclerView.Adapter<SongNormalViewHolder>() {

        var songs: List<Song> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                SongNormalViewHolder(parent, { holder, _, _ -> PlaybackController.play(songs, holder.adapterPosition) }, null)

        override fun onBindViewHolder(holder: SongNormalViewHolder, position: Int) = holder.bind(songs[position], position)

        override fun getItemCount() = songs.size
    }
}
