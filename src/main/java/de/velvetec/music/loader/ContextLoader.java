/*
 * Holds the context only weakly, so a loader does not keep it alive, and getContextRef().get() may
 * return null once it is collected.
 */
package de.velvetec.music.loader;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class ContextLoader<T> extends PostableLiveData<T> {

    private final WeakReference<Context> contextRef;

    public ContextLoader(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public final WeakReference<Context> getContextRef() {
        return this.contextRef;
    }
}
