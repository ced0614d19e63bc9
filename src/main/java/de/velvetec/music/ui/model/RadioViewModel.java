/*
 * Creates a single StationLoader as the view model is built and hands that same instance to every
 * caller of getRadio.
 */
package de.velvetec.music.ui.model;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;

import de.velvetec.music.loader.StationLoader;

public final class RadioViewModel extends AndroidViewModel {

    private final StationLoader radio = new StationLoader(this.getApplication());

    public RadioViewModel(Application application) {
        super(application);
    }

    public final StationLoader getRadio() {
        return radio;
    }
}
