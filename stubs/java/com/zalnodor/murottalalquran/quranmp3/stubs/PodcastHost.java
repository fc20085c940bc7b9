// Stands in for the podcast host (the sections' RSS feeds and their audio files), which these machines can't reach.
package com.zalnodor.murottalalquran.quranmp3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves /PodcastN/feed.xml from stubs/podcast-host/PodcastN/feed.xml (relative to the working
 * directory, the project root) and /audio/toneHHH.wav as one second of a HHH Hz sine, 8 kHz mono
 * 8-bit PCM, on http://localhost:8780/. Single byte ranges ("bytes=a-" or "bytes=a-b") are honoured.
 */
public class PodcastHost {

    public static final int PORT = 8780;
    static final int SAMPLE_RATE = 8000;
    private static final Path FEEDS = Paths.get("stubs", "podcast-host");
    private static final Pattern FEED = Pattern.compile("/(Podcast\\d+)/feed\\.xml");
    private static final Pattern TONE = Pattern.compile("/audio/tone([1-9]\\d\\d)\\.wav");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException alreadyRunning) {
            // Robolectric's sandbox loads its own copy of this class: the port is the JVM-wide mark.
            return;
        }
        server.createContext("/", PodcastHost::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Podcast host on http://localhost:" + PORT + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher feed = FEED.matcher(path);
        Matcher tone = TONE.matcher(path);
        Path file = feed.matches() ? FEEDS.resolve(feed.group(1)).resolve("feed.xml") : null;
        if (file != null && Files.isRegularFile(file)) {
            send(exchange, "application/rss+xml; charset=utf-8", Files.readAllBytes(file));
        } else if (tone.matches()) {
            // Every audio path returns a synthesized one-second tone rather than a recorded file,
            // so players see an 8044-byte, one-second track, unlike the host's real episodes.
            send(exchange, "audio/x-wav", wav(Integer.parseInt(tone.group(1))));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        int from = 0, to = body.length - 1, status = 200;
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        // A range starting at or beyond the body length is ignored, and the whole body goes out
        // with 200. A standard HTTP server answers such a request with 416 instead.
        if (range.matches() && Integer.parseInt(range.group(1)) < body.length) {
            from = Integer.parseInt(range.group(1));
            if (!range.group(2).isEmpty()) {
                to = Math.min(to, Integer.parseInt(range.group(2)));
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body, from, to - from + 1);
            }
        }
    }

    /** One second of a sine at the given frequency as a RIFF/WAVE file: 8 kHz, mono, unsigned 8-bit PCM. */
    static byte[] wav(int hertz) {
        int samples = SAMPLE_RATE;
        byte[] wav = new byte[44 + samples];
        putAscii(wav, 0, "RIFF");
        putInt(wav, 4, 36 + samples, 4);
        putAscii(wav, 8, "WAVEfmt ");
        putInt(wav, 16, 16, 4);             // fmt chunk size
        putInt(wav, 20, 1, 2);              // PCM
        putInt(wav, 22, 1, 2);              // mono
        putInt(wav, 24, SAMPLE_RATE, 4);
        putInt(wav, 28, SAMPLE_RATE, 4);    // bytes per second
        putInt(wav, 32, 1, 2);              // block align
        putInt(wav, 34, 8, 2);              // bits per sample
        putAscii(wav, 36, "data");
        putInt(wav, 40, samples, 4);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + Math.round(100 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE)));
        }
        return wav;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[at + i] = (byte) (value >>> (8 * i));
        }
    }
}
