/*
 * Receives stream details for one AudioItem and passes them to the owning Podcast12072 through
 * showTrackInfo. On error codes -3 or -1 it keeps the returned HTML in the owner's lastBadHtml and
 * ignores any other code.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast12072$15 implements StreamInfoTask.PlaylistListener {

	Podcast12072$15(Podcast12072 activity, AudioItem audioItem) {
		super();
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onDetails(AudioDetails details) {
		Podcast12072.showTrackInfo(owner, item, details);
	}

	@Override
	public final void onError(String html, int code) {
		if(code == -3 || code == -1)
			owner.lastBadHtml = html;
	}

	final Podcast12072 owner;
	final AudioItem item;
}
