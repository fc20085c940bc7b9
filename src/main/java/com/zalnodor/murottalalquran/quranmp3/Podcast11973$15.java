/*
 * Forwards a stream-info lookup for one audio item to the host screen: success shows that item's
 * track info, while an error keeps the HTML in lastBadHtml only for status codes -3 and -1.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11973$15 implements StreamInfoTask.PlaylistListener {

	final Podcast11973 podcast;
	final AudioItem item;

	Podcast11973$15(Podcast11973 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(ShoutcastInfo shoutcast) {
		podcast.showTrackInfo(this.item,shoutcast);
	}
	
	@Override
	public final void onError(String html, int statusCode) {
		// keep the response for these two error codes
		if(statusCode==-3 ||
		 statusCode==-1)
			podcast.lastBadHtml=html;
	}
}
