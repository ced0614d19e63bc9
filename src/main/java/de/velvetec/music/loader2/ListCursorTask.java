/*
 * Turns a single cursor into a list by reading every row with readRow, and that list becomes the
 * result SingleCursorTask delivers.
 */
package de.velvetec.music.loader2;

import android.database.Cursor;

import de.velvetec.music.loader.ContextLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class ListCursorTask<R> extends SingleCursorTask {

    public ListCursorTask(ContextLoader liveData) {
        super(liveData);
    }

    /**
     * Walks from the first row to the last and drops rows for which readRow returns null; for
     * three rows where the second reads as null, the list holds two items. An empty cursor gives
     * an empty, non-null list, which is still delivered.
     */
    public List<R> readAll(Cursor cursor) {
        List<R> list = new ArrayList<>();
        if(cursor.moveToFirst()) {
            do {
                R item;
                if((item = this.readRow(cursor)) != null) {
                    list.add(item);
                }
            } while(cursor.moveToNext());
        }
        return list;
    }

    @Override
    public Object readItem(Cursor cursor) {
        return readAll(cursor);
    }

    public abstract R readRow(Cursor cursor);
}
