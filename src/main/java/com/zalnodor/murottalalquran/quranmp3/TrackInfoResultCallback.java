/*
 * Callback that fills the track-info fields from a TrackInfo result, taking title and description
 * from the item, then dismisses dialog 3 and shows dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class TrackInfoResultCallback implements TrackInfoCallback {
	final Podcast12070 podcast;
	
	final AudioItem item;
	
	TrackInfoResultCallback(Podcast12070 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		
		Podcast12070.hideRefreshProgress(podcast);
		
		podcast.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty rather than keeping the previous
		// track's values.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		Podcast12070.updateTrackInfoViews(podcast);
		podcast.showingTrackInfo = true;
		Podcast12070.refreshPlaylistView(podcast);
		podcast.showDialog(2);
	}
}
