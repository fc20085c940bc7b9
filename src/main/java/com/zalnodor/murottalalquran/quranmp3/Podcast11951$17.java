/*
 * Shows track info for the captured item using only its title and description, blanking artist,
 * album, year and the shoutcast field. Dialog 3 is removed first, and dialog 2 is shown after
 * showingTrackInfo is set.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11951$17 implements Runnable {
	final Podcast11951 outer;
	final AudioItem val$item;

	Podcast11951$17(Podcast11951 podcast, AudioItem item) {
		this.outer = podcast;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Podcast11951.access$4700(this.outer);
		Podcast11951.access$4900(this.outer);
		this.outer.trackInfoTitle = this.val$item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;
		Podcast11951.access$4500(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
