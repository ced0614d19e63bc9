/*
 * Builds three loaders once, in the constructor, for the home screen: two HomePlaylistLoader
 * instances and a list of music tracks. All three live as long as the view model, and onCleared
 * unregisters them together.
 */
package de.velvetec.music.ui.model;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.provider.MediaStore;

import de.velvetec.music.data.loader.HomePlaylistLoader;
import de.velvetec.music.loader.TrackLoader;

public final class HomeViewModel extends AndroidViewModel {

    private final HomePlaylistLoader mostPlayed;
    private final TrackLoader songs;
    private final HomePlaylistLoader recentlyPlayed;

    public HomeViewModel(Application application) {
        super(application);
        // The second argument, 1 here and 2 for recentlyPlayed, is the only thing that tells the
        // two HomePlaylistLoader instances apart.
        mostPlayed = new HomePlaylistLoader(this.getApplication(), 1);
        // Only rows with is_music = 1 are kept, newest first by date_added descending.
        songs = new TrackLoader(this.getApplication(), null, "is_music = ?", new String[]{String.valueOf(1)}, "date_added DESC", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        recentlyPlayed = new HomePlaylistLoader(this.getApplication(), 2);
    }

    @Override
    protected void onCleared() {
        mostPlayed.unregisterObserver();
        songs.unregisterObserver();
        recentlyPlayed.unregisterObserver();
    }

    public final HomePlaylistLoader getMostPlayed() {
        return mostPlayed;
    }
    public final TrackLoader getSongs() {
        return songs;
    }
    public final HomePlaylistLoader getRecentlyPlayed() {
        return recentlyPlayed;
    }
}
