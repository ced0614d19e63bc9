package de.velvetec.music.ui.model;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.Context;
import android.provider.MediaStore;

import de.velvetec.music.data.loader.HomePlaylistLoader;
import de.velvetec.music.loader.TrackLoader;

public final class HomeViewModel extends AndroidViewModel {

    private final HomePlaylistLoader firstPlaylist;
    private final TrackLoader songs;
    private final HomePlaylistLoader secondPlaylist;

    /**
     * All three loaders are built once here and live as long as the view model.
     */
    public HomeViewModel(Application application) {
        super(application);
        firstPlaylist = new HomePlaylistLoader((Context)this.getApplication(), 1);
        // Only rows with is_music = 1 are included, most recently added first.
        songs = new TrackLoader((Context)this.getApplication(), null, "is_music = ?", new String[]{String.valueOf(1)}, "date_added DESC", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        secondPlaylist = new HomePlaylistLoader((Context)this.getApplication(), 2);
    }

    @Override
    protected void onCleared() {
        // Every loader built in the constructor is detached here.
        firstPlaylist.unregisterObserver();
        songs.unregisterObserver();
        secondPlaylist.unregisterObserver();
    }

    public final HomePlaylistLoader getFirstPlaylist() {
        return firstPlaylist;
    }
    public final TrackLoader getSongs() {
        return songs;
    }
    public final HomePlaylistLoader getSecondPlaylist() {
        return secondPlaylist;
    }
}
