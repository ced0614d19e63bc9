package de.velvetec.music.ui.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import de.velvetec.music.R
import de.velvetec.music.database.RadioRepository
import de.velvetec.music.radio.RadioStation
import de.velvetec.music.util.launchInBackground

/**
 * Adds a station by hand from a name, a genre and a stream URL. Saving goes into the radio table,
 * whose loader then updates the radio page.
 */
class CustomStationDialog : DialogFragment() {

    companion object {
        /** The radio page passes null: a new station. */
        @JvmStatic
        fun show(station: RadioStation?, fragmentManager: FragmentManager) =
                CustomStationDialog().show(fragmentManager, "custom_station")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity!!
        // autoDismiss(false) keeps the dialog open on invalid input; each button dismisses it
        // itself.
        return MaterialDialog.Builder(context)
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
                    // Both fields are checked before returning, so both errors show at once.
                    if (streamUrl.text.isBlank()) streamUrl.error = getString(R.string.must_not_be_empty)
                    // Nothing is saved until name and stream are both filled.
                    if (name.text.isBlank() || streamUrl.text.isBlank()) return@onPositive
                    // Surrounding spaces are dropped from every stored field.
                    val title = name.text.toString().trim()
                    val description = genre.text.toString().trim()
                    val stream = streamUrl.text.toString().trim()
                    // The insert runs in the background; the radio page updates through its
                    // loader.
                    launchInBackground { RadioRepository.INSTANCE.insertStationFields(context, title, description, null, stream) }
                    // The dialog closes at once without waiting for the insert.
                    dialog.dismiss()
                }
                .build()
    }
}
