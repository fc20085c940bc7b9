package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11953$16 implements TrackInfoCallback {
	final Podcast11953 podcast;

	Podcast11953$16(Podcast11953 podcast, AudioItem audioitem) {
		this.podcast = podcast;
		this.item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Closes dialog 3 before filling the fields and opening dialog 2 with the result.
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackTitle = item.title;

		// Without track info, artist, album and year are blanked rather than left from a previous
		// track.
		if (info != null) {
			podcast.trackArtist = info.artist;
			podcast.trackAlbum = info.album;
			podcast.trackYear = info.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}

		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.updateTrackViews();
		podcast.trackInfoShowing = true;
		podcast.refreshTrackInfo();
		podcast.showDialog(2);
	}
}
