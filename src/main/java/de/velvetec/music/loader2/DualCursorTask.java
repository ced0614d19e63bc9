/*
 * Runs two content queries on a background thread, one at the subclass's URI and one over the
 * metadata table, merges both cursors into a list through the subclass's combine, and hands that
 * list to an observer on the main thread. The observer is held only through a weak reference and
 * also supplies the Context whose ContentResolver runs the queries. Subclasses supply the main
 * URI, the metadata filter and the merge, while the main query's projection, selection, arguments
 * and sort order stay null unless a getter is overridden.
 */
package de.velvetec.music.loader2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContentResolverCompat;

import de.velvetec.music.loader.ContextLoader;
import de.velvetec.music.database.MetadataContract;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class DualCursorTask<R> extends AsyncTask {
    // Query parameters of the main cursor; null unless a subclass overrides the getters.
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;
    /**
     * Weak so that a pending task does not keep the observer, and through it its Context, from
     * being garbage collected; once it is cleared, no resolver is found and no result is
     * delivered.
     */
    private final WeakReference<ContextLoader<List<R>>> liveDataRef;

    public DualCursorTask(ContextLoader<List<R>> liveData) {
        super();
        this.liveDataRef = new WeakReference<>(liveData);
    }

    public abstract Uri getUri();

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public String[] getProjection() {
        return projection;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public abstract String getMetadataSelection();

    public abstract String[] getMetadataSelectionArgs();

    public abstract List<R> combine(Cursor cursor, Cursor metadataCursor);

    /**
     * The resolver comes from the observer's Context, looked up again on each run. combine is
     * reached only when the main cursor is non-null, and the metadata cursor may still be null at
     * that point. Both cursors are closed in finally after combine returns, so combine must copy
     * everything it needs out of them instead of keeping either cursor. Any exception, including
     * one thrown by combine, is printed and the method returns null.
     */
    protected List<R> queryAll(Void... params) {
        List<R> data = null;
        Cursor cursor = null;
        Cursor metadataCursor = null;
        try {
            ContextLoader<List<R>> liveData = this.liveDataRef.get();
            WeakReference<Context> contextRef;
            Context context;
            ContentResolver contentResolver;
            if(liveData != null && (contextRef = liveData.getContextRef()) != null &&
                    (context = contextRef.get()) != null) {
                contentResolver = context.getContentResolver();
            } else {
                contentResolver = null;
            }

            cursor = ContentResolverCompat.query(contentResolver, this.getUri(),
                    this.getProjection(), this.getSelection(),
                    this.getSelectionArgs(), this.getSortOrder(), null);

            // Second cursor over the stored metadata, filtered by the metadata selection
            metadataCursor = ContentResolverCompat.query(contentResolver, MetadataContract.CONTENT_URI, null,
                    this.getMetadataSelection(),
                    this.getMetadataSelectionArgs(), null,
                    null);

            if(cursor != null) {
                data = this.combine(cursor, metadataCursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        } finally {
            if(cursor != null) {
                cursor.close();
            }

            if(metadataCursor != null) {
                metadataCursor.close();
            }

        }

        return data;
    }

    /**
     * A null list and a collected observer both drop the result without a call, so a failed query
     * never reaches the observer.
     */
    protected void deliver(List<? extends R> list) {
        if(list != null) {
            ContextLoader liveData;
            if((liveData = this.liveDataRef.get()) != null) {
                liveData.dispatchValue(list);
                return;
            }
        }

    }

    @Override
    public Object doInBackground(Object[] params) {return this.queryAll((Void[])params);}

    @Override
    public void onPostExecute(Object result) {
        deliver((List) result);
    }

    protected final WeakReference<ContextLoader<List<R>>> getLiveDataRef() {
        return this.liveDataRef;
    }
}
