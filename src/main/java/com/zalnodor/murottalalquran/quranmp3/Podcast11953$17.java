/*
 * Runnable that closes dialog 3, clears old track info, then shows dialog 2 with only the item's
 * title and description, blanking artist, album, year and stream fields.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11953$17 implements Runnable {
	final Podcast11953 podcast;

	Podcast11953$17(Podcast11953 podcast, AudioItem audioitem) {
		this.podcast = podcast;
		this.item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.updateTrackViews();
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}
