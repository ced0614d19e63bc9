/*
 * Builds a darstations query for one station, by numeric id or by callsign, with the partner token
 * always appended, and reduces the parsed XML to a single StationDetails. DarFmClient.fetchStation
 * creates one per lookup and catches anything execute throws, so failures become a null result.
 */
package de.velvetec.music.api;

import java.net.URLEncoder;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.xmlpull.v1.XmlPullParser;

/**
 * Provides details of a specific station
 *
 * @property id the id of the station
 * @property name the name of the station
 * @property partnerToken the dar.fm api token
 */
public final class StationDetailsRequest extends XmlStationParser<StationDetails> {

    private final long id;

    private final String name;

    private final String partnerToken;

    private final boolean useCallsign;

    public StationDetailsRequest(
            final long id,
            final String name,
            final String partnerToken,
            final boolean useCallsign
    ) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(partnerToken, "partnerToken");
        this.id = id;
        this.name = name;
        this.partnerToken = partnerToken;
        this.useCallsign = useCallsign;
    }

    @Override
    public StationDetails parse(final XmlPullParser parser) {
        return readDetails(parser);
    }

    @Override
    public String getUrl() {
        try {
            String url = "https://api.dar.fm/darstations.php?";
            // With useCallsign the name is URL-encoded and the id is ignored. Otherwise the id is
            // written as a decimal, so getStationById(42) yields station_id=42 even though its
            // name is empty.
            if (useCallsign)
                url += "callsign=" + URLEncoder.encode(name, "UTF-8");
            else
                url += "station_id=" + id;
            return url + "&partner_token=" + partnerToken;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public StationDetails readDetails(final XmlPullParser parser) {
        Intrinsics.checkParameterIsNotNull(parser, "parser");
        List<StationDetails> list = readStations(parser);
        // Kotlin's first throws NoSuchElementException on an empty list. Through
        // DarFmClient.fetchStation that also becomes a null result, the same as a null list here.
        return list != null ? CollectionsKt.first(list) : null;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
