/*
 * Builds a dar.fm playlist query that matches stations by callsign and parses the XML reply into a
 * station list. RequestExecutor.execute swaps the URL's host prefix for its configured API base
 * and passes the parser to parse, which delegates to the inherited readPlaylist.
 */
package de.velvetec.music.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.xmlpull.v1.XmlPullParser;

final public class PlaylistRequest extends XmlStationParser<List<Station>> {

    private final String url;

    public PlaylistRequest(final String stationName) throws UnsupportedEncodingException {
        Intrinsics.checkParameterIsNotNull(stationName, "stationName");
        // URLEncoder turns spaces into '+', so "Radio One" becomes Radio+One. The checked
        // UnsupportedEncodingException reaches the caller through the constructor.
        url = "https://api.dar.fm/playlist.php?q=@callsign=" + URLEncoder.encode(stationName, "UTF-8");
    }

    @Override
    public List<Station> parse(final XmlPullParser parser) {
        return readResults(parser);
    }

    @Override
    public String getUrl() {
        return url;
    }

    public List<Station> readResults(final XmlPullParser parser) {
        Intrinsics.checkParameterIsNotNull(parser, "parser");
        return readPlaylist(parser);
    }
}
