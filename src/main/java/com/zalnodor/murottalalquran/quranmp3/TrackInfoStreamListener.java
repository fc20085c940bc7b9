/*
 * Passes DetailsFetcher results to the activity: details for the stored AudioItem go to
 * showTrackInfo, and errors only record a URL in lastBadHtml.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class TrackInfoStreamListener implements DetailsFetcher.PlaylistListener {
	final AudioItem item;
	final Podcast11966 activity;

	TrackInfoStreamListener(Podcast11966 podcast11966, AudioItem audioitem) {
		activity = podcast11966;
		item = audioitem;
	}

	@Override
	public final void onDetails(AudioDetails audiodetails) {
		activity.showTrackInfo(item, audiodetails);
	}

	// Remember the URL for error codes -3 and -1.
	@Override
	public final void onError(String htmlUrl, int reason) {
		// Any other reason is ignored, leaving lastBadHtml as it was.
		if (reason == -3 || reason == -1) {
			activity.lastBadHtml = htmlUrl;
		}
	}
}
