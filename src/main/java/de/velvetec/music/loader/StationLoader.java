/*
 * Loads the saved radio stations: the constructor binds the loader to RadioContract.CONTENT_URI,
 * and each load() starts a StationListQuery that receives this loader, running it on AsyncTask's
 * shared thread pool.
 */
package de.velvetec.music.loader;

import android.content.Context;
import android.os.AsyncTask;

import de.velvetec.music.database.RadioContract;
import de.velvetec.music.loader2.StationListQuery;
import de.velvetec.music.radio.RadioStation;

import java.util.List;

/**
 * Loads radio stations from the radio contract URI through a StationListQuery.
 */
public final class StationLoader extends ContentQueryLoader<List<? extends RadioStation>> {

    public StationLoader(Context context) {
        super(context, RadioContract.CONTENT_URI);
    }

    @Override
    public void load() {
        // A fresh query is built on each call because an AsyncTask instance can execute only once.
        new StationListQuery(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

}
