/*
 * Fills the captured Podcast11951's track-info fields when tag info arrives: title and description
 * always come from the captured item, while artist, album and year come from trackInfo. It then
 * sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11951$16 implements TrackInfoCallback {
	final Podcast11951 outer;
	final AudioItem val$itemForTag;

	Podcast11951$16(Podcast11951 podcast, AudioItem item) {
		this.outer = podcast;
		this.val$itemForTag = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Podcast11951.access$4700(this.outer);
		this.outer.trackInfoTitle = this.val$itemForTag.title;
		// A null result still shows the dialog, with artist, album and year blanked.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$itemForTag.description;
		Podcast11951.access$4500(this.outer);
		this.outer.showingTrackInfo = true;
		Podcast11951.access$4900(this.outer);
		this.outer.showDialog(2);
	}
}
