/*
 * Describes a media item: nullable tags and duration, a content URI and an artwork URI, with
 * artwork loading and metadata building inherited from its two interfaces.
 */
package de.velvetec.music.model.item

import android.net.Uri
import de.velvetec.music.model.ArtworkSource
import de.velvetec.music.model.MetadataProvider
import de.velvetec.music.util2.AppUtils

interface MediaEntity : ArtworkSource, MetadataProvider {
    val title: String?
    val artist: String?
    val albumName: String?
    val duration: Long?
    val uri: Uri
    val artworkUri: Uri

    /**
     * The formatted duration; a null duration is formatted as zero.
     */
    val displayName: String
        get() = AppUtils.formatDuration(duration ?: 0L, true)
}
