/*
 * Listener that hands a fetched item's details to the activity for display and keeps the HTML from
 * two failure codes.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11956$15 implements StreamInfoTask.PlaylistListener {
	final Podcast11956 outer;
	final AudioItem item;

	Podcast11956$15(final Podcast11956 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onDetailsLoaded(AudioDetails audioDetails) {
		outer.showTrackInfo(item, audioDetails);
	}

	@Override
	public final void onHtmlResult(String html, int trackNo) {
		// Only track numbers -3 and -1 store the HTML in lastBadHtml; other values are ignored.
		if (trackNo == -3 || trackNo == -1) {
			outer.lastBadHtml = html;
		}
	}
}
