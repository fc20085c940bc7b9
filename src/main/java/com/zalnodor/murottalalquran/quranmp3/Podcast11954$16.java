/*
 * Handles the reply to a track info request for one AudioItem: it removes dialog 3, re-enables the
 * info menu item and fills the activity's track fields from the item and the reply. It then clears
 * the kept bad HTML, starts the update timer and shows dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11954$16 implements TrackInfoCallback {
	final Podcast11954 this$0;
	final AudioItem item;
	
	Podcast11954$16(Podcast11954 my, AudioItem audioItem) {
		super();
		this$0 = my;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoReceived(final TrackInfo info) {
		this$0.removeDialog(3);
		this$0.enableInfoMenuItem();
		this$0.trackTitle = item.title;
		// A null reply blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackYear = info.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = this.item.description;
		this$0.clearLastBadHtml();
		this$0.showingTrackInfo = true;
		this$0.initializeUpdateTrackInfoTimer();
		this$0.showDialog(2);
	}
}
