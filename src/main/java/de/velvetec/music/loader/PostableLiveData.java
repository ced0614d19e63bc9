package de.velvetec.music.loader;

import android.arch.lifecycle.LiveData;

public abstract class PostableLiveData<T> extends LiveData<T> {

    /**
     * Public entry through which query tasks pass a result to setValue.
     */
    public final void dispatchValue(T value) {
        setValue(value);
    }
}
