/*
 * Runs on TrackInfoTask's background thread. It points a MediaMetadataRetriever at the first uri
 * and passes a four-slot array to readTags, and that array is the task's result.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the ID3 tags of a track's uri: an audio URL or a file.
 */
public class MetadataTask extends TrackInfoTask<String> {

	public MetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... uris) {
		// The slots start empty, so a failed read still returns four strings.
		String[] tags = {"", "", "", ""};
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			readTags(retriever, tags);
			retriever.release();
		}
		catch(RuntimeException | IOException e) {
			// An unreadable source has no tags.
		}
		return tags;
	}
}
