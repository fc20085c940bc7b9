/*
 * Fills the host screen's track-info fields for one audio item when a track-info lookup returns,
 * then closes dialog 3 and opens dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11973$16 implements TrackInfoCallback {

	final Podcast11973 podcast;
	final AudioItem item;

	Podcast11973$16(Podcast11973 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);

		podcast.clearTrackInfoState();

		podcast.trackInfoTitle=item.title;
		if(trackInfo!=null) {
			podcast.trackInfoArtist=trackInfo.artist;
			podcast.trackInfoAlbum=trackInfo.album;
			podcast.trackInfoYear=trackInfo.year;
		}
		else {
			podcast.trackInfoArtist="";
			podcast.trackInfoAlbum="";
			podcast.trackInfoYear="";
		}
		podcast.trackInfoShoutcast="";
		podcast.trackInfoDescription=item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo=true;
		podcast.startRefreshAnimation();
		podcast.showDialog(2);
	}
}
