/*
 * Each read of metadata runs the implementer's builder extension on a fresh builder.
 */
package de.velvetec.music.model

import android.support.v4.media.MediaMetadataCompat

interface MetadataProvider {
    val metadata: MediaMetadataCompat
        get() = MediaMetadataCompat.Builder().configureMetadata().build()

    fun MediaMetadataCompat.Builder.configureMetadata(): MediaMetadataCompat.Builder
}
