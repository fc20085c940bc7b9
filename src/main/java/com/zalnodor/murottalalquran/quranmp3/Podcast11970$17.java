/*
 * Removes dialog 3 and resets the outer screen's track fields. It then fills in the item's title
 * and description, blanks the artist, album, year and shoutcast fields, refreshes the views, flags
 * track info as showing, and opens dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

/**
 * Fallback that shows only the item's own title and description.
 */
final class Podcast11970$17 implements Runnable {
	final Podcast11970 outer;
	final AudioItem item;
	
	Podcast11970$17(Podcast11970 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
