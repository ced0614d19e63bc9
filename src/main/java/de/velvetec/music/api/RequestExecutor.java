package de.velvetec.music.api;

import android.util.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.Intrinsics;

import org.xmlpull.v1.XmlPullParser;

/**
 * A class that executes requests to the dar.fm API
 */
public class RequestExecutor {

    /**
     * The connect and read timeout of each request, in milliseconds.
     */
    private final int timeout;

    public RequestExecutor(final int timeout) {
        this.timeout = timeout;
    }

    /** The directory's API address, as the requests name it unless the "darfm.api" setting points elsewhere. */
    public static String apiBase() {
        return System.getProperty("darfm.api", "https://api.dar.fm");
    }

    /** The directory's stream address, unless the "darfm.stream" setting points elsewhere. */
    public static String streamBase() {
        return System.getProperty("darfm.stream", "http://stream.dar.fm");
    }

    /**
     * Builds the request URL, opens a stream, positions the pull parser on the first tag and hands
     * it to the request's own parse method. Every failure, checked or not, escapes unwrapped to
     * the caller.
     */
    public final <T> T execute(XmlStationParser<? extends T> apiRequest) {
        URLConnection connection = null;
        try {
            Intrinsics.checkParameterIsNotNull(apiRequest, "apiRequest");
            final URL url = new URL(apiRequest.getUrl().replace("https://api.dar.fm", apiBase()));
            // The query carries the partner token, so only the endpoint is printed
            System.out.println(url.getProtocol() + "://" + url.getHost() + url.getPath());
            connection = url.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            final InputStream inputStream = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, StandardCharsets.UTF_8.name());
            // Skips the prolog and whitespace so parse starts on the root element.
            parser.nextTag();
            return apiRequest.parse(parser);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        } finally {
            // Closes the response stream and releases its connection, whatever the parse did.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
