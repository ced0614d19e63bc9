package de.velvetec.music.radio;

import de.velvetec.music.api.Station;

/**
 * A station tagged with the path of its saved image, beside name, genre and id.
 */
public final class TaggedStation extends Station {

    private final String imagePath;

    public TaggedStation(String name, String genre, long id, String imagePath) {
        super(name, genre, id);
        this.imagePath = imagePath;
    }

    public final String getImagePath() {
        return this.imagePath;
    }

}
