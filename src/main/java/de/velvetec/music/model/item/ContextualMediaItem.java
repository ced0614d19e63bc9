package de.velvetec.music.model.item;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import de.velvetec.music.model.Identifiable;

/**
 * Media item with an id; attachContext only checks its argument for null here.
 */
public abstract class ContextualMediaItem extends BaseMediaItem implements Identifiable {
    public ContextualMediaItem() {
    }

    public void attachContext(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
    }
}
