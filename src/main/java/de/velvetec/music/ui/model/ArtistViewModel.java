/*
 * Holds the loaders for one artist screen: loadArtist builds one for the artist record, one for
 * the artist's albums and one for the artist's tracks, all keyed by the same id. A repeated call
 * unregisters the earlier three through onCleared before replacing them. The framework calls
 * onCleared again when it discards the view model.
 */
package de.velvetec.music.ui.model;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.provider.MediaStore;

import de.velvetec.music.loader.AlbumListLoader;
import de.velvetec.music.loader.ArtistLoader;
import de.velvetec.music.loader.TrackLoader;

public final class ArtistViewModel extends AndroidViewModel {

    /**
     * Stays at -1 until loadArtist stores the requested id.
     */
    private long artistId = -1;
    public ArtistLoader artist;
    public AlbumListLoader albums;
    public TrackLoader songs;

    public ArtistViewModel(Application application) {
        super(application);
    }

    public final void loadArtist(long id) {
        if (artist != null) {
            // The loaders of an earlier call stop watching before they are replaced.
            onCleared();
        }
        artistId = id;
        artist = new ArtistLoader(getApplication(),id);
        // The per-artist albums URI already limits rows to this artist, so no selection is passed;
        // albums are ordered newest first by maxyear descending.
        albums = new AlbumListLoader(getApplication(), null, null, null, "maxyear DESC", MediaStore.Audio.Artists.Albums.getContentUri("external", id));
        // Songs are filtered by artist_id, with the id bound as a string, and sorted by title key.
        songs = new TrackLoader(getApplication(), null, "artist_id = ?", new String[]{String.valueOf(id)}, MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    protected void onCleared() {
        artist.unregisterObserver();
        albums.unregisterObserver();
        songs.unregisterObserver();
    }

    public final ArtistLoader getArtist() {
        return artist;
    }
    public final AlbumListLoader getAlbums() {
        return albums;
    }
    public final TrackLoader getSongs() {
        return songs;
    }
}
