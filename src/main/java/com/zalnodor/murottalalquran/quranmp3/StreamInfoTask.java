/*
 * Builds the status page URL from the stream URL, reads the whole body as UTF-8, strips its HTML,
 * splits it and fills a fresh ShoutcastInfo. Any failure gives null, which
 * TrackInfoTask.onPostExecute hands to the listener's ShoutcastInfo form.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status from the Shoutcast status page /7.html of the stream's
 * server: "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * The result is null when the page cannot be read or is not such a line.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	public StreamInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... uris) {
		try {
			// Only uris[0] is used; the absolute path "/7.html" replaces the stream's path but
			// keeps its scheme, host and port, so a stream at /live on port 8000 is queried at
			// /7.html on port 8000.
			HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
			// The server sends the audio stream instead of the page to anything but a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			String page;
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for(int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
				page = out.toString("UTF-8");
			}
			finally {
				// In finally, so the connection is released even when reading fails.
				connection.disconnect();
			}
			// The song title may itself hold commas.
			String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
			if(fields.length < 7) {
				return null;
			}
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		}
		catch(IOException | NumberFormatException e) {
			return null;
		}
	}
}
