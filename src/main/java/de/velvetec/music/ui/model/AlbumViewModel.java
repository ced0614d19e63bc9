/*
 * Holds the loaders for one album screen: loadAlbum builds one loader for the album record and one
 * for its tracks, and the getters hand them to the UI. A repeated loadAlbum call swaps both
 * loaders. The framework also calls onCleared when it discards the view model.
 */
package de.velvetec.music.ui.model;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.provider.MediaStore;

import de.velvetec.music.loader.AlbumLoader;
import de.velvetec.music.loader.TrackLoader;

public final class AlbumViewModel extends AndroidViewModel {

    /**
     * Stays at -1 until loadAlbum stores the requested id.
     */
    private long albumId = -1;
    public AlbumLoader album;
    public TrackLoader songs;

    public AlbumViewModel(Application application) {
        super(application);
    }

    public final void loadAlbum(long id) {
        if (album != null) {
            // The loaders of an earlier call stop watching before they are replaced.
            onCleared();
        }
        albumId = id;
        album = new AlbumLoader(getApplication(),id);
        // Tracks come from the external audio table, filtered by album_id with the id bound as a
        // string, and ordered by track number ascending.
        songs = new TrackLoader(getApplication(), null, "album_id = ?", new String[]{String.valueOf(id)}, "track ASC", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    protected void onCleared() {
        album.unregisterObserver();
        songs.unregisterObserver();
    }

    public final AlbumLoader getAlbum() {
        return album;
    }
    public final TrackLoader getSongs() {
        return songs;
    }
}
