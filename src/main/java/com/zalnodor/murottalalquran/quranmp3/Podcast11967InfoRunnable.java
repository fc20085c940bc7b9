/*
 * Fills the Podcast11967 track-info fields from an AudioItem alone, then closes dialog 3 and the
 * busy dialog and opens the info dialog and dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11967InfoRunnable implements Runnable {

	final Podcast11967 podcast;
	final AudioItem item;

	Podcast11967InfoRunnable(Podcast11967 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.dismissBusyDialog();
		podcast.trackInfoTitle = item.title;
		// No TrackInfo is consulted here, so artist, album, year and Shoutcast text are blanked
		// rather than kept from an earlier track.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfo();
		podcast.showDialog(2);
	}
}
