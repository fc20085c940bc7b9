package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11970$16 implements TrackInfoCallback {
	final Podcast11970 outer;
	final AudioItem item;
	
	Podcast11970$16(Podcast11970 paramPodcast11970, AudioItem paramAudioItem)
	{
		this.outer = paramPodcast11970;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.outer.removeDialog(3);
		Podcast11970.access$4700(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// With no TrackInfo the fields are set to "" so the dialog does not show values left from
		// an earlier track.
		if (paramTrackInfo != null)
		{
			this.outer.trackInfoArtist = paramTrackInfo.artist;
			this.outer.trackInfoAlbum = paramTrackInfo.album;
			this.outer.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Always cleared here. This callback only supplies tag data, never Shoutcast data.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Podcast11970.access$4500(this.outer);
		// Set before showDialog(2) so the dialog is built with track info showing.
		this.outer.showingTrackInfo = true;
		Podcast11970.access$4900(this.outer);
		this.outer.showDialog(2);
	}
}
