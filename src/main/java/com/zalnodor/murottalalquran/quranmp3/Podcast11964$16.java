package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11964$16 implements TrackInfoTask.Listener {
	final Podcast11964 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		
		// Use the received info; the task gives empty fields if there is none
		outer.trackInfoTitle = item.title;
		// With no info, the fields are empty strings rather than null, so each one always has a
		// value when dialog 2 shows.
		outer.trackInfoArtist = artist;
		outer.trackInfoAlbum = album;
		outer.trackInfoYear = year;
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackViews();

		// Show the track info dialog
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	Podcast11964$16(final Podcast11964 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
}
