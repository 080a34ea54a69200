/*
 * Runs one HTTP server for the whole test process, started on first use and never stopped. Each
 * path maps to a content type and a body held in a concurrent map, so tests can change pages while
 * the server's threads read them. An unknown path gets a 404 with no body. A known path gets a 200
 * with its length declared and the body written in 1 KB chunks, each optionally delayed. reset()
 * restores the default pages and clears the delay, which is why tests call it when they finish.
 */
package fr.norvivan.sihrg;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local test server on 127.0.0.1:8743 that the track arrays name: it serves a remote audio
 * file, a live stream's Shoutcast status page (/7.html) and an expandable M3U playlist. Tests and
 * the start command change what a path answers with put().
 */
final class LocalServer {
    static final String BASE = "http://127.0.0.1:8743";
    private static LocalServer instance;

    private final HttpServer server;
    /**
     * Each value is {content type String, body byte[]}, and the handler casts the two back.
     */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();
    /** Milliseconds slept before each 1 KB chunk, so a download can be cancelled half way. */
    volatile int chunkDelay;

    private LocalServer() throws IOException {
        // The port is fixed, so start() keeps a single instance rather than binding again.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8743), 0);
        server.createContext("/", exchange -> {
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) {
                // A length of -1 tells HttpServer there is no response body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = (byte[]) page[1];
            exchange.getResponseHeaders().add("Content-Type", (String) page[0]);
            // The full length is declared up front; this is what a download reports as its total,
            // 65536 for the default track.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 64 KB body goes out as 64 chunks and the 4096-byte file as 4; Math.min trims a
                // shorter last chunk.
                for (int i = 0; i < body.length; i += 1024) {
                    // chunkDelay is volatile and read before every chunk, so a change made by a
                    // test takes effect on a response already being sent.
                    if (chunkDelay > 0) Thread.sleep(chunkDelay);
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                // The client went away (a cancelled download)
            }
            // The exchange is closed whether or not the body was fully written.
            exchange.close();
        });
        server.start();
        // The default pages are in place before start() hands out the instance.
        reset();
    }

    static synchronized LocalServer start() throws IOException {
        // Synchronized, so two callers can never both try to bind the port.
        if (instance == null) instance = new LocalServer();
        return instance;
    }

    /** Serves the default pages: a 64 KB audio file, a stream status page and a playlist. */
    void reset() {
        pages.clear();
        chunkDelay = 0;
        put("/audio/track.mp3", "audio/mpeg", new byte[64 * 1024]);
        put("/7.html", "text/html", "<html><body>12,1,30,100,20,128,Local Song</body></html>");
        // Two EXTINF entries pointing at the two audio files served here; expanding the playlist
        // yields the Remote One and Remote Two tracks.
        put("/playlist.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:120,Remote One\n" + BASE
                + "/audio/track.mp3\n#EXTINF:90,Remote Two\n" + BASE + "/audio/two.mp3\n");
        put("/audio/two.mp3", "audio/mpeg", new byte[4096]);
    }

    void put(String path, String type, String body) {
        put(path, type, body.getBytes(StandardCharsets.UTF_8));
    }

    void put(String path, String type, byte[] body) {
        // Replaces any page already served at that path.
        pages.put(path, new Object[]{type, body});
    }

    void remove(String path) {
        pages.remove(path);
    }
}
