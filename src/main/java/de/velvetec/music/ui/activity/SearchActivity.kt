/*
 * Filters the library's songs, albums and artists by the query field, ignoring case, and hands the
 * three result lists to SearchAdapter. search runs after every text edit and whenever one of the
 * three library lists changes, and it always reads the current query.
 */
package de.velvetec.music.ui.activity

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import de.velvetec.music.R
import de.velvetec.music.adapter.SearchAdapter
import de.velvetec.music.util.SettingsProvider
import kotterknife.bindView

/**
 * Searches the library: the songs, albums and artists whose names contain the typed query.
 */
class SearchActivity : AudioActivity(), TextWatcher {

    private val queryField by bindView<EditText>(R.id.activity_search_query)
    private val recyclerView by bindView<RecyclerView>(R.id.activity_search_recycler_view)

    private lateinit var adapter: SearchAdapter

    /**
     * Read anew on each access from the application's library model.
     */
    private val library get() = SettingsProvider.getApp(this).libraryModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        adapter = SearchAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Each list refresh reruns the whole search, so the results follow library loads as well
        // as typing.
        library.songs.observe(this, Observer { search() })
        library.albums.observe(this, Observer { search() })
        library.artists.observe(this, Observer { search() })
        queryField.addTextChangedListener(this)
    }

    private fun search() {
        val query = queryField.text.toString()
        adapter.query = query
        // An empty query clears the results instead of matching everything; the query is still
        // handed to the adapter first.
        if (query.isEmpty()) {
            adapter.clearAll()
            return
        }
        // Null names are treated as empty, so they never match a non-empty query; "love" matches
        // "Lovesong".
        adapter.setSongs(library.songs.value.orEmpty().filter { it.title.orEmpty().contains(query, true) })
        adapter.setAlbums(library.albums.value.orEmpty().filter { it.albumName.orEmpty().contains(query, true) })
        adapter.setArtists(library.artists.value.orEmpty().filter { it.artistName.orEmpty().contains(query, true) })
    }

    /**
     * Only this after-edit hook runs search; the other two watcher methods do nothing.
     */
    override fun afterTextChanged(text: Editable?) = search()

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
}
