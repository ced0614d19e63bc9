package de.velvetec.music.api;

import kotlin.jvm.internal.Intrinsics;

/**
 * Generates the stream url of a specific station
 */
public final class StationStreamKt {

    public final static String getStreamUrl(final Station station) {
        Intrinsics.checkParameterIsNotNull(station, "$receiver");
        // Plain http, keyed only by the station id; no token is added.
        return RequestExecutor.streamBase() + "/" + station.getId();
    }
}
