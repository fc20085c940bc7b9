package com.zalnodor.murottalalquran.quranmp3;

/**
 * Fallback that shows only the item's own title and description. Unlike Podcast11970$16,
 * access$4900 runs before the fields are set.
 */
final class Podcast11970$17 implements Runnable {
	final Podcast11970 outer;
	final AudioItem item;
	
	Podcast11970$17(Podcast11970 paramPodcast11970, AudioItem paramAudioItem)
	{
		this.outer = paramPodcast11970;
		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Podcast11970.access$4700(this.outer);
		Podcast11970.access$4900(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Podcast11970.access$4500(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
