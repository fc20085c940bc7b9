/*
 * Runnable that opens the track-info dialog for one audio item using only its title and
 * description, leaving artist, album, year and shoutcast text empty.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11973$17 implements Runnable {

	final Podcast11973 podcast;
	final AudioItem item;

	Podcast11973$17(Podcast11973 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfoState();
		// Unlike Podcast11973$16, the animation starts before the fields are filled.
		podcast.startRefreshAnimation();
		podcast.trackInfoTitle=item.title;
		podcast.trackInfoArtist="";
		podcast.trackInfoAlbum="";
		podcast.trackInfoYear="";
		podcast.trackInfoShoutcast="";
		podcast.trackInfoDescription=item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo=true;
		podcast.showDialog(2);
	}
}
