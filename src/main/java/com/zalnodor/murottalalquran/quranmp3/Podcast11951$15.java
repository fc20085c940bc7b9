/*
 * Passes stream-info results for one captured item to the captured Podcast11951.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11951$15 implements StreamInfoTask.PlaylistListener {
	final Podcast11951 outer;
	final AudioItem val$itemForStreamInfo;

	Podcast11951$15(Podcast11951 podcast, AudioItem item) {
		this.outer = podcast;
		this.val$itemForStreamInfo = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Podcast11951.access$2700(this.outer, this.val$itemForStreamInfo,
				info);
	}

	@Override
	public final void onStatus(String html, int statusCode) {
		// Only status codes -3 and -1 keep the HTML; any other code is ignored.
		if ((statusCode != -3) && (statusCode != -1))
			return;
		this.outer.lastBadHtml = html;
	}
}
