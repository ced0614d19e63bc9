/*
 * Loads the stored radio stations as RadioStation objects, oldest added first.
 */
package de.velvetec.music.loader2;

import android.database.Cursor;
import android.net.Uri;

import de.velvetec.music.loader.ContextLoader;
import de.velvetec.music.radio.RadioStation;
import de.velvetec.music.database.RadioContract;

public final class StationListQuery extends ListCursorTask {
    private final Uri uri;
    private final String sortOrder;

    /**
     * Projection, selection and its arguments stay null from SingleCursorTask, so every column of
     * every row in the radio table is read; only the URI and the ascending added_date order are
     * fixed.
     */
    public StationListQuery(ContextLoader liveData) {
        super(liveData);
        this.uri = RadioContract.CONTENT_URI;
        this.sortOrder = "added_date ASC";
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    public RadioStation readStation(Cursor cursor) {
        return new RadioStation(cursor);
    }

    @Override
    public Object readRow(Cursor cursor) {
        return readStation(cursor);
    }

    @Override
    public String getSortOrder() {
        return this.sortOrder;
    }
}
