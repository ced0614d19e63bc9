/*
 * Immutable station record with a name, a genre and a numeric id, where name and genre must be
 * non-null. StationStreamKt appends the id to the stream base, and StationDetailsRequest sends it
 * as station_id.
 */
package de.velvetec.music.api;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represents a radio station
 */
public class Station {

    private final String name;

    private final String genre;

    private final long id;

    public Station(final String name, final String genre, final long id) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(genre, "genre");
        this.name = name;
        this.genre = genre;
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final String getGenre() {
        return genre;
    }

    public final long getId() {
        return id;
    }
}
