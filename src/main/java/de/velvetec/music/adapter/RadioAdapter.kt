/*
 * Lists saved radio stations below a single row at position 0. That row is a "saved" header when
 * stations exist and an empty-state view when there are none. Tapping a station plays it, and
 * long-pressing one opens the add-to-playlist dialog.
 */
package de.velvetec.music.adapter

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import de.velvetec.music.R
import de.velvetec.music.radio.RadioStation
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.fragment.AddToPlaylistDialog
import de.velvetec.music.ui.viewholder.EmptyStateViewHolder
import de.velvetec.music.ui.viewholder.SearchResultHolders
import de.velvetec.music.ui.viewholder.SectionViewHolders

class RadioAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<RadioStation> = emptyList()
    private var empty: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        return when (viewType) {
            0 -> {
                SearchResultHolders.RadioStationViewHolder(parent, { _, _, item ->
                    PlaybackController.play(item)
                }, { _, view, item ->
                    AddToPlaylistDialog.show(item, (view.context as AppCompatActivity).supportFragmentManager)
                    // Returning true marks the long press as handled.
                    true
                })
            }
            1 -> {
                SectionViewHolders.HeaderSectionViewHolder(parent)
            }
            2 -> {
                EmptyStateViewHolder(parent, R.drawable.empty_state_radio, R.string.no_stations_saved)
            }
            else -> null
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is SearchResultHolders.RadioStationViewHolder) {
            // Station rows are shifted by the leading row, e.g. position 1 shows items[0] and
            // position 3 shows items[2].
            holder.bind(items[position - 1], position)
        } else if (holder is SectionViewHolders.HeaderSectionViewHolder) {
            holder.setTitle(R.string.saved)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Relies on empty having been refreshed by getItemCount before positions are typed.
        return if (position == 0) if (empty) 2 else 1 else 0
    }

    override fun getItemCount(): Int {
        // Refreshes the empty flag as a side effect. With no stations the count is 1, which is
        // just the empty-state row.
        empty = items.isEmpty()
        return items.size + 1
    }
}
