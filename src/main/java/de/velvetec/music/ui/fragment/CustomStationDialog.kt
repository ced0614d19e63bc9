package de.velvetec.music.ui.fragment

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import de.velvetec.music.R
import de.velvetec.music.database.RadioRepository
import de.velvetec.music.radio.RadioStation
import de.velvetec.music.util.launchUnconfined

/**
 * Adds a station by hand from a name, a genre and a stream URL; given a saved station, edits it
 * instead. Saving goes into the radio table, whose loader then updates the radio page.
 */
class CustomStationDialog : DialogFragment() {

    companion object {
        /** A null station opens the dialog for a new one. */
        @JvmStatic
        fun show(station: RadioStation?, fragmentManager: FragmentManager) {
            CustomStationDialog().apply {
                arguments = Bundle().apply {
                    if (station != null) {
                        putLong("station_id", station.stationId)
                        putString("name", station.title)
                        putString("genre", station.artist)
                        putString("stream_url", station.uri.toString())
                        putString("artwork_uri", station.artworkUri.toString())
                    }
                }
            }.show(fragmentManager, "custom_station")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity!!
        val args = arguments ?: Bundle()
        val dialog = MaterialDialog.Builder(context)
                .title(R.string.custom_station)
                .customView(R.layout.dialog_custom_station, true)
                .positiveText(R.string.save)
                .negativeText(android.R.string.cancel)
                .autoDismiss(false)
                .onNegative { dialog, _ -> dialog.dismiss() }
                .onPositive { dialog, _ ->
                    val view = dialog.customView!!
                    val name = view.findViewById<EditText>(R.id.dialog_custom_station_name)
                    val genre = view.findViewById<EditText>(R.id.dialog_custom_station_genre)
                    val streamUrl = view.findViewById<EditText>(R.id.dialog_custom_station_stream_url)
                    // Name and stream are needed to list and play the station; the genre may stay empty.
                    if (name.text.isBlank()) name.error = getString(R.string.must_not_be_empty)
                    if (streamUrl.text.isBlank()) streamUrl.error = getString(R.string.must_not_be_empty)
                    if (name.text.isBlank() || streamUrl.text.isBlank()) return@onPositive
                    val title = name.text.toString().trim()
                    val description = genre.text.toString().trim()
                    val stream = streamUrl.text.toString().trim()
                    launchUnconfined {
                        if (args.containsKey("station_id"))
                            RadioRepository.INSTANCE.updateStation(context, RadioStation(title, description,
                                    Uri.parse(args.getString("artwork_uri")), Uri.parse(stream), args.getLong("station_id")))
                        else
                            RadioRepository.INSTANCE.insertStationFields(context, title, description, null, stream)
                    }
                    dialog.dismiss()
                }
                .build()
        if (savedInstanceState == null && args.containsKey("station_id")) {
            val view = dialog.customView!!
            view.findViewById<EditText>(R.id.dialog_custom_station_name).setText(args.getString("name"))
            view.findViewById<EditText>(R.id.dialog_custom_station_genre).setText(args.getString("genre"))
            view.findViewById<EditText>(R.id.dialog_custom_station_stream_url).setText(args.getString("stream_url"))
        }
        return dialog
    }
}
