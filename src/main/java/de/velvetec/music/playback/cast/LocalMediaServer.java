/*
 * Serves local files over HTTP to the cast receiver on a fixed port. start opens the server socket
 * and a daemon thread that accepts connections, and hands each connection to its own thread
 * running serve. stop closes the socket, which ends the accept loop. serve reads one request and
 * answers only GET and HEAD for a path that isQueued matches against the queue's track and artwork
 * URIs. It writes the whole file or a single byte range through respond, and each connection
 * carries exactly one response before it is closed.
 */
package de.velvetec.music.playback.cast;

import android.content.Context;
import android.net.Uri;

import de.velvetec.music.model.item.MediaEntity;
import de.velvetec.music.playback.PlaybackQueue;
import de.velvetec.music.playback.player.CastEngine;
import de.velvetec.music.util.ArtworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP server on this device that the cast receiver loads local files from: GET /<absolute
 * path> of a queued track's audio file or artwork, with its content type and byte ranges.
 */
public final class LocalMediaServer {
    private final int port;
    /**
     * Null while stopped; start and stop are synchronized on this object so they never race over
     * it.
     */
    private ServerSocket serverSocket;

    public LocalMediaServer(int port) {
        this.port = port;
    }

    public synchronized void start() {
        // A second start while running does nothing.
        if (serverSocket != null) {
            return;
        }
        try {
            // If the port can't be bound, serverSocket stays null, so a later start tries again.
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The loop checks the socket it was started with, not the field, so after stop and a new
        // start the old thread still ends on its own closed socket.
        final ServerSocket socket = serverSocket;
        Thread acceptThread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    // One thread per connection, so a slow download doesn't hold up the next
                    // accept.
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "LocalMediaServer");
        // A daemon thread, so it doesn't keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so that start can open a fresh socket.
            serverSocket = null;
        }
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            CaseInsensitiveMap<String> headers = new CaseInsensitiveMap<>();
            String line;
            // Headers end at the first empty line; a line with nothing before its first colon is
            // dropped.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.putIgnoreCase(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            OutputStream out = client.getOutputStream();
            String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
            // Anything but GET or HEAD with a target, including an empty request, gets 405 with no
            // body.
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                respond(out, "405 Method Not Allowed", null, 0, null);
                return;
            }
            // The paths are written into the URLs as they are: only the receiver's %-escapes are undone ("+" stays).
            String path = Uri.decode(parts[1].split("\\?")[0]);
            File file = new File(path);
            // The path must both belong to the queue and be an existing regular file; otherwise
            // the reply is 404.
            if (!isQueued(path) || !file.isFile()) {
                respond(out, "404 Not Found", null, 0, null);
                return;
            }
            long length = file.length();
            long start = 0;
            // Without a Range header the whole file is sent: a 1000-byte file gives start 0 and
            // end 999. An empty file gives end -1 and a zero Content-Length.
            long end = length - 1;
            String status = "200 OK";
            String contentRange = null;
            String range = headers.getIgnoreCase("Range");
            // On 1000 bytes, the suffix form "bytes=-300" gives start 700, end 999 and
            // Content-Range "bytes 700-999/1000". "bytes=200-" runs to the end, and an end past
            // the file is cut to the last byte.
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-", -1);
                try {
                    if (bounds[0].isEmpty()) {
                        start = Math.max(0, length - Long.parseLong(bounds[1]));
                    } else {
                        start = Long.parseLong(bounds[0]);
                        if (!bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1]));
                    }
                } catch (NumberFormatException e) {
                    // An unparsable bound, such as a list of several ranges, becomes an
                    // unsatisfiable start and so ends in 416.
                    start = length;
                }
                if (start >= length || start > end) {
                    respond(out, "416 Range Not Satisfiable", null, 0, "bytes */" + length);
                    return;
                }
                status = "206 Partial Content";
                contentRange = "bytes " + start + "-" + end + "/" + length;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            // The content type is guessed from the file extension; an unknown one falls back to
            // application/octet-stream.
            respond(out, status, type != null ? type : "application/octet-stream", end - start + 1, contentRange);
            // HEAD gets the same headers but no body.
            if (parts[0].equals("GET")) {
                try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                    input.seek(start);
                    byte[] buffer = new byte[8192];
                    long left = end - start + 1;
                    int read;
                    // Reads at most the bytes still owed, so the int cast is bounded by the
                    // 8192-byte buffer; the loop also stops at end of file.
                    while (left > 0 && (read = input.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // the receiver closed the connection
        }
    }

    /**
     * Only the files the cast engine hands out are served: the audio file or artwork of a track in
     * the queue.
     */
    private boolean isQueued(String path) {
        // This is null while the cast engine has no service; then only each URI's own path is
        // compared.
        Context context = CastEngine.INSTANCE.getService();
        for (MediaEntity track : PlaybackQueue.INSTANCE.getUpcomingTracks(false)) {
            // Both the audio URI and the artwork URI of each upcoming track are candidates.
            for (Uri uri : new Uri[]{track.getUri(), track.getArtworkUri()}) {
                if (path.equals(uri.getPath())
                        || (context != null && path.equals(ArtworkUtils.getPathFromUri(uri, context)))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void respond(OutputStream out, String status, String type, long length, String contentRange) throws IOException {
        // Every response closes the connection and advertises byte ranges; Content-Length is the
        // body size, 0 for error replies.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Accept-Ranges: bytes\r\n")
                .append("Content-Length: ").append(length).append("\r\n")
                .append("Connection: close\r\n");
        if (type != null) head.append("Content-Type: ").append(type).append("\r\n");
        if (contentRange != null) head.append("Content-Range: ").append(contentRange).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
