package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11964$17 implements Runnable {
	final Podcast11964 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		
		outer.resetTrackInfo();
		
		// Only the item's own title and description are known
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackViews();

		// Show the track info dialog
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	Podcast11964$17(final Podcast11964 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
}
