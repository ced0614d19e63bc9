package de.velvetec.music.api;

import java.io.UnsupportedEncodingException;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Client for the dar.fm API
 *
 * @constructor creates a new client object
 * @property partnerToken the api token
 */
public final class DarFmClient extends RequestExecutor {

    /**
     * Appended unencoded to the details query, so it must already be URL-safe.
     */
    private final String partnerToken;

    public DarFmClient(final String partnerToken, final int timeout) {
        super(timeout);
        Intrinsics.checkParameterIsNotNull(partnerToken, "partnerToken");
        this.partnerToken = partnerToken;
    }

    public DarFmClient(final String partnerToken) {
        this(partnerToken, 20000);
    }

    // Uses a timeout of 20000 when bit 2 of the mask is set
    public DarFmClient(final String partnerToken, final int timeout, final int defaultsMask,
            final DefaultConstructorMarker marker) {
        // Bit 2 replaces any passed timeout with 20000; other bits are ignored here.
        this(partnerToken, (defaultsMask & 2) != 0 ? 20000 : timeout);
    }

    /**
     * Returns null instead of throwing when the request, the network or the parsing fails; the
     * stack trace is printed.
     */
    private StationDetails fetchStation(
            long id,
            String name,
            boolean useCallsign
    ) {
        StationDetails stationDetails;
        try {
            stationDetails = execute(new StationDetailsRequest(id, name, partnerToken, useCallsign));
        } catch (Exception e) {
            e.printStackTrace();
            stationDetails = null;
        }
        return stationDetails;
    }

    // Replaces the arguments whose bits are set in the mask by their defaults
    static StationDetails fetchStationWithDefaults(DarFmClient client, long id, String name, boolean useCallsign,
            int defaultsMask, Object marker) {
        // Bit 1 forces id 0, bit 2 an empty name, bit 4 useCallsign false. The name default is
        // what makes a null name usable, since the request rejects null.
        return client.fetchStation((defaultsMask & 1) != 0 ? 0L : id, (defaultsMask & 2) != 0 ? "" : name,
                (defaultsMask & 4) != 0 ? false : useCallsign);
    }

    /**
     * Fetches the details of a certain station
     *
     * @param id the id of the station
     */
    public final StationDetails getStationById(final long id) {
        // Mask 6 keeps the id and defaults name to "" and useCallsign to false, so the lookup is
        // always by station_id.
        return fetchStationWithDefaults(this, id, null, false, 6, null);
    }

    /**
     * Fetches details for a specific station
     *
     * @param station the station
     * @param searchByName set this to true to look the station up by its name instead of its id
     */
    public final StationDetails getStationDetails(Station station, boolean searchByName) {
        Intrinsics.checkParameterIsNotNull(station, "station");
        // searchByName true sends the name as callsign and ignores the id.
        return fetchStation(station.getId(), station.getName(), searchByName);
    }

    /**
     * Searches for a specific station by name.
     *
     * @param name the stations name (must not be null)
     */
    public final List<Station> searchStations(String name) throws UnsupportedEncodingException {
        Intrinsics.checkParameterIsNotNull(name, "name");
        // Unlike the other lookups, failures here propagate to the caller rather than yielding
        // null.
        return execute(new PlaylistRequest(name));
    }

    /**
     * Searches for a station that plays a specific song
     *
     * @param songTitle the song's title (can be empty)
     * @param songArtist the song's artist (can be empty)
     * @param exactMatch set to true, if the search should only be done within exact matches
     *
     * @return list containing all matching stations (null if both title and artist are empty or an error occurred)
     */
    public final List<Station> searchSongs(
            String songTitle,
            String songArtist,
            boolean exactMatch
    ) {
        Intrinsics.checkParameterIsNotNull(songTitle, "songTitle");
        Intrinsics.checkParameterIsNotNull(songArtist, "songArtist");
        List<Station> stationList = null;
        // Only a search with at least one non-empty term reaches the network; otherwise null is
        // returned.
        if (!songTitle.isEmpty() || !songArtist.isEmpty()) {
            try {
                stationList = execute(
                        new SongSearchRequest(songTitle, songArtist, exactMatch)
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stationList;
    }
}
