package de.velvetec.music.model.item

import de.velvetec.music.model.ArtworkSource
import de.velvetec.music.model.MetadataProvider

/**
 * Base of media items: artwork and metadata come from the interface defaults, plus a lazily
 * created map of extras.
 */
abstract class BaseMediaItem : ArtworkSource, MetadataProvider {

    /**
     * Stays null until the first putExtra call, so items that have no extras never allocate a
     * map.
     */
    private var extras: HashMap<String, Any>? = null

    abstract val audioType: Long

    /**
     * Returns null rather than false when no extra was ever stored.
     */
    fun hasExtra(key: String): Boolean? = extras?.containsKey(key)

    /**
     * Creates the map on first use; a later put with the same key replaces the earlier value.
     */
    fun putExtra(key: String, data: Any) {
        if (extras == null) extras = HashMap()
        // The !! holds because the line above has just set the map.
        extras!![key] = data
    }

    /**
     * Returns null both when the key is absent and when no extras exist.
     */
    fun getExtra(key: String): Any? = extras?.get(key)
}
