/*
 * Loads an item's artwork as a nullable bitmap; showing it in a view is optional.
 */
package de.velvetec.music.model

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

interface ArtworkSource {
    fun loadArtwork(context: Context): Bitmap?

    /**
     * Default body: draws nothing.
     */
    fun showArtwork(target: ImageView) {}
}
