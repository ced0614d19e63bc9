/*
 * Shared base for the favorite queries. It fixes the URI from FavoritesContract for the given
 * audio type and the sort order, while subclasses add the selection and map rows through getItems.
 * The dependency list is stored by reference, not copied, so rows are matched against whatever it
 * holds when they are read.
 */
package de.velvetec.music.loader2;

import android.net.Uri;

import java.util.List;

import de.velvetec.music.loader.LiveDataLoader;
import de.velvetec.music.model.item.ContextualMediaItem;
import de.velvetec.music.database.FavoritesContract;

import kotlin.jvm.internal.Intrinsics;

/**
 * Loads the favorized items of one audio type, resolved against already loaded items
 */
public abstract class FavoriteQuery<T extends ContextualMediaItem> extends ListCursorTask<T> {

    private final List<T> items;

    private final Uri uri;

    private final String sortOrder;

    public FavoriteQuery(
            final LiveDataLoader<T> liveData,
            final List<? extends T> dependencyData,
            long audioType) {
        super(liveData);
        Intrinsics.checkParameterIsNotNull(liveData, "liveData");
        Intrinsics.checkParameterIsNotNull(dependencyData, "dependencyData");
        this.items = (List) dependencyData;
        uri = FavoritesContract.instance.getUriForType(audioType);
        // Ascending favorized_date puts the earliest favorite first.
        sortOrder = "favorized_date ASC";
    }

    protected final List<T> getItems() {
        return items;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getSortOrder() {
        return sortOrder;
    }
}
