/*
 * Runnable that dismisses dialog 3, hides refresh progress and refreshes the playlist, then fills
 * the track-info fields with only the item's title and description, blanking the rest, and shows
 * dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class EmptyTrackInfoRunnable implements Runnable {
	final Podcast12070 podcast;
	
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Podcast12070 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	public final void run() {
		podcast.removeDialog(3);
		Podcast12070.hideRefreshProgress(podcast);
		Podcast12070.refreshPlaylistView(podcast);
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		// Views are updated only after every field has been set.
		Podcast12070.updateTrackInfoViews(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
