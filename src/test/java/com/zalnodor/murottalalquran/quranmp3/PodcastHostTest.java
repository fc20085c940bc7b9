/*
 * Checks PodcastHost over real HTTP on port 8780. It covers a section's feed, the WAV file its
 * first enclosure points to, and the 404 answer for an unknown section.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnodor.murottalalquran.quranmp3.stubs.PodcastHost;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;

public class PodcastHostTest {

    @Test
    public void servesAFeedItsWavAndNotFoundForOtherPaths() throws Exception {
        PodcastHost.start();
        // A second start must not fail, since other tests start the host again.
        PodcastHost.start();
        String feed = new String(get("http://localhost:8780/Podcast12067/feed.xml"), StandardCharsets.UTF_8);
        assertTrue(feed.contains("<title>Murottal feed 12067</title>"));

        // (?s) lets "." cross line breaks, and the lazy .*? stops at the first enclosure. The
        // whole feed is therefore replaced by that enclosure's url.
        byte[] wav = get(feed.replaceAll("(?s).*?<enclosure url=\"([^\"]+)\".*", "$1"));
        AudioFormat format = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav)).getFormat();
        assertEquals(8000f, format.getSampleRate(), 0f);
        assertEquals(8, format.getSampleSizeInBits());

        HttpURLConnection missing = (HttpURLConnection) new URL("http://localhost:8780/Podcast1/feed.xml").openConnection();
        assertEquals(404, missing.getResponseCode());
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        // The 200 check runs before the body is read, so a bad status is reported as such rather
        // than as a read error.
        return connection.getInputStream().readAllBytes();
    }
}
