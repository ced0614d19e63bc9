/*
 * Feeds lists from a source LiveData, and changes to the favourites table, into subclass queries
 * whose results fill this LiveData. The loader is its own lifecycle owner: onActive moves it to
 * STARTED and subscribes to the dependency, and onInactive drops it to CREATED and unsubscribes.
 * The dependency is therefore followed only while this loader is observed. Each list, or a
 * favourites change, reaches onDataChanged with null replaced by an empty list. A change seen
 * while inactive sets dirty and is replayed on the next onActive.
 */
package de.velvetec.music.loader;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.LifecycleRegistryOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.util.List;

import kotlin.collections.CollectionsKt;

import de.velvetec.music.database.FavoritesContract;
import de.velvetec.music.model.item.ContextualMediaItem;

public abstract class LiveDataLoader<T extends ContextualMediaItem> extends ContextLoader<List<? extends T>>
        implements LifecycleRegistryOwner, Observer<List<T>> {

    private final LiveData<List<T>> dependency;
    private final long itemId;
    /**
     * Passed to the dependency in observe. Its state, driven by onActive and onInactive, decides
     * whether the dependency delivers to this loader.
     */
    private final LifecycleRegistry lifecycleRegistry;
    /**
     * Set when a favourites change arrives while nothing observes, and consumed on the next
     * onActive.
     */
    private boolean dirty;
    private final LiveDataLoader<T>.LiveChangeObserver observer;
    private final Uri uri;


    public LiveDataLoader(Context context, LiveData<List<T>> dependency, long itemId) {
        super(context);
        this.dependency = dependency;
        this.itemId = itemId;
        this.lifecycleRegistry = new LifecycleRegistry(this);
        this.observer = new LiveChangeObserver();
        // itemId selects the favourites uri. The subclasses shown pass 1 for songs, 2 for albums
        // and 3 for artists.
        this.uri = FavoritesContract.instance.getUriForType(this.itemId);
        // With notifyForDescendants true, changes under the uri also fire. The registration stays
        // until unregisterObserver is called.
        context.getContentResolver().registerContentObserver(this.uri, true,
            this.observer);
    }

    @Override
    public final LifecycleRegistry getLifecycle() {
        return this.lifecycleRegistry;
    }

    @Override
    public void onChanged(List<T> data) {
        this.deliverList(data);
    }

    public abstract void onDataChanged(List<? extends T> data);

    public final void deliverList(List<? extends T> items) {
        if (items == null) {
            items = CollectionsKt.emptyList();
        }
        this.onDataChanged(items);
    }

    @Override
    protected void onActive() {
        this.lifecycleRegistry.markState(Lifecycle.State.STARTED);
        // Observing only after marking STARTED makes this an active observer, so the dependency
        // delivers its current value, if it has one, to onChanged.
        this.dependency.observe(this, this);
        if (this.dirty) {
            this.dirty = false;
            List<T> items = this.dependency.getValue();
            if (items == null) {
                items = CollectionsKt.emptyList();
            }
            this.onDataChanged(items);
        }

    }

    @Override
    protected void onInactive() {
        // CREATED is below STARTED, so the dependency stops counting this observer as active even
        // before removeObserver.
        this.lifecycleRegistry.markState(Lifecycle.State.CREATED);
        this.dependency.removeObserver(this);
    }

    /**
     * Detaches the favourites observer that the constructor registered.
     */
    public final void unregisterObserver() {
        Context context = this.getContextRef().get();
        if (context != null) {
            context.getContentResolver().unregisterContentObserver(this.observer);
        }
    }

    protected final LiveData<List<T>> getDependency() {
        return this.dependency;
    }

    public final class LiveChangeObserver extends ContentObserver {

        public LiveChangeObserver() {
            // new Handler() binds to the constructing thread's Looper. The loader must therefore
            // be built on a Looper thread, and onChange runs there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // With active observers the change is handled now; otherwise it is deferred through dirty.
            if (LiveDataLoader.this.hasActiveObservers()) {
                List<T> items = LiveDataLoader.this.getDependency().getValue();
                if (items == null) {
                    items = CollectionsKt.emptyList();
                }
                LiveDataLoader.this.onDataChanged(items);
            } else {
                LiveDataLoader.this.dirty = true;
            }

        }
    }
}
