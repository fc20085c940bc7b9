/*
 * Background task that reads the metadata of one bundled audio asset and returns it as a
 * four-string array to TrackInfoTask's listener. The retriever reads through the asset's
 * descriptor, start offset and length, because a bundled asset is a slice of a larger file.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the ID3 tags of a bundled asset, opened by the caller with getAssets().openFd(path).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		// These start as empty strings, so a failure before readTags still returns four entries.
		String[] tags = {"", "", "", ""};
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			readTags(retriever, tags);
			retriever.release();
			file.close();
		}
		catch(RuntimeException | IOException e) {
			// An unreadable asset has no tags.
		}
		return tags;
	}
}
