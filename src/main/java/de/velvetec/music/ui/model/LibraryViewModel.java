/*
 * Builds every loader the library screens use when the view model is created: song, album, artist,
 * playlist and genre lists. It also builds three summary loaders, each taking one of the first
 * three lists as its LiveData source. Nothing is created lazily, so the getters always return
 * non-null loaders. onCleared unregisters all eight.
 */
package de.velvetec.music.ui.model;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.provider.MediaStore;

import de.velvetec.music.loader.AlbumListLoader;
import de.velvetec.music.loader.ArtistListLoader;
import de.velvetec.music.loader.GenreListLoader;
import de.velvetec.music.loader.LiveAlbumLoader;
import de.velvetec.music.loader.LiveArtistLoader;
import de.velvetec.music.loader.LiveSongLoader;
import de.velvetec.music.loader.PlaylistListLoader;
import de.velvetec.music.loader.TrackLoader;

public final class LibraryViewModel extends AndroidViewModel {

    /**
     * Field initializers run after super(application) returns, so getApplication() already yields
     * the application here. Only rows with is_music = 1 are kept, sorted by title key.
     */
    private final TrackLoader songs = new TrackLoader(this.getApplication(), null, "is_music = ?", new String[]{String.valueOf(1)}, "title_key", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    /**
     * Albums, artists, playlists and genres load unfiltered, each sorted by its key or name
     * column.
     */
    private final AlbumListLoader albums = new AlbumListLoader(this.getApplication(), null, null, null, "album_key", MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
    private final ArtistListLoader artists = new ArtistListLoader(this.getApplication(), null, null, null, "artist_key");
    private final PlaylistListLoader playlists = new PlaylistListLoader(this.getApplication(), null, null, null, "name");
    private final GenreListLoader genres = new GenreListLoader(this.getApplication(), null, null, null, "name");
    private final LiveSongLoader songSummaries;
    private final LiveAlbumLoader albumSummaries;
    private final LiveArtistLoader artistSummaries;

    public LibraryViewModel(Application application) {
        super(application);
        // These three need the list fields, which are already set once the constructor body runs.
        // Each list loader is cast to raw LiveData, so construction fails with a
        // ClassCastException unless those loaders are LiveData instances.
        songSummaries = new LiveSongLoader(this.getApplication(), (LiveData) songs);
        albumSummaries = new LiveAlbumLoader(this.getApplication(), (LiveData) albums);
        artistSummaries = new LiveArtistLoader(this.getApplication(), (LiveData) artists);
    }

    @Override
    protected void onCleared() {
        songs.unregisterObserver();
        albums.unregisterObserver();
        artists.unregisterObserver();
        playlists.unregisterObserver();
        genres.unregisterObserver();
        // The three summary loaders built in the constructor watch the favourites.
        songSummaries.unregisterObserver();
        albumSummaries.unregisterObserver();
        artistSummaries.unregisterObserver();
    }

    public final TrackLoader getSongs() {
        return songs;
    }
    public final AlbumListLoader getAlbums() {
        return albums;
    }
    public final ArtistListLoader getArtists() {
        return artists;
    }
    public final PlaylistListLoader getPlaylists() {
        return playlists;
    }
    public final GenreListLoader getGenres() {
        return genres;
    }

    public final LiveSongLoader getSongSummaries() {
        return songSummaries;
    }
    public final LiveAlbumLoader getAlbumSummaries() {
        return albumSummaries;
    }
    public final LiveArtistLoader getArtistSummaries() {
        return artistSummaries;
    }
}
