/*
 * Extends the basic station record with six descriptive strings from a station-details reply:
 * website, image address, encoding, bitrate, description and country. All six are held as strings,
 * so bitrate is not a number here, and only the image address has an accessor.
 */
package de.velvetec.music.api;

import kotlin.jvm.internal.Intrinsics;

/**
 * Provides details of a radio station
 */
public class StationDetails extends Station {

    private final String websiteUrl;

    private final String imageUrl;

    private final String encoding;

    private final String bitrate;

    private final String description;

    private final String country;

    public StationDetails(final String name,
                          final String genre,
                          final long id,
                          final String websiteUrl,
                          final String imageUrl,
                          final String encoding,
                          final String bitrate,
                          final String description,
                          final String country) {
        // Station's constructor checks name and genre first, and the other six strings are checked
        // next in order. A null therefore throws before any field here is set, so the object is
        // never left half-filled.
        super(name, genre, id);
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(genre, "genre");
        Intrinsics.checkParameterIsNotNull(websiteUrl, "websiteUrl");
        Intrinsics.checkParameterIsNotNull(imageUrl, "imageUrl");
        Intrinsics.checkParameterIsNotNull(encoding, "encoding");
        Intrinsics.checkParameterIsNotNull(bitrate, "bitrate");
        Intrinsics.checkParameterIsNotNull(description, "description");
        Intrinsics.checkParameterIsNotNull(country, "country");
        this.websiteUrl = websiteUrl;
        this.imageUrl = imageUrl;
        this.encoding = encoding;
        this.bitrate = bitrate;
        this.description = description;
        this.country = country;
    }

    public final String getImageUrl() {
        return imageUrl;
    }
}
