package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11964$16 implements TrackInfoCallback {
	final Podcast11964 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Podcast11964.access$4700(outer);
		
		// Use the received info, or empty fields if there is none
		outer.trackInfoTitle = item.title;
		// With no info, the fields become empty strings rather than null, so each one always has a
		// value when dialog 2 shows.
		if (aTrackInfo != null) {
			outer.trackInfoArtist = aTrackInfo.artist;
			outer.trackInfoAlbum = aTrackInfo.album;
			outer.trackInfoYear = aTrackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Podcast11964.access$4500(outer);

		// Show the track info dialog
		outer.showingTrackInfo = true;
		Podcast11964.access$4900(outer);
		outer.showDialog(2);
	}
	
	Podcast11964$16(final Podcast11964 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
}
