/*
 * Shows the track info dialog for one AudioItem with only its title and description, blanking
 * artist, album, year and Shoutcast fields. It also removes dialog 3, re-enables the info menu
 * item, starts the update timer and clears the kept bad HTML.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11954$17 implements Runnable {
	final Podcast11954 this$0;
	final AudioItem item;
	
	Podcast11954$17(Podcast11954 my, AudioItem audioItem) {
		super();
		this$0 = my;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.enableInfoMenuItem();
		this$0.initializeUpdateTrackInfoTimer();
		this$0.trackTitle = this.item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = this.item.description;
		this$0.clearLastBadHtml();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
