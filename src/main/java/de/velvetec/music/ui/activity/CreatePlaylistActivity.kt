/*
 * Checks the typed playlist name when the create button is pressed and closes the screen once the
 * playlist manager accepts it.
 */
package de.velvetec.music.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import de.velvetec.music.R
import de.velvetec.music.util2.PlaylistManager
import kotterknife.bindView

/**
 * Creates a playlist under the typed name. An empty name or one that is taken gets an error on the field.
 */
class CreatePlaylistActivity : AudioActivity(), View.OnClickListener {

    private val nameField by bindView<EditText>(R.id.activity_create_playlist_name)
    private val createButton by bindView<Button>(R.id.activity_create_playlist_create)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_playlist)
        createButton.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // Whitespace-only names count as empty.
        if (nameField.text.isBlank()) {
            nameField.error = getString(R.string.must_not_be_empty)
        } else if (PlaylistManager.instance.getOrCreatePlaylist(contentResolver, nameField.text.toString()) == -1L) {
            nameField.error = getString(R.string.playlist_exists)
        } else {
            // The screen closes only after a successful create, so an error leaves the user on the
            // field.
            finish()
        }
    }
}
