/*
 * Holds the loaders for one genre screen: loadGenre builds a loader for the genre record and one
 * for its member tracks. A later call unregisters the previous pair before replacing it, and the
 * getters return whichever pair is current.
 */
package de.velvetec.music.ui.model;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.provider.MediaStore;

import de.velvetec.music.loader.GenreLoader;
import de.velvetec.music.loader.TrackLoader;

public final class GenreViewModel extends AndroidViewModel {

    /**
     * Stays at -1 until loadGenre stores the requested id.
     */
    private long genreId = -1;
    public GenreLoader genre;
    public TrackLoader songs;

    public GenreViewModel(Application application) {
        super(application);
    }

    public final void loadGenre(long id) {
        if (genre != null) {
            // The loaders of an earlier call stop watching before they are replaced.
            onCleared();
        }
        genreId = id;
        genre = new GenreLoader(getApplication(),id);
        // The genre members URI already restricts rows to this genre, so no selection is given;
        // rows are sorted by title_key.
        songs = new TrackLoader(getApplication(), null, null, null, "title_key", MediaStore.Audio.Genres.Members.getContentUri("external", id));
    }

    @Override
    protected void onCleared() {
        genre.unregisterObserver();
        songs.unregisterObserver();
    }

    public final GenreLoader getGenre() {
        return genre;
    }
    public final TrackLoader getSongs() {
        return songs;
    }
}
