package de.velvetec.music.model;

/**
 * Anything with a long id, used here to key statistics rows.
 */
public abstract interface Identifiable {
    public abstract long getId();
}
