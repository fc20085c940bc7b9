/*
 * Forwards stream-info results for one AudioItem to Podcast11967. Shoutcast info goes to
 * showShoutcastInfo; an error keeps its reason in lastError only for errno -3 or -1, and other
 * errors are dropped.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11967PlaylistListener implements
		StreamInfoTask.PlaylistListener {

	final Podcast11967 podcast;
	final AudioItem item;

	Podcast11967PlaylistListener(Podcast11967 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		podcast.showShoutcastInfo(item, info);
	}

	@Override
	public final void onError(String reason, int errno) {
		if (errno == -3
				|| errno == -1) {
			podcast.lastError = reason;
		}
	}
}
