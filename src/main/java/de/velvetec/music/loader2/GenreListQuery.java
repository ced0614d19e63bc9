/*
 * Carries caller-chosen query parameters into the inherited list query and builds a Genre from
 * each row, which needs the observer's Context to still be alive while the background task runs.
 */
package de.velvetec.music.loader2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.velvetec.music.loader.ContextLoader;
import de.velvetec.music.media.Genre;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lists the rows at the supplied URI and turns each one into a Genre whose members are counted with
 * the observer's Context.
 */
public final class GenreListQuery extends ListCursorTask {
    /**
     * Fixed at construction; each getter override returns its constructor argument unchanged, so
     * null arguments reach the resolver as null.
     */
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    public GenreListQuery(
            ContextLoader<List<Genre>> liveData,
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        super(liveData);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * If the observer or its Context has been collected, the NullPointerException escapes readAll
     * and is caught in SingleCursorTask.queryAll, so the whole list is discarded and nothing is
     * delivered, not just this row. countMembers runs on the background thread, once for every row
     * of the cursor.
     */
    public Genre readGenre(Cursor cursor) {
        Genre genre = new Genre(cursor);
        ContextLoader liveData = (ContextLoader) getLiveDataRef().get();
        WeakReference contextRef = liveData != null ? liveData.getContextRef() : null;
        Context context = (Context)(contextRef != null ? contextRef.get() : null);
        if(context == null) {
            throw new NullPointerException();
        }

        // Counting the members needs a live Context, which is why the row cannot be read without one.
        genre.countMembers(context);
        return genre;
    }

    @Override
    public String getSelection() {
        return selection;
    }

    @Override
    public Object readRow(Cursor cursor) {
        return readGenre(cursor);
    }

    @Override
    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    @Override
    public String[] getProjection() {
        return projection;
    }

    @Override
    public String getSortOrder() {
        return sortOrder;
    }
}
