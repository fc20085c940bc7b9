package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11964$15 implements StreamInfoTask.PlaylistListener {
	final Podcast11964 outer;
	final AudioItem item;
	
	Podcast11964$15(final Podcast11964 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		// Hand the info over to the activity
		Podcast11964.access$2700(outer, item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String exceptionStr, int responseCode) {
		// Remember the error text for these response codes
		if (responseCode == -3 || responseCode == -1) {
			outer.lastErrorHtml = exceptionStr;
		}
	}
}
