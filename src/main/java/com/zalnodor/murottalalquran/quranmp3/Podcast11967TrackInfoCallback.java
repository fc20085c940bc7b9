/*
 * Shows a TrackInfo result for one AudioItem on Podcast11967. It closes dialog 3 and the busy
 * dialog, fills the track-info fields, shows and refreshes the info dialog, and opens dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11967TrackInfoCallback implements TrackInfoCallback {
	final Podcast11967 podcast;
	final AudioItem item;

	Podcast11967TrackInfoCallback(Podcast11967 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.dismissBusyDialog();
		podcast.trackInfoTitle = item.title;

		// A null info still opens the dialog, with artist, album and year set to empty strings so
		// values from an earlier track never remain.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfo();
		podcast.showDialog(2);
	}

}
