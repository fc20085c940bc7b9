package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11964$15 implements TrackInfoTask.Listener {
	final Podcast11964 outer;
	final AudioItem item;
	
	Podcast11964$15(final Podcast11964 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		// No result is the lookup's failure (-1), so the item's uri is kept as the error page.
		if (shoutcastInfo == null) {
			onError(item.uri, -1);
		}
		// Hand the info over to the activity
		outer.showTrackInfo(item, shoutcastInfo);
	}
	
	public final void onError(String exceptionStr, int responseCode) {
		// Remember the error text for these response codes
		if (responseCode == -3 || responseCode == -1) {
			outer.lastErrorHtml = exceptionStr;
		}
	}
}
