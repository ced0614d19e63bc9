package de.velvetec.music.model.item

import android.content.Context
import de.velvetec.music.model.Identifiable

/**
 * Media item with an id; attachContext does nothing here.
 */
abstract class ContextualMediaItem : BaseMediaItem(), Identifiable {
    /**
     * Callers may invoke it on any item, since the default ignores the Context.
     */
    open fun attachContext(context: Context) {}
}
