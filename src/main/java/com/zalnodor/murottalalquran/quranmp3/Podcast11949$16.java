package com.zalnodor.murottalalquran.quranmp3;

// Anonymous class.
final class Podcast11949$16 implements TrackInfoCallback
{
	Podcast11949$16(Podcast11949 playbackError, AudioItem val) {
		this.podcast = playbackError;
		this.item = val;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown with the new track fields.
		this.podcast.removeDialog(3);
		Podcast11949.access$4700(this.podcast);
		this.podcast.trackTitle = this.item.title;

		if (trackInfo != null) {
			this.podcast.trackArtist = trackInfo.artist;
			this.podcast.trackAlbum = trackInfo.album;
			this.podcast.trackYear = trackInfo.year;
		}
		else
		{
			// Empty strings instead of null when no track info is available, so no values from the
			// previous track remain.
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackYear = "";
		}

		// Always cleared for items shown through this path.
		this.podcast.trackShoutcast = "";

		this.podcast.trackDescription = this.item.description;

		Podcast11949.access$4500(this.podcast);
		this.podcast.showingTrackInfo = true;
		Podcast11949.access$4900(this.podcast);
		this.podcast.showDialog(2);
	}

	final Podcast11949 podcast;
	final AudioItem item;
}
