package de.velvetec.music.radio;

import de.velvetec.music.api.Station;

/**
 * A station that carries an extra tag string beside name, genre and id.
 */
public final class TaggedStation extends Station {

    private final String tag;

    public TaggedStation(String name, String genre, long id, String tag) {
        super(name, genre, id);
        this.tag = tag;
    }

    public final String getTag() {
        return this.tag;
    }

}
