package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11953$15 implements TrackInfoTask.Listener {
	final Podcast11953 podcast;

	Podcast11953$15(Podcast11953 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		// No result is the lookup's failure (-1), so the item's uri is kept as the bad page.
		if (shoutcastInfo == null) {
			onError(item.uri, -1);
		}
		podcast.showTrackInfo(item, shoutcastInfo);
	}

	public final void onError(String badPage, int errorCode) {
		// Only error codes -3 and -1 record the bad page. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadPage = badPage;
		}
	}
}
