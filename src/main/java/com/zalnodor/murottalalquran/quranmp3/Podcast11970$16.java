package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11970$16 implements TrackInfoTask.Listener {
	final Podcast11970 outer;
	final AudioItem item;
	
	Podcast11970$16(Podcast11970 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		// Tags the file does not have come as "", so the dialog does not show values left from
		// an earlier track.
		this.outer.trackInfoArtist = artist;
		this.outer.trackInfoAlbum = album;
		this.outer.trackInfoYear = year;
		// Always cleared here. This callback only supplies tag data, never Shoutcast data.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackViews();
		// Set before showDialog(2) so the dialog is built with track info showing.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
