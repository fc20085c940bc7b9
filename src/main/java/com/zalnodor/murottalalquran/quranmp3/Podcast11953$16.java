package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11953$16 implements TrackInfoTask.Listener {
	final Podcast11953 podcast;

	Podcast11953$16(Podcast11953 podcast, AudioItem audioitem) {
		this.podcast = podcast;
		this.item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// Closes dialog 3 before filling the fields and opening dialog 2 with the result.
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackTitle = item.title;

		// Without track info, artist, album and year come as "" and are blanked rather than left
		// from a previous track.
		podcast.trackArtist = artist;
		podcast.trackAlbum = album;
		podcast.trackYear = year;

		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.updateTrackViews();
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}
