/*
 * A stand-in for the internet radio directory (dar.fm) that de.velvetec.music.api.DarFmClient and the
 * station streams use, written from the app's requests. The app reaches it through the settings
 * "darfm.api" (its base URL) and "darfm.stream" (the stream base). It answers, from the stations in
 * stubs/radiodirectory/stations.txt (read relative to the working directory):
 *  - GET /playlist.php?q=@callsign=NAME: the stations whose call sign contains NAME;
 *  - GET /playlist.php?q=ARTIST TITLE: the stations playing a song whose artist and title contain all
 *    the words asked for;
 *    both as <playlist><station><station_id/><callsign/><genre/></station>...</playlist>;
 *  - GET /darstations.php?station_id=N (or callsign=NAME)&partner_token=..: the station's details as
 *    <stations><station>...</station></stations>, or <stations/>; the token is not checked;
 *  - GET /images/N.png: the station's image, a square of its colour;
 *  - GET /stream/N: the station's stream, a few seconds of a tone as a WAV file.
 * Start: main(port) from the command line, or start(port) / stop() from tests (port 0: any free
 * port; start returns the base URL to set as "darfm.api"; the stream base is that URL + "/stream").
 */
package radiodirectory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class RadioDirectoryServer {

    public static final String DATA_FILE = "stubs/radiodirectory/stations.txt";

    private static HttpServer server;

    private RadioDirectoryServer() {
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port); returns the base URL for "darfm.api". */
    public static synchronized String start(int port) throws IOException {
        stop();
        List<Map<String, Object>> stations = readStations();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        int bound = server.getAddress().getPort();
        server.createContext("/playlist.php", e -> answer(e, "text/xml; charset=utf-8", playlist(e, stations)));
        server.createContext("/darstations.php", e -> answer(e, "text/xml; charset=utf-8", details(e, stations, bound)));
        server.createContext("/images/", e -> answer(e, "image/png", image(station(e, stations, ".png"))));
        // Every known station gets the same four-second tone, and the response then ends, unlike a
        // live station stream, which keeps sending audio until the client stops reading.
        server.createContext("/stream/", e -> answer(e, "audio/wav", station(e, stations, "") != null ? tone() : null));
        server.start();
        return "http://127.0.0.1:" + bound;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        String base = start(Integer.parseInt(args[0]));
        System.out.println("Radio directory stand-in: -Ddarfm.api=" + base + " -Ddarfm.stream=" + base + "/stream");
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        try (HttpExchange e = exchange) {
            int status = !"GET".equals(e.getRequestMethod()) ? 405 : body == null ? 404 : 200;
            byte[] out = status == 200 ? body : new byte[0];
            e.getResponseHeaders().set("Content-Type", status == 200 ? type : "text/plain");
            e.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream stream = e.getResponseBody()) {
                stream.write(out);
            }
        }
    }

    private static byte[] playlist(HttpExchange exchange, List<Map<String, Object>> stations) {
        String q = query(exchange).getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist>");
        for (Map<String, Object> station : stations) {
            boolean match;
            if (q.startsWith("@callsign=")) {
                String name = q.substring("@callsign=".length()).trim();
                match = !name.isEmpty() && field(station, "callsign").toLowerCase(Locale.ROOT).contains(name);
            } else {
                match = false;
                for (Object song : (List<?>) station.get("song")) {
                    String text = ((String) song).replace(" - ", " ").toLowerCase(Locale.ROOT);
                    boolean all = !q.isEmpty();
                    for (String word : q.split("\\s+")) {
                        all &= text.contains(word);
                    }
                    match |= all;
                }
            }
            if (match) {
                xml.append("<station>").append(element("station_id", field(station, "id")))
                        .append(element("callsign", field(station, "callsign")))
                        .append(element("genre", field(station, "genre"))).append("</station>");
            }
        }
        return xml.append("</playlist>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] details(HttpExchange exchange, List<Map<String, Object>> stations, int port) {
        Map<String, String> query = query(exchange);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stations>");
        for (Map<String, Object> station : stations) {
            boolean match = query.containsKey("callsign")
                    ? field(station, "callsign").equalsIgnoreCase(query.get("callsign").trim())
                    : field(station, "id").equals(query.get("station_id"));
            if (match) {
                xml.append("<station>");
                for (String key : new String[]{"callsign", "genre", "description", "country", "encoding", "bitrate"}) {
                    xml.append(element(key, field(station, key)));
                }
                xml.append(element("station_id", field(station, "id")))
                        .append(element("websiteurl", field(station, "website")))
                        .append(element("imageurl", "http://127.0.0.1:" + port + "/images/" + field(station, "id") + ".png"))
                        .append("</station>");
                break;
            }
        }
        return xml.append("</stations>").toString().getBytes(StandardCharsets.UTF_8);
    }

    // The station named by the last path segment (its id, followed by the given suffix), or null.
    private static Map<String, Object> station(HttpExchange exchange, List<Map<String, Object>> stations, String suffix) {
        String path = exchange.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        for (Map<String, Object> station : stations) {
            if (last.equals(field(station, "id") + suffix)) {
                return station;
            }
        }
        return null;
    }

    private static byte[] image(Map<String, Object> station) throws IOException {
        if (station == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(field(station, "colour")).getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // Four seconds of a 440 Hz tone, 8 kHz 16-bit mono PCM in a WAV file.
    private static byte[] tone() {
        int samples = 32000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(i * 2 * Math.PI * 440 / 8000) * 8000));
        }
        return wav.array();
    }

    private static String field(Map<String, Object> station, String key) {
        Object value = station.get(key);
        return value instanceof String ? (String) value : "";
    }

    private static String element(String name, String text) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Blocks of "key: value" lines separated by blank lines; "song" may repeat; '#' starts a comment. */
    static List<Map<String, Object>> readStations() throws IOException {
        List<Map<String, Object>> stations = new ArrayList<>();
        Map<String, Object> station = null;
        for (String line : Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) {
                continue;
            }
            if (line.isBlank()) {
                station = null;
                continue;
            }
            if (station == null) {
                station = new HashMap<>();
                station.put("song", new ArrayList<String>());
                stations.add(station);
            }
            int colon = line.indexOf(':');
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (key.equals("song")) {
                ((List<String>) station.get("song")).add(value);
            } else {
                station.put(key, value);
            }
        }
        return stations;
    }
}
