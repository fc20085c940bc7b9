/*
 * Fills the owner's info fields for one AudioItem from a TrackInfo result, refreshes the info
 * view, prepares the dialog, and shows dialog 2 after removing dialog 3.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast12072$16 implements TrackInfoCallback {

	Podcast12072$16(Podcast12072 activity, AudioItem audioItem) {
		super();
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Podcast12072.clearTrackInfo(owner);
		owner.infoTitle = item.title;
		// With a null result, artist, album and year are blanked, while the title and description
		// still come from the item.
		if(trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Podcast12072.refreshInfoView(owner);
		owner.showingTrackInfo = true;
		Podcast12072.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}

	final Podcast12072 owner;
	final AudioItem item;
}
