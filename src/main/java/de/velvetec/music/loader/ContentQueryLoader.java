package de.velvetec.music.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import kotlin.Unit;

/**
 * LiveData backed by a content uri; the observer is registered at construction and stays
 * registered until unregisterObserver is called.
 */
public abstract class ContentQueryLoader<T> extends ContextLoader<T> {

    private final Uri contentUri;
    /**
     * Set when a change arrives while nothing observes and a value exists, so the next onActive
     * reloads.
     */
    private boolean reloadNeeded;
    private boolean delivered;
    private final ContentQueryLoader<T>.ContentChangeObserver observer;


    public ContentQueryLoader(Context context, Uri contentUri) {
        super(context);
        this.contentUri = contentUri;
        this.observer = new ContentChangeObserver();
        // The true argument also reports changes to descendant uris.
        context.getContentResolver().registerContentObserver(this.contentUri, true,
            this.observer);
    }

    public abstract void load();

    public final void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    @Override
    protected void setValue(T data) {
        this.delivered = true;
        super.setValue(data);
    }

    /**
     * Returns null when the context has been collected, in which case the observer stays
     * registered.
     */
    public final Unit unregisterObserver() {
        Context context = this.getContextRef().get();
        if (context != null) {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                resolver.unregisterContentObserver(this.observer);
                return Unit.INSTANCE;
            }
        }
        return null;
    }

    @Override
    protected void onActive() {
        // Loads on first activation with no value, or after a change seen while inactive.
        if (this.getValue() == null || this.reloadNeeded) {
            this.reloadNeeded = false;
            this.load();
        }

    }

    protected final Uri getContentUri() {
        return this.contentUri;
    }

    /**
     * Watches the content uri. On a change it clears the delivered flag and
     * reloads at once, or, if it can't reload now and data was loaded before,
     * flags a reload for the next activation.
     */
    public final class ContentChangeObserver
        extends ContentObserver {

        public ContentChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The delivered flag is cleared first so it never stays true for stale data.
            ContentQueryLoader.this.setDelivered(false);
            if (ContentQueryLoader.this.hasActiveObservers()) {
                ContentQueryLoader.this.load();
            } else if (ContentQueryLoader.this.getValue() != null) {
                ContentQueryLoader.this.reloadNeeded = true;
            }

        }
    }
}
