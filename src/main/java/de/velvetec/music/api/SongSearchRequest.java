/*
 * Builds a dar.fm playlist query for stations playing a song, from a title, an artist and an
 * exact-match flag, and parses the XML reply into a station list through the inherited
 * readPlaylist. Each getUrl call rebuilds the URL from the three immutable fields.
 */
package de.velvetec.music.api;

import java.net.URLEncoder;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.xmlpull.v1.XmlPullParser;

final public class SongSearchRequest extends XmlStationParser<List<Station>> {

    private final String title;

    private final String artist;

    private final boolean exactMatch;

    public SongSearchRequest(
            final String title,
            final String artist,
            boolean exactMatch
    ) {
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(artist, "artist");
        this.title = title;
        this.artist = artist;
        this.exactMatch = exactMatch;
    }

    @Override
    public List<Station> parse(final XmlPullParser parser) {
        return readResults(parser);
    }

    @Override
    public String getUrl() {
        try {
            String url = "https://api.dar.fm/playlist.php?q=";
            // Exact mode puts its field tag before each non-empty term, so artist "Nova" and title
            // "Night Drive" give q=%20@artist=%20Nova%20@title=%20Night+Drive.
            if (exactMatch) {
                if (artist.length() > 0)
                    url += "%20@artist=%20" + URLEncoder.encode(artist, "UTF-8");
                if (title.length() > 0)
                    url += "%20@title=%20" + URLEncoder.encode(title, "UTF-8");
            } else {
                // Loose mode joins the encoded terms with %20 only when both are present, as in
                // Nova%20Night+Drive. Two empty terms leave q= blank, a case
                // DarFmClient.searchSongs never sends.
                if (artist.length() > 0)
                    url += URLEncoder.encode(artist, "UTF-8");
                if (title.length() > 0) {
                    if (artist.length() > 0) {
                        url += "%20";
                    }
                    url += URLEncoder.encode(title, "UTF-8");
                }
            }
            return url;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public List<Station> readResults(final XmlPullParser parser) {
        Intrinsics.checkParameterIsNotNull(parser, "parser");
        return readPlaylist(parser);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
