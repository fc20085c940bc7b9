package com.zalnodor.murottalalquran.quranmp3;

// Anonymous class.
final class Podcast11949$16 implements TrackInfoTask.Listener
{
	Podcast11949$16(Podcast11949 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {

		// Dialog 3 is removed before dialog 2 is shown with the new track fields.
		this.podcast.removeDialog(3);
		this.podcast.resetTrackInfo();
		this.podcast.trackTitle = this.item.title;

		// Empty strings instead of null for tags that are not available, so no values from the
		// previous track remain.
		this.podcast.trackArtist = artist;
		this.podcast.trackAlbum = album;
		this.podcast.trackYear = year;

		// Always cleared for items shown through this path.
		this.podcast.trackShoutcast = "";

		this.podcast.trackDescription = this.item.description;

		this.podcast.updateTrackViews();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}

	final Podcast11949 podcast;
	final AudioItem item;
}
