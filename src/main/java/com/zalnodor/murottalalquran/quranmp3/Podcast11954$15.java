/*
 * Listens for one Shoutcast fetch for a given Podcast11954 and AudioItem, passing received info to
 * displayTrackInfo. On an error it keeps the returned HTML in lastBadHtml only for the codes -3
 * and -1; any other code leaves it unchanged.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11954$15 implements ShoutcastInfoFetcher.PlaylistListener {
	final Podcast11954 this$0;
	final AudioItem item;
	
	Podcast11954$15(Podcast11954 my, AudioItem audioItem) {
		super();
		this$0 = my;
		item = audioItem;
	}
	
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		this$0.displayTrackInfo(this.item, info);	
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		if ((responseCode == -3) || (responseCode == -1)) {
			this$0.lastBadHtml = html;
		}
	}
}
