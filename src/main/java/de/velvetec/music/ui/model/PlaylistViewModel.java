/*
 * Holds the loaders for one playlist screen: loadPlaylist builds a loader for the playlist record
 * and one for its member tracks. A repeated call unregisters the previous pair before replacing
 * it, and the getters expose the current pair.
 */
package de.velvetec.music.ui.model;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.provider.MediaStore;

import de.velvetec.music.loader.PlaylistLoader;
import de.velvetec.music.loader.TrackLoader;

public final class PlaylistViewModel extends AndroidViewModel {

    /**
     * Stays at -1 until loadPlaylist stores the requested id.
     */
    private long playlistId = -1;

    public PlaylistLoader playlist;
    public TrackLoader songs;

    public PlaylistViewModel(Application application) {
        super(application);
    }

    public final void loadPlaylist(long id) {
        if (playlist != null) {
            // The loaders of an earlier call stop watching before they are replaced.
            onCleared();
        }
        playlistId = id;
        playlist = new PlaylistLoader(getApplication(), id);
        // The members URI limits rows to this playlist, and play_order keeps the tracks in the
        // playlist's own order.
        songs = new TrackLoader(getApplication(), null, null, null, "play_order", MediaStore.Audio.Playlists.Members.getContentUri("external", id));
    }

    @Override
    protected void onCleared() {
        playlist.unregisterObserver();
        songs.unregisterObserver();
    }

    public final PlaylistLoader getPlaylist() {
        return playlist;
    }
    public final TrackLoader getSongs() {
        return songs;
    }
}
