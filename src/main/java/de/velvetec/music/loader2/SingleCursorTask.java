/*
 * Runs one content query on a background thread and passes the value that the subclass reads from
 * the cursor to an observer on the main thread. The observer is weakly held and also provides the
 * Context whose ContentResolver runs the query. Subclasses choose the URI and how the cursor is
 * read, and projection, selection, arguments and sort order are null unless overridden.
 */
package de.velvetec.music.loader2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContentResolverCompat;

import de.velvetec.music.loader.ContextLoader;

import java.lang.ref.WeakReference;

public abstract class SingleCursorTask<R> extends AsyncTask<Void, Void, R> {
    // Query parameters; null unless a subclass overrides the getters.
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;
    /**
     * Weak so a pending task does not keep the observer or its Context alive; once it is cleared,
     * the query gets no resolver and the result is dropped.
     */
    private final WeakReference<ContextLoader<R>> liveDataRef;

    public SingleCursorTask(ContextLoader<R> liveData) {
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

    public abstract R readItem(Cursor cursor);

    /**
     * readItem sees the cursor only inside this call, because the finally block closes it
     * afterwards, so values must be copied out rather than the cursor kept. Any exception,
     * including one thrown by readItem, is printed and leaves the result null.
     */
    protected R queryAll(Void... params) {
        R result = null;
        Cursor cursor = null;
        try {
            ContextLoader<R> liveData = this.liveDataRef.get();
            WeakReference<Context> contextRef;
            Context context;
            ContentResolver resolver;
            if(liveData != null && (contextRef = liveData.getContextRef()) != null &&
                    (context = contextRef.get()) != null) {
                resolver = context.getContentResolver();
            } else {
                resolver = null;
            }

            cursor = ContentResolverCompat.query(resolver, this.getUri(), this.getProjection(), this.getSelection(), this.getSelectionArgs(), this.getSortOrder(), null);

            if(cursor != null) {
                result = this.readItem(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }

        }

        return result;
    }

    @Override
    public R doInBackground(Void... params) {return this.queryAll(params);}

    /**
     * Runs on the main thread after doInBackground; a null result, which also stands for a failed
     * query, is never dispatched, so the observer is simply not updated.
     */
    @Override
    protected void onPostExecute(R item) {
        if(item != null) {
            ContextLoader<R> liveData;
            if((liveData = this.liveDataRef.get()) != null) {
                liveData.dispatchValue(item);
            }
        }

    }

    protected final WeakReference<ContextLoader<R>> getLiveDataRef() {
        return this.liveDataRef;
    }

}
