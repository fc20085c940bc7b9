/*
 * Subclasses do the lookup in doInBackground and return a String[4] of tags, a ShoutcastInfo or
 * null; onPostExecute picks the listener form by the result's type. readTags is the shared helper
 * that fills a tags array from a MediaMetadataRetriever in TAG_KEYS order.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up the information of one track off the main thread and hands it to a Listener on the
 * main thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	/**
	 * A stream lookup (StreamInfoTask) calls onTrackInfo(ShoutcastInfo) with the server's figures,
	 * or with null when they could not be read. An ID3 lookup (AssetInfoTask, MetadataTask) calls
	 * the four-string form, which passes ShoutcastInfo.empty() on unless it is overridden. A
	 * listener overrides the form its tasks report.
	 */
	public interface Listener {

		default void onTrackInfo(ShoutcastInfo info) {
		}

		/** The tags, "" for each one missing; all "" when the source cannot be read. */
		default void onTrackInfo(String title, String album, String artist, String year) {
			onTrackInfo(ShoutcastInfo.empty());
		}
	}

	/**
	 * The order maps to tags[0] through tags[3] as onPostExecute passes them: title, album,
	 * artist, year.
	 */
	private static final int[] TAG_KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
			MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};

	private final Listener listener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	/** Copies the title, album, artist and year of the retriever's source into tags. */
	static void readTags(MediaMetadataRetriever retriever, String[] tags) {
		for(int i = 0; i < TAG_KEYS.length; i++) {
			String tag = retriever.extractMetadata(TAG_KEYS[i]);
			// A missing tag leaves the array's value as it was, so the array must be pre-filled
			// with "" for missing tags to arrive as "".
			if(tag != null) {
				tags[i] = tag;
			}
		}
	}

	/** A String[4] of tags goes to the four-string form, anything else is the stream's info. */
	@Override
	protected void onPostExecute(Object result) {
		if(result instanceof String[]) {
			String[] tags = (String[])result;
			listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
		}
		else {
			// A null result is not a String[] and arrives here as null; a result of any other type
			// would fail this cast.
			listener.onTrackInfo((ShoutcastInfo)result);
		}
	}
}
