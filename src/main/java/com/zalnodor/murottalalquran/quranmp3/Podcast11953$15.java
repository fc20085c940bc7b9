package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11953$15 implements StreamInfoTask.PlaylistListener {
	final Podcast11953 podcast;

	Podcast11953$15(Podcast11953 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		Podcast11953.showTrackInfo(podcast, item, shoutcastInfo);
	}

	@Override
	public final void onError(String badPage, int errorCode) {
		// Only error codes -3 and -1 record the bad page. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadPage = badPage;
		}
	}
}
